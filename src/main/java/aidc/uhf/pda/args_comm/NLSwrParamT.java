/*
 * Holds the antenna, transmit power and region for one measurement, defaulting to antenna 1, power
 * 30 and REG_ID_FCC.
 */
package aidc.uhf.pda.args_comm;

public class NLSwrParamT {
	public  byte  antenna = 1; // 待测天线...
	public int txPower = 30;
	public  byte  regionId = NLArgUrmDefines.REG_ID_FCC;
}
