package tension.workflow.common.updateservice;

/**
 * 常量
 */
public class Global {

	/**
	 * 服务器版本
	 */
	public static int serverVersion = 0;

	/**
	 * 本地版本
	 */
	public static int localVersion = 0;

	/**
	 * 本地显示版本名
	 */
	public static String localVersionName = "1.0";

	/**
	 * 更新下载目录
	 */
	public static String downloadDir = "app/download/";

}
