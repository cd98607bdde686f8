package aidc.uhf.pda.args_comm;

public class NLUrmDevDescT {
    public int devExpect;               /**< device class expected. @ref UrmDevClass *//*OFS 0, len:4 */
    public int phyIFace;                /**< what phy interface used(for serial-port-like interface). @ref PhyIfaceType *//*OFS 4(align 4), len:4 */
    public NLUrmRs232DescT rs232Desc = new NLUrmRs232DescT();
    public NLUrmInetDescT inetDesc = new NLUrmInetDescT();
    public NLUrmBleSerialNetDescT bleSerialNetDesc = new NLUrmBleSerialNetDescT();
    public int apiProtoType;               /**< the api protocol type (current support NLS or LTK), , @ref NLUrApiProtoType. *//*OFS 28(align 4), len:4 */

    public NLUrmDevDescT() {
        this.devExpect = NLLibUrmIdxT.ID_NLS_URM500;
        this.phyIFace = NLLibUrmIFaceT.IURM_RS232;

        this.rs232Desc.devPath = "/dev/ttyS0";
        this.rs232Desc.baut =  921600;
        this.apiProtoType = 1;
    }
}
