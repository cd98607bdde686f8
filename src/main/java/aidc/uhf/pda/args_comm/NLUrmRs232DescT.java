package aidc.uhf.pda.args_comm;

public class NLUrmRs232DescT {
    public String devPath = "/dev/ttyS0";		//64bytes		  /**< Serial port path.*/		/*OFS 0(align 1), len:64*/
    public int  baut = 921600;                 /**< Baudrate @ref UrmBaudrateEx_e. For url rs232 backend util use this*/		/*OFS 64(align 4), len:4*/

    public NLUrmRs232DescT() {

    }
}
