/*
 * A set of up to MAX_EXT_SELECT select masks plus an inverse flag, with count giving how many are
 * in use, starting at 0. The constructor fills all 16 slots with default masks, so none is null.
 * Because NLUfcSelectT is a non-static inner class, each one is created through this outer object.
 */
package aidc.uhf.pda.args_comm;

/**
 * @file   超高频Select指令过滤集合.
 */
public class NLUfcMultiSelectT {
	public class NLUfcSelectT{

		public boolean enable; // 使能
		public byte target; // target of mask.
		public byte action; // action of mask.
		public byte memoryBank;
		public int addrBits;// !< int Bits
		public byte lenBits;
		public byte[] data; // !< Select mask data
		public boolean truncation;

		/**
		 * Each default mask is enabled, targets SELECT_SELECTED (4) with SELECT_ACTION001, and
		 * matches the 16 bits E2 80 starting at bit 0x20 (32) of the EPC bank. The rest of the
		 * 32-byte buffer stays zero.
		 */
		public NLUfcSelectT()
		{
			data = new byte[NLArgUrmDefines.MAX_SELECT_BYTES];
			enable = true;
			target = NLArgUrmDefines.SELECT_SELECTED;
			action = NLArgUrmDefines.SELECT_ACTION001;
			memoryBank = NLArgUrmDefines.EPC;
			addrBits = 0x20;
			lenBits = 0x10; // 16 bits AS MASK
			data[0] = (byte)0xE2;
			data[1] = (byte)0x80;
			truncation = false;	//none
		}
	}

	public NLUfcSelectT[] 	selects = new NLUfcSelectT[NLArgUrmDefines.MAX_EXT_SELECT];
	public boolean 			bInverse;
	public byte				count; // [0..MAX_EXT_SELECT]


	public  NLUfcMultiSelectT()  // constructor
	{
		bInverse = false;
		count	 = 0;
		for (int i=0;i< NLArgUrmDefines.MAX_EXT_SELECT;i++)
		{
			selects[i] = new NLUfcSelectT();
		}
	}
};
