/*
 * An extension command item set to Gen2Kill_1 that carries a two-byte password, high byte first,
 * zeroed by the constructor.
 */
package aidc.uhf.pda.args_comm;

/**
 * @file   厂家扩展命令：Kill1项.
 */

public class NLUfcExtCmdKill_1T extends NLUfcExtCmdItem {
	public byte[] password = new byte[2]; //16bits，high..low

	public NLUfcExtCmdKill_1T(){
		super();
		enabled			= true;
		cmd 			= NLArgUrmDefines.Gen2Kill_1;
		password[0]	= 0;
		password[1]	= 0;
	}
}
