/*
 * A fixed list of MAX_EXT_INSTRUCTION extension commands in which count gives the number of slots
 * in use. Every slot starts as a default NLUfcExtCmdReadT, so no slot is null.
 */
package aidc.uhf.pda.args_comm;

public class NLUfcExtCmdsT {
	public byte			count; // [0..MAX_EXT_INSTRUCTION]
	public NLUfcExtCmdItem[] transactions = new NLUfcExtCmdItem[NLArgUrmDefines.MAX_EXT_INSTRUCTION];

	public NLUfcExtCmdsT(){
		count		= 0;
		for (int i=0;i< NLArgUrmDefines.MAX_EXT_INSTRUCTION;i++){
			transactions[i] = new NLUfcExtCmdReadT();
		}
	}
}
