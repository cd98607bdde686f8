package aidc.uhf.pda.args_comm;

public class NLSwrParamT {
	public  byte  antenna = 1; // 待测天线...
	public int txPower = 30;
	/**
	 * 0 equals REG_ID_FCC.
	 */
	public  byte  regionId = 0;
}
