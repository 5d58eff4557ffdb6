/*
 * Holds the string constants other classes use as the SharedPreferences file name (DATA) and as
 * keys inside it (such as COOKIE, DOMAIN, LOGINNAME, LOGINPASSWORD and LOGINID), plus a lookup
 * that reads one value from a properties bundle on the classpath.
 */
package tension.workflow.common.websessionmanage;

import java.io.IOException;
import java.util.ResourceBundle;

/**
 * 用户信息类，用于配置和读取properties文件信息
 */
public class UserInfo {
	public static String LOGINID = "loginId";//登录帐号
	public static String LOGINNAME = "loginName";//用户名称
	public static String LOGINPASSWORD="loginPassword";//密码
	public static String MOBLIE="moblie";//手机号
	public static String NOTIFICATIONIDS="notificationIds";//通知消息ID
	public static String COOKIE="Cookie";//COOKIE
	public static String DOMAIN="Domain";//网址域名
	public static String DATA="data";//配置信息文件名
	public static String MEMBERTYPE="memberType";//用户类型
	public static String ISMEMORY="0";//是否记住密码
	public static String MEMBERID="memberId";//登录ID
	public static String BUYERID="buyerId";//登录人所在组织
	public static String ISREAD="isread";//是否已阅读
	public static String ISLOGOIN="islogin";//用户登录状态
	public static String ISLOGINOFF="isloginoff";//用户意外退出状态
	
	/**
	 * 从properties文件中获取相关地址
	 * @return 配置的地址
	 */
	public static String getWebServiceUrl(String propertiesName,String urlName) throws IOException {
		// The base name maps to a file, e.g. "common" for common.properties; a missing bundle or
		// key raises the unchecked MissingResourceException, not the declared IOException.
		ResourceBundle bundle = ResourceBundle.getBundle(propertiesName);
		return bundle.getString(urlName);
	}
}
