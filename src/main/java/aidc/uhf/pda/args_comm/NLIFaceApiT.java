package aidc.uhf.pda.args_comm;

/**
 * 应用程序框架模块。
 * 0：系统原始命令型框架。
 * 1：结构化接口框架。
 * 10：应用程序级别自定义型框架。
 */
public class NLIFaceApiT
{
	/**
	 * Codes are 0, 1 and 10; 2 to 9 are unassigned.
	 */
	public final static int IAPI_UFC_RAW		= 0; // 基本点对点接口
	public final static int IAPI_UFC_WRAPPER	= 1; // 基础结构化接口
	public final static int IAPI_CUSTOM			= 10; // 应用扩展自定义接口
}
