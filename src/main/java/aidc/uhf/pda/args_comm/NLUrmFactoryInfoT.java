package aidc.uhf.pda.args_comm;

public class NLUrmFactoryInfoT {
    public String  sn;              /**< Serial number.		*/					/*OFS 0, len:32 */
    public String mid;
    public String date;
    public String sku;
    public String hwVer;
    public String  name;            /**< Name.				*/				/*OFS 36(add 4bytes padding), len:32 */
    public String  moduleHwDesc;    /**< Module platform.	*/		/*OFS 68(align 4), len:16 */
}
