/*
 * Base unit of the extension command list: an enabled flag and a Gen2 command code, defaulting to
 * enabled and Gen2Read, which each subclass replaces.
 */
package aidc.uhf.pda.args_comm;

/**
 * @brief 扩展结构中的基本单元。
 */
public class NLUfcExtCmdItem {
	public boolean	enabled;
	public byte 	cmd;
	public NLUfcExtCmdItem(){
		enabled = true;
		cmd		= NLArgUrmDefines.Gen2Read;
	}
}
