/*
 * An extension command item set to Gen2Kill_2 with a two-byte password, high byte first, which
 * starts at zero.
 */
package aidc.uhf.pda.args_comm;

/**
 * @brief Kill2项.
 */

public class NLUfcExtCmdKill_2T extends NLUfcExtCmdItem {
	public byte[] password = new byte[2]; //16bits，high..low

	public NLUfcExtCmdKill_2T(){
		super();
		enabled			= true;
		cmd 			= NLArgUrmDefines.Gen2Kill_2;
		password[0]	= 0;
		password[1]	= 0;
	}
}
