/*
 * An extension item for Gen2Write holding one two-byte word to write at a word address. The bank
 * uses the RESERVED-to-USER codes and defaults to USER (3), address 0 and data 0x0000.
 */
package aidc.uhf.pda.args_comm;

/**
 * @brief 写项.
 */

public class NLUfcExtCmdWriteT extends NLUfcExtCmdItem {
	public byte		bank;
	public int		addrWord;	//word address
	public byte 	 data[] = new byte[2]; //word to write

	public NLUfcExtCmdWriteT(){
		super();
		enabled			= true;
		cmd 			= NLArgUrmDefines.Gen2Write;
		bank 			= NLArgUrmDefines.USER;
		addrWord		= 0;
		data[0] 		= 0;
		data[1] 		= 0;
	}
}
