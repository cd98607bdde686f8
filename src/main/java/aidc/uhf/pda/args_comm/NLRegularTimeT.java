/*
 * Channel-occupancy timings in milliseconds, chosen per region code when the object is
 * constructed, with mEnable starting true.
 */
package aidc.uhf.pda.args_comm;

/**
 * @brief （通用）市场规定频道占用时间.
 * Info: 主要是限制频道占用时间等参数（FCC/ETSI/CHINA）.
 */
public class NLRegularTimeT {
	// channel occupied time. 频道占用时间
	public int nominal;
	public int extended;
	public int regulatory; // 法规限制
	public int offSameChannel;
	public boolean mEnable = true;

	/**
	 * @brief 以ms为单位，按区域取不同的定义值。
	 */
	public NLRegularTimeT(byte regIdXxx)
	{
		// REG_ID_FCC, REG_ID_ALL and any other unlisted code take the default. In every branch
		// nominal is regulatory minus 200 and extended is regulatory minus 20, so CHINA gives
		// 2000, 1800 and 1980.
		switch(regIdXxx)
		{
			case NLArgUrmDefines.REG_ID_ETSI_LOWER:
				nominal = 3800;
				extended = 3980;
				regulatory = 4000; //ms
				offSameChannel = 0;
				break;
			case NLArgUrmDefines.REG_ID_CHINA:
				nominal = 1800;
				extended = 1980;
				regulatory = 2000; //ms
				offSameChannel = 0;
				break;
			default:
				nominal = 200;
				extended = 380;
				regulatory = 400; //ms
				offSameChannel = 0;
				break;

		}
	}
}
