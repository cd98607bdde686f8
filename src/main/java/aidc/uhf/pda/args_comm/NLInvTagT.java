/*
 * Holds one inventoried tag and decodes it from a fixed-layout byte record. parser walks raw_data
 * with a single running index. It fills the EPC block, three validity flags, the CRC, XPC and TID
 * blocks, and then the extension replies, each into a non-static inner-class object created along
 * with the tag. Every block keeps its full width in the record whether or not it holds data, so
 * later offsets never depend on the flags.
 */
package aidc.uhf.pda.args_comm;

/**
 * @brief 盘存标签的数据格式。
 */
public class NLInvTagT{

	public static final int MAX_TAG_PC_LEN	= 2;
	public static final int MAX_TAG_EPC_LEN = 64;
	public static final int MAX_TAG_XPC_LEN = 4;
	public static final int MAX_TAG_TID_LEN = 12;

	//0. read count...
	public byte			mReadCnt;
	//1. epc information.....
	public class NLInvTagEpcT {
		public int				timestamp;
		public  int				freq;
		public byte				antenna;
		public  byte				target;
		public  short		rssi;
		public short			rfPhaseBegin;
		public short			rfPhaseEnd;
		public  byte				q;
		public byte[]			pc =new byte[MAX_TAG_PC_LEN];
		public byte				epcLength;
		public byte[]			epc = new byte[MAX_TAG_EPC_LEN];

		public NLInvTagEpcT(){
			epcLength = 0;
			q = 0;
			timestamp = 0;
			freq = 0;
			antenna = 0 ;
			rfPhaseBegin = 0;
			rfPhaseEnd = 0;
		}
	};
	/**
	 * NLInvTagEpcT is a non-static inner class, so an instance can only be created through an
	 * enclosing NLInvTagT, as this initializer does.
	 */
	public NLInvTagEpcT 	mEpcInfo	= new NLInvTagEpcT();
	//2. has crc information...
	public boolean 	mCrcValid;
	public class NLInvTagCrcT {
		public short			storedCrc = 0;
	};
	public NLInvTagCrcT		mCrcInfo	= new NLInvTagCrcT();

	//3. has xpc information...
	public boolean			mXpcValid;
	public class NLInvTagXpcT {
		public short			xpcW1;
		public short			xpcW2;
		public NLInvTagXpcT(){
			xpcW1 = 0;
			xpcW2 = 0;
		}
	};
	public NLInvTagXpcT		mXpcInfo	= new NLInvTagXpcT();

	//4. has tid information...
	public boolean 	mTidValid;
	public class NLInvTagTidT {
		public byte				tidLength;
		public byte[] 			tid = new byte[MAX_TAG_TID_LEN];
		public NLInvTagTidT(){
			tidLength = 0;
		}
	};
	public NLInvTagTidT		mTidInfo	= new NLInvTagTidT();

	/**
	 * Field initializers, including mTransReply declared further down, run before this body, so
	 * the array already exists here. Filling every slot lets parser write into replies without
	 * allocating.
	 */
	public NLInvTagT(){
		mReadCnt		= 0;
		mCrcValid		= false;
		mXpcValid		= false;
		mTidValid		= false;
		mCntReply		= 0;
		for (int i=0;i< NLArgUrmDefines.MAX_EXT_INSTRUCTION;i++){
			mTransReply[i] = new NLInvTagTransReplyT();
		}
	}

	//5. 厂家Gen命令相关参数。
	public byte 		mCntReply;
	public class NLInvTagTransReplyT{
		public 	  	byte 					orderEnabled;	//要求开启的编号.
		public 		byte					reply;			//回复包内容.
		public		 byte					errorCode;		//gen2 标签错误码.
		public  	byte					transactionStatus;
		public 		short		rssi;
		public		short			rfPhaseBegin;
		public		short			rfPhaseEnd;
		public 		byte					len;
		public		byte[]					data = new byte[MAX_TAG_EPC_LEN];

		public 	 NLInvTagTransReplyT(){
			len				= 0;
		}
	};

	/**
	 * @brief 从字节流解析出标签信息对象。
	 */
	static public NLInvTagT parser(final byte[] raw_data)
	{
		// The layout as idx walks it: byte 0 is the read count, 1 to 20 the EPC header fields, 21
		// to 84 the EPC, 85 to 87 the flags, 88 to 89 the CRC, 90 to 93 the XPC, 94 the TID
		// length, 95 to 106 the TID and 107 the reply count. Each reply takes 75 bytes from 108,
		// so two replies need 108 + 2 × 75 = 258 bytes.
		int idx = 0;
		NLInvTagT objTag = new NLInvTagT();

		// 0
		objTag.mReadCnt = raw_data[idx ++];
		// A read count of 0 is stored as 1.
		if(objTag.mReadCnt == 0)
			objTag.mReadCnt = 1;

		// 1
		objTag.mEpcInfo.timestamp = NLApisModule.bytes4IntLE(raw_data, idx);
		idx += 4;
		objTag.mEpcInfo.freq = NLApisModule.bytes4IntLE(raw_data, idx);
		idx += 4;
		objTag.mEpcInfo.antenna 		= raw_data[idx ++];
		objTag.mEpcInfo.target 			= raw_data[idx ++];
		objTag.mEpcInfo.rssi			= NLApisModule.bytes2ShortLE(raw_data, idx);
		idx += 2;
		objTag.mEpcInfo.rfPhaseBegin	= NLApisModule.bytes2ShortLE(raw_data, idx);
		idx += 2;
		objTag.mEpcInfo.rfPhaseEnd		= NLApisModule.bytes2ShortLE(raw_data, idx);
		idx += 2;
		objTag.mEpcInfo.q = raw_data[idx ++];
		System.arraycopy(raw_data, idx, objTag.mEpcInfo.pc, 0, MAX_TAG_PC_LEN);
		idx += MAX_TAG_PC_LEN;
		objTag.mEpcInfo.epcLength = raw_data[idx ++];
		// The full 64-byte EPC field is copied whatever epcLength says, and epcLength is kept as
		// read.
		System.arraycopy(raw_data, idx, objTag.mEpcInfo.epc, 0, MAX_TAG_EPC_LEN);
		idx += MAX_TAG_EPC_LEN;

		// 2
		objTag.mCrcValid = (raw_data[idx++] != 0);

		// 3
		objTag.mXpcValid = (raw_data[idx++] != 0);

		// 4
		objTag.mTidValid = (raw_data[idx++] != 0);

		// 5
		if(objTag.mCrcValid) {
			objTag.mCrcInfo.storedCrc = NLApisModule.bytes2ShortLE(raw_data, idx);
		}
		// The two CRC bytes are skipped even when mCrcValid is false, which keeps every later
		// offset fixed.
		idx += 2;

		if(objTag.mXpcValid) {
			objTag.mXpcInfo.xpcW1 = NLApisModule.bytes2ShortLE(raw_data, idx);
			objTag.mXpcInfo.xpcW2 = NLApisModule.bytes2ShortLE(raw_data, idx + 2);
		}
		idx += 4;

		if(objTag.mTidValid) {
			objTag.mTidInfo.tidLength = raw_data[idx];
			System.arraycopy(raw_data, idx + 1, objTag.mTidInfo.tid, 0, MAX_TAG_TID_LEN);
			// A length byte above 12 is clamped to 12, the size of the tid array.
			if(objTag.mTidInfo.tidLength > MAX_TAG_TID_LEN)
				objTag.mTidInfo.tidLength = MAX_TAG_TID_LEN;
		}
		// This covers the length byte plus the 12 TID bytes and applies whether or not mTidValid
		// is set.
		idx += 13;

		// 6
		objTag.mCntReply = (byte)(raw_data[idx++] & 0xff);
		// A count above MAX_EXT_INSTRUCTION (10) runs past mTransReply and throws
		// ArrayIndexOutOfBoundsException. A raw_data shorter than the layout needs also throws.
		for(int i=0; i<objTag.mCntReply; ++i) {
			objTag.mTransReply[i].orderEnabled = raw_data[idx++];
			objTag.mTransReply[i].reply = raw_data[idx++];
			objTag.mTransReply[i].errorCode = raw_data[idx++];
			objTag.mTransReply[i].transactionStatus = raw_data[idx++];

			objTag.mTransReply[i].rssi = NLApisModule.bytes2ShortLE(raw_data, idx);
			idx += 2;

			objTag.mTransReply[i].rfPhaseBegin = NLApisModule.bytes2ShortLE(raw_data, idx);
			idx += 2;

			objTag.mTransReply[i].rfPhaseEnd = NLApisModule.bytes2ShortLE(raw_data, idx);
			idx += 2;

			objTag.mTransReply[i].len = raw_data[idx++];
			System.arraycopy(raw_data, idx, objTag.mTransReply[i].data, 0, MAX_TAG_EPC_LEN);
			idx += MAX_TAG_EPC_LEN;
		}

		return objTag;
	}
	/* 盘存时厂家扩展指令的回复空间。 */
	public 		NLInvTagTransReplyT [] mTransReply = new NLInvTagTransReplyT[NLArgUrmDefines.MAX_EXT_INSTRUCTION];

}
