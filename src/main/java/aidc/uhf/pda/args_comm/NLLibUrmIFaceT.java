/*
 * Integer codes for the transport a reader connects over, running from IURM_RS232 (0) to
 * IURM_BLE_SERIAL_NET (5), with _IURM_MAX_ (9) as an upper bound.
 */
package aidc.uhf.pda.args_comm;

//通信接口类型定义。
public class NLLibUrmIFaceT {
	public final static int IURM_RS232		= 0x00;
	public final static int IURM_INET_SERVER			= 0x01;
	public final static int IURM_INET_CLIENT			= 0x02;
	public final static int IURM_WIFI		= 0x03;
	public final static int IURM_CAN		= 0x04;
	/**
	 * @brief 简单的字节流串口。
	 */
	public final static int IURM_BLE_SERIAL_NET			= 0x05;
	public final static int _IURM_MAX_		= 0x09;
}
