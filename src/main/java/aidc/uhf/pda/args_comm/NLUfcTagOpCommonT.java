package aidc.uhf.pda.args_comm;

/**@brief Tag operations commpon args.
 */
public class NLUfcTagOpCommonT {
    public boolean enableFilter;          /**< Enable filtering. */						/*OFS 0, len:1 */
    public byte memoryBank;             /**< Target memory bank. 0x00:RFU 0x01:EPC 0x02:TID 0x03:USER. */		/*OFS 1, len:1 */
    public int addrBits;              /**< Target start address value, the address interpreted in units based on address mode.*/		/*OFS 2(align 4), len:4 */
    public byte lenBits;                /**< Specified bit length start from address. [0,255].If filter enabled and length set
                                                     to zero, means filtering the tag epc which value equals specified by data. */		/*OFS 6, len:1 */
    public byte[] data = new byte[NLArgUrmDefines.MAX_SELECT_BYTES];            /**< Specified value used to match lenBits. */	/*OFS 7(align 1), len:32 */
    public byte ant;						    /*Which antenna will be used(for multi-ants module, and ant setting is DCLT_ANT_SWITCH(or is DCLT_uSTRIP). 0 to let module switch ants itself, let ant set antNo as switch to start ant.*/
    public int maxOpTimeoutMs;                  /**< Max tolerate timeout of the operation, unit:millisecond.*/	/*OFS 40(align 1), len:4 */

    public NLUfcTagOpCommonT() {
        this.enableFilter = false;
        this.memoryBank = NLArgUrmDefines.EPC;
        this.addrBits = 32; /*skip epc memory crc/pc*/
        this.lenBits = 0;
        this.ant = 1;
        this.maxOpTimeoutMs = NLArgUrmDefines.DEFAULT_TAGOP_TIMEOUT_MS;
    }
}
