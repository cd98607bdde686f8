package aidc.uhf.pda.args_comm;

public class NLUrmTagAddtionalDataExtT
{
    public boolean  enReadCnt;			/**< n of tag(s) currently merged (once in)to batch.  */ /*OFS 0(align 1), len:1 */
    public boolean  enWithTid;			/**< with tid or not.										*/ /*OFS 1(align 1), len:1 */

    public NLUrmTagAddtionalDataExtT() {
        this.enReadCnt = true;
        this.enWithTid = true;
    }
}
