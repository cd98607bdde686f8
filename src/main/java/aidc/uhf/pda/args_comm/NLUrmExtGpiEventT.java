package aidc.uhf.pda.args_comm;

public class NLUrmExtGpiEventT {
    public byte gpi_idx = 0; /*0<1<2<3 */   /*OFS 0, len:1 */
    public byte gpi_lvl = 0; /*0<1 */      /*OFS 1, len:1 */

    public static NLUrmExtGpiEventT parser(byte[] rawData)
    {
        NLUrmExtGpiEventT ret = new NLUrmExtGpiEventT();
        int ofs = 0;

        ret.gpi_idx = rawData[ofs]; /*OFS 0, len:1 . Note: field idx is aligned by 1*/
        ofs += Byte.BYTES;

        ret.gpi_lvl = rawData[ofs]; /*OFS 1, len:1 . Note: field idx is aligned by 1*/
        ofs += Byte.BYTES;

        return ret;
    }
}
