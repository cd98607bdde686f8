/*
 * An extension item for Gen2Read with a bank, a start word and a word count, defaulting to LM_EPC
 * (2), word 0 and 6 words, which is 12 bytes.
 */
package aidc.uhf.pda.args_comm;

/**
 * @file   超高频rfid读取operation扩展数据。
 */
public class NLUfcExtCmdReadT extends NLUfcExtCmdItem {
	public byte		bank;
	public int		addrWord;	//word address
	public byte		lenWord;	//word count

	public NLUfcExtCmdReadT(){
		super();
		enabled			= true;
		cmd 			= NLArgUrmDefines.Gen2Read;
		bank 			= NLArgUrmDefines.LM_EPC;
		addrWord		= 0;
		lenWord			= 6; // 6个字
	}
}
