/*
 * An extension command item that overwrites the base Gen2Read with Gen2Access. It carries an xsb
 * byte and a two-byte password, both zeroed.
 */
package aidc.uhf.pda.args_comm;

/**
 * @brief Access项.
 */
public class NLUfcExtCmdAccessT extends NLUfcExtCmdItem {
	public byte		xsb;
	public byte []	password = new byte[2]; //16bits

	public NLUfcExtCmdAccessT(){
		super();
		enabled			= true;
		cmd 			= NLArgUrmDefines.Gen2Access;
		xsb				= 0;
		password[0]		= 0;
		password[1]		= 0;
	}

}
