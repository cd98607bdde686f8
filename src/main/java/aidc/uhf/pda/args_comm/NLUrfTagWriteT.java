package aidc.uhf.pda.args_comm;

/**@brief Tag write arguments.
 */
public class NLUrfTagWriteT {
    public NLUfcTagOpCommonT limitArgs; /**< Common limit arguments for tag operations. */     /*OFS 0, len:44 */

    /* 4 byte aligment */
    public NLUfcTagOpWriteArgT writeArgs;   /*OFS 44, len:74, actually, should add 2 padding bytes at end*/

    public NLUrfTagWriteT() {
        this.limitArgs = new NLUfcTagOpCommonT();
        this.writeArgs = new NLUfcTagOpWriteArgT();
    }

    public class NLUfcTagOpWriteArgT {
        public byte[] accessPwd = new byte[4];		/**< Access password.				*/	/*OFS 0, len:4 */
        public byte memoryBank;		    /**< Memory bank. 0x00:Kill pwd; 0x01:Access pwd; 0x02:EPC bank; 0x03:TID bank; 0x04:User bank;*/		/*OFS 4, len:1 */
        public int wordPointer;			/**< Data address.					*/									    /*OFS 6(align 2), len:4 */
        public byte wordCount;			/**< Length of data.[0,255](unit:word)								*/		/*OFS 10, len:1 */
        public byte[] data = new byte[64];	/**< Data content.					*/											/*OFS 11(align 1), len:64 */

        NLUfcTagOpWriteArgT() {
            {
                this.accessPwd[0] = 0x00;
                this.accessPwd[1] = 0x00;
                this.accessPwd[2] = 0x00;
                this.accessPwd[3] = 0x00;
                this.memoryBank = 3;
                this.wordPointer = 0;
                this.wordCount = 1;
                this.data[0] = 0x00;
                this.data[1] = 0x00;
            }
        }
    }
}
