package aidc.uhf.pda.args_comm;

public class NLUrmFreqsT
{
    public byte regionId;     /**< Region id.												*/ /*OFS 0, len:1 */
    public byte hopMode;      /**< Frequency hopping mode. 0x00:Fixed; 0x01:Manual; 0x03:Automatic;*/ /*OFS 1, len:1 */
    public byte cntFreqs;     /**< Indicates how much elements in @ref freqs valid*/ /*OFS 2, len:1 */

    public int[] freqs = new int[NLArgUrmDefines.MAX_FREQS];	/**< Frequencies.												*/ /*OFS 4, len:50*/

    public NLUrmFreqsT() {
        this.regionId = NLArgUrmDefines.REG_ID_FCC;
        this.hopMode = 3; //3:automatic 0:fixed 1:manual
        this.cntFreqs = (byte)NLArgUrmDefines.DEF_FREQS_FCC.length;
        System.arraycopy(NLArgUrmDefines.DEF_FREQS_FCC, 0, this.freqs, 0, this.cntFreqs); //okay if use freq NOT enough, it will fill zero which is invalid value
    }
}
