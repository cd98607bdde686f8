package aidc.uhf.pda.args_comm;

/**@brief Module summary.
 */
public class NLUfcSummaryT
{
    public short  temperature;		/*Module temperature, unit: Celsius degree.*/		/*OFS 0 len 2*/
    public int    invSpanMs;			/*Inventory time cost: unit:millisecond.*/		/*OFS 2 len 4*/

    public static NLUfcSummaryT parser(byte[] rawData)
    {
        NLUfcSummaryT ret = new NLUfcSummaryT();

        int ofs = 0;

        ret.temperature = NLApisModule.bytes2ShortLE(rawData, ofs);	/*OFS 0 len 2*/
        ofs += Short.BYTES;

        ret.invSpanMs = NLApisModule.bytes4IntLE(rawData, ofs);	/*OFS 2 len 4*/

        return ret;
    }
}
