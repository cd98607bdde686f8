/*
 * Integer ids for reader models, numbered 0 to 4, with ID_UNKOWN_DEV set to 1000, far above any of
 * them.
 */
package aidc.uhf.pda.args_comm;

public class NLLibUrmIdxT{
	public final static int ID_NLS_URM500	= 0x00;
	public final static int ID_NLS_URM300V2	= 0x01;
	public final static int ID_NLS_URF520	= 0x02;
	public final static int ID_NLS_URF100	= 0x03;
	public final static int ID_NLS_BLE_SERIAL_NET	= 0x04;
	public final static int ID_UNKOWN_DEV	= 1000;
}
