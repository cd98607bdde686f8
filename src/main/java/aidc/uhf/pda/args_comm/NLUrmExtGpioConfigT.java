package aidc.uhf.pda.args_comm;

public class NLUrmExtGpioConfigT
{
    public byte[] gpoLvl;			    /**< gpo level(0<1<2<3), 0 is low, 1 is high; and index of byte zero is for first level.*/ /*OFS 0, len:4 */
    public byte[] gpiLvl;						/**< gpi level(0<1<2<3), 0 is low, 1 is high; and index of byte zero is for first level.*/ /*OFS 4(align 1), len:4 */
    public boolean enIntReport;							/**< whether device will send event when gpi trig. */ /*OFS 8(align 1), len:1 */

    public NLUrmExtGpioConfigT() {
        this.gpoLvl = new byte[NLArgUrmDefines.MAX_GPO_NUM];
        this.gpiLvl = new byte[NLArgUrmDefines.MAX_GPI_NUM];
        this.enIntReport = false;

        this.enIntReport = false;
        for (int i = 0; i < NLArgUrmDefines.MAX_GPO_NUM; i++)
        {
            this.gpoLvl[i] = 0;
        }

        for (int i = 0; i < NLArgUrmDefines.MAX_GPI_NUM; i++)
        {
            this.gpiLvl[i] = 0;
        }
    }
}
