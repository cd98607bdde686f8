package aidc.uhf.pda.args_comm;

/**
 * 盘存读取附加相关数据
 */
public class NLUfcExtReadT {
	public	boolean		enable;				//!< 是否启用
	public  byte		accessPwd[] = new byte[4]; //!< Range: 4 byte
	public  byte		memoryBank;			//!< Range: urm_mem_epc(0x01) - urm_mem_tid(0x02) - urm_mem_user(0x03)
	public 	int			wordPointer;		//!< Word address
	public	byte		wordCount;			//!< Word counts

	public NLUfcExtReadT(){
		enable	 		= false;
		accessPwd[0]	= 0;
		accessPwd[1]	= 0;
		accessPwd[2] 	= 0;
		accessPwd[3] 	= 0;
		// Reading the TID bank, 6 words from word 0 gives 12 bytes, matching
		// NLInvTagT.MAX_TAG_TID_LEN.
		memoryBank 		= NLArgUrmDefines.TID;
		wordPointer 	= 0;
		wordCount		= 6;
	}
}
