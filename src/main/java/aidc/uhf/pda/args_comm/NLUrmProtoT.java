package aidc.uhf.pda.args_comm;

public class NLUrmProtoT
{
    public short rfMode;              /**< Rf mode. */		/*OFS 0, len:2*/
    public byte session;             /**< Session. QUERY's param modifier, 0x00~0x03 2bits. 0x00:S0; 0x01:S1;0x02:S2; 0x03:S3.
									                          Specifically, QUERYREP only accept S0 and S1.		*/														/*OFS 2, len:1*/
    public byte startTarget;          /**< Start inventory target. 0x00:A or B; 0x01:B; */																	/*OFS 3, len:1*/
    public boolean dualTarget;           /**< 0x00:Single target;0x01:Dual target.*/																		/*OFS 4, len:1*/
    public boolean fixedQMode;           /**< Fixed/Dyanamic switch.*/																						/*OFS 5, len:1*/
    public byte minQ;                /**< Minimum q value. [0~15]*/																						/*OFS 6, len:1*/
    public byte maxQ;                /**< Maximum q value. [0~15]*/																						/*OFS 7, len:1*/
    public byte initialQ;                                       /**< Only when Q switch is fixed, the Q will take effect.*/											/*OFS 8, len:1*/
    public boolean qIncreaseUseQuery;    /**< When Q-increase will be issued, select query or queryAdj*/										/*OFS 9, len:1*/
    public boolean qDecreaseUseQuery;    /**< When Q-decrease will be issued, select query or queryAdj*/										/*OFS 10, len:1*/
    public boolean tagFocusEnable;                              /**< Only usefull on inventory. Whether target value changes (for multi-tag situation)*/			/*OFS 11, len:1*/
    public boolean fastIdEnable;		                        /**< Only usefull on M2.*/											/*OFS 12, len:1*/

    public NLUrmProtoT() {
        this.rfMode = NLArgUrmDefines.MODE_103;
        this.session = NLArgUrmDefines.SESSION_S0;
        this.startTarget = 0;

        this.dualTarget = true;
        this.fixedQMode = false;
        this.minQ = 0;
        this.maxQ = 15;

        this.initialQ = 8;
        this.qIncreaseUseQuery = false;
        this.qDecreaseUseQuery = false;
        this.tagFocusEnable = false;
        this.fastIdEnable = false;
    }
}
