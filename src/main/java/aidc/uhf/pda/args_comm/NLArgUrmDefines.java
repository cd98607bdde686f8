/*
 * Constants shared by the UHF reader library: device limits, region codes with their default
 * channel tables, hop orders, protocol, session, target and select codes, Gen2 memory-bank and
 * command codes, inventory and tag-operation limits, write modes, debug levels, and two numbered
 * message-id series. Nothing here computes at run time. Classes such as NLUfcMultiSelectT, the
 * NLUfcExtCmdItem subclasses and NLRegularTimeT read these values as defaults and switch cases.
 * Several groups reuse the small values 0x00 to 0x03 with different meanings, so a code only makes
 * sense together with the field that holds it.
 */
package aidc.uhf.pda.args_comm;

/**
 * 超高频RFID管理库的外部参数定义。
 */
public class NLArgUrmDefines {

	//////////////////////////////////////////////////////////////////////////
	////1. 通用参数...

	public static final int MAX_LEN_RS232_DEVPATH 	= 64;

	public static final int MAX_LEN_IPV6 				= 64;

	/**
	 * These are upper bounds on GPO, GPI and antenna counts and are plain numbers, not masks.
	 */
	public final static int MAX_GPO_NUM					= 4;
	public final static int MAX_GPI_NUM					= 4;
	public final static int MAX_ANTS_NUM				= 16;

	//[region].................................................
	public static final byte REG_ID_FCC			= 0x00;
	/**
	 * NLRegularTimeT switches on REG_ID_ETSI_LOWER and REG_ID_CHINA. REG_ID_FCC and any other code
	 * take its default branch.
	 */
	public static final byte REG_ID_ETSI_LOWER	= 0x07;
	public static final byte REG_ID_CHINA		= 0x0a;

	/**
	 * 0xff does not fit a signed byte, so the cast stores -1.
	 */
	public static final byte REG_ID_ALL			= (byte)0xff;

	//[frequency].............................................
	public static final int MAX_FREQS	= 50;

	/**
	 * Fifty channels from 902750 to 927250 in steps of 500 exactly fill MAX_FREQS. For example,
	 * entry 10 is 902750 + 10 × 500 = 907750.
	 */
	public static final int[] DEF_FREQS_FCC
			= {902750,903250,903750,904250,904750,905250,905750,906250,906750
				,907250,907750,908250,908750,909250,909750,910250,910750,911250,911750
				,912250,912750,913250,913750,914250,914750,915250,915750,916250,916750
				,917250,917750,918250,918750,919250,919750,920250,920750,921250,921750
				,922250,922750,923250,923750,924250,924750,925250,925750,926250,926750
				,927250
	};

	/**
	 * The four channels are not listed in ascending order, and the trailing comma adds no element.
	 */
	public static final int[] DEF_FREQS_ETSI_LOWER
			= {865700,867500,866900,866300,
	};

	/**
	 * Sixteen channels 250 apart, not sorted: the run from 921875 to 922875 is listed after
	 * 924125.
	 */
	public static final int[] DEF_FREQS_CHINA = {
			920625,920875,921125,921375,921625,923125,923375
			,923625,923875,924125,921875,922125,922375,922625
			,922875,924375
	};

	/**
	 * Eleven values from 860000 to 960000 in steps of 10000.
	 */
	public static final int[] DEF_FREQS_ALL = {
			860000,870000,880000,890000,900000,910000,920000,
			930000,940000,950000,960000
	};

	//[hop order].................................
	public static final byte HOP_ORDER_USER 		= 0x00;
	/**
	 * Hop-order codes are consecutive from 0 to 4, so a value above 4 matches none of them.
	 */
	public static final byte HOP_RANDOMIZE 			= 0x01;//Random
	public static final byte HOP_Z_JUMP 			= 0x02;// Z字型
	public static final byte HOP_PYRAMID			= 0x03;// 金字塔
	public static final byte HOP_SYLLOGISM			= 0x04;// 三段论


//////////////////////////////////////////////////////////////////////////
////2. 协议参数...
    public static final int MODE_103 = 103;
    /**
     * The mode codes are distinct integers with gaps between them, so they cannot serve as array
     * indexes.
     */
    public static final int MODE_302 = 302;
    public static final int MODE_120 = 120;
    public static final int MODE_323 = 323;
    public static final int MODE_345 = 345;
    public static final int MODE_344 = 344;
    public static final int MODE_223 = 223;
    public static final int MODE_222 = 222;
    public static final int MODE_241 = 241;
    public static final int MODE_244 = 244;
    public static final int MODE_285 = 285;

	public static final byte SESSION_S0	= 0x00;
	public static final byte SESSION_S1	= 0x01;
	public static final byte SESSION_S2	= 0x02;
	public static final byte SESSION_S3	= 0x03;

	public static final byte TARGET_A	= 0x00;
	public static final byte TARGET_B	= 0x01;

	/**
	 * MAX_EXT_SELECT sizes the selects array of NLUfcMultiSelectT. MAX_EXT_INSTRUCTION sizes both
	 * NLUfcExtCmdsT.transactions and NLInvTagT.mTransReply, so raising it adds that many
	 * preallocated reply objects to every tag.
	 */
	public static final int MAX_EXT_SELECT = 16;
	public static final int MAX_EXT_INSTRUCTION = 10;
    /**
     * Each select or filter mask buffer is 32 bytes, so a mask holds at most 256 bits.
     */
    public static final int MAX_SELECT_BYTES=32;

    public static final int SELECT_SESSION0			=0;
    public static final int SELECT_SESSION1			=1;
    public static final int SELECT_SESSION2			=2;
    public static final int SELECT_SESSION3			=3;
    /**
     * SELECT_SELECTED extends the session values 0 to 3 by one, and it is the default target of
     * NLUfcSelectT.
     */
    public static final int SELECT_SELECTED			=4;

    /**
     * Each action's value equals its three binary digits read as a number: SELECT_ACTION101 is 5
     * and SELECT_ACTION110 is 6.
     */
    public static final int SELECT_ACTION000	= 0;
	public static final int SELECT_ACTION001	= 1;
	public static final int SELECT_ACTION010	= 2;
	public static final int SELECT_ACTION011	= 3;
	public static final int SELECT_ACTION100	= 4;
	public static final int SELECT_ACTION101	= 5;
	public static final int SELECT_ACTION110	= 6;
    public static final int SELECT_ACTION111	= 7;

	/**
	 * These file-type codes share the values 0 to 3 with the memory-bank codes below but form a
	 * separate set.
	 */
	public static final byte SELECT_FILE_TYPE  = 0x00;
	public static final byte SELECT_EPC  = 0x01;
	public static final byte SELECT_TID  = 0x02;
	public static final byte SELECT_FILE_0 = 0x03;

	/**
	 * NLUfcFilterT and NLUfcSelectT use EPC as memoryBank, NLUfcExtReadT uses TID, and
	 * NLUfcExtCmdWriteT takes USER as its default bank.
	 */
	public static final byte RESERVED		= 0x00;
	public static final byte EPC		    = 0x01;
	public static final byte TID			= 0x02;
	public static final byte USER			= 0x03;

// END select.....................................................
	public static final byte Gen2Select				= 0x00;
	/**
	 * Codes 0 to 7 go into NLUfcExtCmdItem.cmd. Each subclass constructor sets its own code over
	 * the base default Gen2Read.
	 */
	public static final byte Gen2Read				= 0x01;
	public static final byte Gen2Write				= 0x02;
	public static final byte Gen2Kill_1				= 0x03;
	public static final byte Gen2Kill_2				= 0x04;
	public static final byte Gen2Lock				= 0x05;
	public static final byte Gen2Access				= 0x06;
	public static final byte Gen2BlockWrite			= 0x07;

//////////////////////////////////////////////////////////////////////////
////3. 盘存功能相关API参数...
public static final byte SOLUTION_INV_USER 				= 0x00;
public static final byte SOLUTION_INV_FAST 			    = 0x01;
public static final byte SOLUTION_INV_RANGING 			= 0x02;
public static final byte SOLUTION_INV_COMPOSTIVE 		= 0x03;

/**
 * @brief 盘存停止原因。
 */
public static final short REASON_INV_STOP_NORMAL	= 0x00;	//正常结束了盘存
public static final short REASON_INV_STOP_OVER_TEMP = 0x01;	//温度过高导致的停止盘存。


//////////////////////////////////////////////////////////////////////////
////4. 操作tag相关参数...

public final static int DEFAULT_TAGOP_TIMEOUT_MS	= 1500;
/**
 * The default of 1500 lies midway between the 500 minimum and the 3000 maximum.
 */
public final static int MIN_TAGOP_TIMEOUT_MS		= 500;
public final static int MAX_TAGOP_TIMEOUT_MS		= 3000;

/**
 * Read and block-write payloads are capped at 64 bytes, the same size as
 * NLInvTagT.MAX_TAG_EPC_LEN.
 */
public final static int	MAX_READ_BYTES				= 64;
public final static int MAX_BLOCKWRITE_BYTES		= 64;

/**
 * There are four lock modes, 0 to 3, and NLUfcExtCmdLockT defaults to UNLOCK (1).
 */
public final static byte LOCK 						= 0x00;
public final static byte UNLOCK 					= 0x01;
public final static byte PERMA_LOCK 				= 0x02;
public final static byte PERMA_UNLOCK 				= 0x03;

/**
 * Lock-mask bank indexes run in reverse of the bank codes above. LM_USER is 0 while USER is 3, and
 * LM_EPC is 2 while TID is 2, so a bank value must be read in the numbering it came from.
 */
public final static byte LM_KILL_PASSWORD 			= 4;
public final static byte LM_ACCESS_PASSWORD 		= 3;
public final static byte LM_EPC 					= 2;
public final static byte LM_TID 					= 1;
public final static byte LM_USER 					= 0;

//write, mode
public final static byte WRITE_T_NONE				= 0x00;
/**
 * Write modes jump from WRITE_T_NONE (0x00) straight to 0x0b through 0x0f, and 0x01 to 0x0a are
 * not assigned here.
 */
public final static byte WRITE_T_TID_COVER_EPC		= 0x0b;
public final static byte WRITE_T_CUSTOM_EPC			= 0x0c;
public final static byte WRITE_T_KILL_DWORD			= 0x0d;
public final static byte WRITE_T_ACCESS_DWORD		= 0x0e;
public final static byte WRITE_T_MULTI_WRITE		= 0x0f;


//////////////////////////////////////////////////////////////////////////
////5. 调试/诊断相关...
public final static byte DEBUG_LEVEL_INFO			= 0;
/**
 * Levels rise with severity from INFO (0) to FATAL (4), and OFF (5) is the highest value.
 */
public final static byte DEBUG_LEVEL_DEBUG			= 1;
public final static byte DEBUG_LEVEL_WARN			= 2;
public final static byte DEBUG_LEVEL_ERROR			= 3;
public final static byte DEBUG_LEVEL_FATAL			= 4;
public final static byte DEBUG_LEVEL_OFF			= 5;



/**
 * The DTURM ids are chained, so changing DTURM_TAGINFO shifts every other DTURM value. 15 is
 * skipped because DTURM_GPI is DTURM_INV_SUMMARY + 2.
 */
public final static int DTURM_TAGINFO						= 12;
public final static int DTURM_INV_STOP						= DTURM_TAGINFO +1;		//13
public final static int DTURM_INV_SUMMARY				= DTURM_INV_STOP +1;	//14
public final static int DTURM_GPI						= NLArgUrmDefines.DTURM_INV_SUMMARY +2; //16
public final static int DTURM_VSWR						= DTURM_GPI +1;			//17
/**
 * DTURM_MCS through DTURM_INV_START are offsets from DTURM_GPI rather than from the previous
 * constant, so moving DTURM_GPI moves all five together.
 */
public final static int DTURM_MCS						= DTURM_GPI +2;			//18
public final static int DTURM_BAR_RF_UPDATE				= DTURM_GPI +3;			//19
public final static int DTURM_BAR_FW_UPDATE				= DTURM_GPI +4;			//20
public final static int DTURM_INV_START					= DTURM_GPI +5;			//21

/**
 * This one is derived downward and lands one below DTURM_TAGINFO.
 */
public final static int DTURM_LOG						= DTURM_INV_STOP -2;	//11

/**
 * DOURM_WHAT stands apart from the chain below and is not derived from any other id.
 */
public final static int DOURM_WHAT				= 1001;
/**
 * Each DOURM id equals the matching DTURM id plus 100, for example DOURM_GPI 116 against DTURM_GPI
 * 16. The derivations differ, though: DOURM_VSWR and later are offsets from DOURM_TAGINFO, so
 * editing DOURM_INV_SUMMARY moves DOURM_GPI but not DOURM_VSWR.
 */
public final static int DOURM_TAGINFO				= 112;
public final static int DOURM_INV_STOP				= DOURM_TAGINFO +1;		//113
public final static int DOURM_INV_SUMMARY			= DOURM_INV_STOP +1;	//114
public final static int DOURM_GPI					= DOURM_INV_SUMMARY +2;	//116
public final static int DOURM_VSWR					= DOURM_TAGINFO +5;		//117
public final static int DOURM_MCS					= DOURM_TAGINFO +6;		//118
public final static int DOURM_BAR_RF_UPDATE			= DOURM_TAGINFO +7;		//119
public final static int DOURM_BAR_FW_UPDATE			= DOURM_TAGINFO +8;		//120
public final static int DOURM_INV_START	= DOURM_TAGINFO +9;                //121
public final static int DOURM_LOG				= DOURM_TAGINFO -1;		//111
}
