package aidc.uhf.pda.args_comm;

public class NLUrmAntsParamT {
    public byte validAnts;                      /**< Indicates how much elements in @ref antsCfg valid *//*OFS 0, len:1*/
    public NLUrmAntCfgT[] antsCfg = new NLUrmAntCfgT[NLArgUrmDefines.MAX_ANTS_NUM];                        /**< Antennas index to do inventory.  *//*OFS 1, len:16*/

    public class NLUrmAntCfgT
    {
        public byte antNo;                          /**< Indicate which index antenna is enabled. *//*OFS 0, len:1*/
        public boolean enable;                             /**< Indicate whether antenna is enabled. *//*OFS 1(align 1), len:1*/
        public short txPowerInv; //txPw is same for r&t meantime        /**< Inventory power.                                      *//*OFS 2(align 2), len:2*/
        public short txPowerTag;                    /**< Access power.                                         *//*OFS 4(align 2), len:2*/
        NLUrmAntCfgT() {
            this.antNo = 1;
            this.enable = true;
            this.txPowerInv = 30; //30dbm
            this.txPowerTag = 25; //25dbm
        }
    }

    public NLUrmAntsParamT() {
        for (int i = 0; i < NLArgUrmDefines.MAX_ANTS_NUM; i++) {
            this.antsCfg[i] = new NLUrmAntCfgT();
            this.antsCfg[i].antNo = (byte)(i + 1); //default ants idx is 1->n bias static binary storage struct, so java single array harder use, now fllow same to static array
            this.antsCfg[i].enable = false;
        }
    }
}
