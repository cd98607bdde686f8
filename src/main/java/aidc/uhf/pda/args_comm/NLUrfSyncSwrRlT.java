package aidc.uhf.pda.args_comm;

/**@brief SWR & Return Loss test result.
 */
public class NLUrfSyncSwrRlT {
    public int  antenna;		        /**< Antennas index.													*/
    public int  count;			//validSwr count

    public int[] freqs = new int[NLArgUrmDefines.MAX_FREQS];    /**< Frequencies(in KHz) */
    public int[]  VL = new int[NLArgUrmDefines.MAX_FREQS];        /**< dB * 100 */
    public double[] swr = new double[NLArgUrmDefines.MAX_FREQS];            /**< SWR * 100 */

    public NLUrfSyncSwrRlT() {
        this.antenna = 0;
        this.count = 0;
    }
}
