package aidc.uhf.pda.args_comm;

/**@brief SWR & Return Loss test result.
 */
public class NLUrfSyncSwrRlT {
    public int  antenna;		        /**< Antennas index.													*/
    public int  count;			//validSwr count

    public int[] freqs = new int[50];    /**< Frequencies(in KHz) */
    public int[]  VL = new int[50];        /**< dB * 100 */
    public double[] swr = new double[50];            /**< SWR * 100 */

    public NLUrfSyncSwrRlT() {
        this.antenna = 0;
        this.count = 0;
    }
}
