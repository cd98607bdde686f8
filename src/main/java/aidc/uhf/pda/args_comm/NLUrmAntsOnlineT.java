package aidc.uhf.pda.args_comm;

/**@brief The antennas which was connected to the module.
 */
public class NLUrmAntsOnlineT
{
    public byte antCount;                      /**< @ref antOnlineStat valid items count.              */ /*OFS 0, len:1 */
    public boolean[] online =new boolean[NLArgUrmDefines.MAX_ANTS_NUM];       /**< Online status of antennas.                         */		  /*OFS 1, len:16 */

    public NLUrmAntsOnlineT() {
        this.antCount = 0;

        for (int i = 0; i < NLArgUrmDefines.MAX_ANTS_NUM; i++) {
            this.online[i] = false;
        }
    }
}
