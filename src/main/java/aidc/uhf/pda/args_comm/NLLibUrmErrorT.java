/*
 * Integer result codes for library calls: 0 means success and any other value is an error. Fixed
 * errors occupy 0xeb01 to 0xeb0c just above EURM_BASE, and module extension errors count upward
 * from EURM_EXT.
 */
package aidc.uhf.pda.args_comm;

public class NLLibUrmErrorT {
	/**
	 * 返回错误值0表示返回成功，其他值表示错误。
	 */
	//1. 固定错误段编码：EURM_BASE + 错误码。
	public final static int EURM_SUCCESS	= 0x00;
	public final static int EURM_NONE		= EURM_SUCCESS;
	public final static int EURM_BASE		= 0xeb00;
	public final static int EURM_UNKOWN		= 0xeb01;	//Unkown RC;
	public final static int EURM_HANDLER	= 0xeb02;
	public final static int EURM_NODEV		= 0xeb03;
	public final static int EURM_NOMEM		= 0xeb04;
	public final static int EURM_OVERFLOW	= 0xeb05;
	public final static int EURM_BUSY		= 0xeb06;
	public final static int EURM_IO			= 0xeb07;
	public final static int EURM_SYSTEM		= 0xeb08;
	public final static int EURM_TIMEOUT	= 0xeb09;
	public final static int EURM_NOMSG		= 0xeb0a;
	public final static int EURM_PROTOCOL	= 0xeb0b;
	public final static int EURM_PARAM		= 0xeb0c;
	//2. 模块扩展错误段：EURM_EXT + 错误码。
	public final static int EURM_EXT			= 0xee00;
	/**
	 * Extension codes are EURM_EXT plus a small offset, so EURM_NOTAG is 0xee00 + 1 = 0xee01 and
	 * EURM_PARAM_IS_NULL is 0xee0c.
	 */
	public final static int EURM_NOTAG	= EURM_EXT + 1;             //<无tag错误提示
	public final static int EURM_IMG_MAGIC	= EURM_EXT + 2;
	public final static int EURM_CRC		= EURM_EXT + 3;
	public final static int EURM_TYPE		= EURM_EXT + 4;
	public final static int EURM_LENGTH		= EURM_EXT + 5;
	public final static int EURM_CONTENT	= EURM_EXT + 6;
	public final static int EURM_NOT_FOUND	= EURM_EXT + 7;
	public final static int EURM_NAK		= EURM_EXT + 8;
	public final static int EURM_NO_RESP	= EURM_EXT + 9;
	public final static int EURM_OP_FAILED	= EURM_EXT + 10;
	public final static int EURM_BUF_NOT_ENOUGHT = EURM_EXT +11;
	/**
	 * _EURM_MAX_ is EURM_EXT + 256 = 0xef00, which bounds the extension range and leaves offsets
	 * up to 255.
	 */
	public final static int EURM_PARAM_IS_NULL = EURM_EXT +12;			//<参数为空
	//3. 结尾。。。
	public final static int _EURM_MAX_	= EURM_EXT + 256;
}
