package aidc.uhf.pda.args_comm;

/**@brief Tag kill arguments.
 */
public class NLUrfTagKillT {
    public NLUfcTagOpCommonT limitArgs; /**< Common limit arguments for tag operations. */  /*OFS 0, len:44 */

    public byte[] killPwd = new byte[4];              /**< Kill password	*/				  /*OFS 44, len:4 */

    public NLUrfTagKillT() {
        this.limitArgs = new NLUfcTagOpCommonT();

        this.killPwd[0] = 0x00;
        this.killPwd[1] = 0x00;
        this.killPwd[2] = 0x00;
        this.killPwd[3] = 0x00;
    }
}
