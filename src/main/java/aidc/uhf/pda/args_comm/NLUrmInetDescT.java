package aidc.uhf.pda.args_comm;

public class NLUrmInetDescT {
    public String  ipAddr;			/**< IP address.									*/ /*OFS 0, len:64, MAX_IPADDR 16 EXPAND TO 64*/
    public short port;					/**< TCP port.										*/ /*OFS 64(64%2==0, align 2), len:2*/

    public NLUrmInetDescT() {
        this.ipAddr =  "";
        this.port = 9900;
    }
}
