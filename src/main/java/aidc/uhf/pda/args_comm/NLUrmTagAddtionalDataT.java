package aidc.uhf.pda.args_comm;

public class NLUrmTagAddtionalDataT {
    public boolean enRssi;                  /**< Read tag's rssi */			/*OFS 0(align 1), len:1*/
    public boolean enPhase;                 /**< Read tag's phase */		/*OFS 1(align 1), len:1*/
    public boolean enTimestamp;             /**< Read tag's timestamp */	/*OFS 2(align 1), len:1*/
    public boolean enAntfreq;               /**< Read tag's ant freq. */	/*OFS 3(align 1), len:1*/
    public boolean enTemperature;           /**< Read tag's temperature */	/*OFS 4(align 1), len:1*/

    public NLUrmTagAddtionalDataT() {
        this.enRssi = false;
        this.enPhase = false;
        this.enTimestamp = false;
        this.enAntfreq = false;
        this.enTemperature = true;
    }
}
