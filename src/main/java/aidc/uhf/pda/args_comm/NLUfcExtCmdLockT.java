/*
 * An extension item for Gen2Lock that names a bank in the LM_ numbering and a lock mode,
 * defaulting to LM_USER (0) with UNLOCK (1).
 */
package aidc.uhf.pda.args_comm;

/**
 * @brief Lock项.
 */
public class NLUfcExtCmdLockT extends NLUfcExtCmdItem {
	public byte		bank; // 锁定的存储区

	public byte 	mode; // 权限设置

	public NLUfcExtCmdLockT(){
		super();
		enabled			= true;
		cmd 			= NLArgUrmDefines.Gen2Lock;
		bank 			= NLArgUrmDefines.LM_USER;
		mode 			= NLArgUrmDefines.UNLOCK;
	}
}
