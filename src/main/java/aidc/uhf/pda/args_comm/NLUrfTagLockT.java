package aidc.uhf.pda.args_comm;

/**@brief Tag lock arguments.
 */
public class NLUrfTagLockT {
    public NLUfcTagOpCommonT limitArgs; /**< Common limit arguments for tag operations. */				/*OFS 0, len:44 */

    public NLUrfTagLockArgT lockArgs;   /*OFS 44, len:6, actually, should add 2 padding bytes at end*/

    public NLUrfTagLockT() {
        this.limitArgs = new NLUfcTagOpCommonT();
        this.lockArgs = new NLUrfTagLockArgT();
    }

    public class NLUrfTagLockArgT {
        public byte[] accessPwd = new byte[4];		/**< Access password.				*/ /*OFS 0, len:4 */
        public byte lockMode;		        /**< Lock mode. 0x00:Unlock; 0x01:Lock;	*/ /*OFS 4, len:1 */
        public byte memoryBank;			/**< Memory bank. 0x00:Kill pwd; 0x01:Access pwd; 0x02:EPC bank; 0x03:TID bank; 0x04:User bank;*/ /*OFS 5, len:1 */

        NLUrfTagLockArgT() {
            {
                this.accessPwd[0] = 0x00;
                this.accessPwd[1] = 0x00;
                this.accessPwd[2] = 0x00;
                this.accessPwd[3] = 0x00;
                this.lockMode = 1;
                this.memoryBank = 2;
            }
        }
    }
}
