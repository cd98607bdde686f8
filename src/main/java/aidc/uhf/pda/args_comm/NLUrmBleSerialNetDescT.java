package aidc.uhf.pda.args_comm;

public class NLUrmBleSerialNetDescT
{
    public String mac_addr = "00:00:5E:00:53:01";	//12B                             /**< mac of peer device  *//*OFS 0, len:12*/
    public int reserved = 0;                                       /**< device network reserved for future.*//*OFS 12(align 4), len:4*/
}
