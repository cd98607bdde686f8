package aidc.uhf.pda.args_comm;

/**@brief Tag read arguments.
 */
public class NLUrfTagReadT {
    public NLUfcTagOpCommonT limitArgs; /**< Common limit arguments for tag operations. */			/*OFS 0, len:44 */
    public NLUfcExtReadT readArgs;      /*OFS 44, len:3, actually, should add 1 padding byte at end*/

    /*at least align to 2(prev item is byte alignment)*/

    public short readbackLen;		                                /**< Number of elements read back.	*/	  /*OFS 48, len:2 */
    public byte[] readback = new byte[NLArgUrmDefines.MAX_READ_BYTES];                              /**< Read back.						*/ /*OFS 50, len:64 */

    public NLUrfTagReadT() {
        this.limitArgs = new NLUfcTagOpCommonT();
        this.readArgs = new NLUfcExtReadT();

        this.readbackLen = 0;
        this.readback[0] = 0x00;
    }
}
