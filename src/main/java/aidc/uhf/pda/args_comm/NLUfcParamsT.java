/*
 * Bundles a reader's default settings: PA_persent, idle time, region timing, the remain-on flag,
 * selects, extension commands, tag extra-data flags, protocol, frequency and antenna settings, and
 * the scene id. The scalars sit in one-element arrays, so code handed the array can write the
 * value in place. reg_timer is built for REG_ID_FCC, which gives the 200, 380 and 400 ms defaults.
 */
package aidc.uhf.pda.args_comm;

/**
 * @brief 此为阅读器的一些默认参数
 */
public class NLUfcParamsT {
	public byte PA_persent[] = new byte[1];
	public	int	idle_ms[]	= new int[1];
	public	NLRegularTimeT  reg_timer =  new NLRegularTimeT(NLArgUrmDefines.REG_ID_FCC);
	public boolean bEnableRemainOn[] = new boolean[1];

	public NLUfcMultiSelectT		ufc_selects =  new NLUfcMultiSelectT();
	public NLUfcExtCmdsT			ufc_ext_cmds = new NLUfcExtCmdsT();
	public NLUrmTagAddtionalDataT   tag_addtional_enables = new NLUrmTagAddtionalDataT();
	public NLUrmProtoT				tag_proto	= new NLUrmProtoT(); // 标签协议.
	//[频率表排列信息].....
	public NLUrmFreqsT				freqs_cfg	= new NLUrmFreqsT();

	//[天线参数]
	public NLUrmAntsParamT		obj_ants_params = new NLUrmAntsParamT();
	public byte[] scene_id =  new byte[1];		// 场景识别号

}
