/*
 * Logs a member in by posting the trimmed, UTF-8 URL-encoded login name and password to the
 * checkMemberLogin action under the configured web URL. The XML reply is flattened by
 * DomXmlHelper.analyticalXml, and its result code is turned into a status word. On success, member
 * fields from the JSON in body are saved by savaUserData to the shared preferences file along with
 * the login flag. Message 4 goes to the handler on every path, so only the returned string
 * distinguishes the outcomes.
 */
package tension.workflow.datamanage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import tension.workflow.common.gethttpresult.HttpResult;
import tension.workflow.common.isnull.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.xml.DomXmlHelper;

public class LoginData {
	private Context context;

	public LoginData(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * 用户登录通过httpservice请求
	 * @param loginHandler 接收返回登陆结果的handler
	 * @param loginId 用户登陆名称
	 * @param password 用户登陆密码
	 * @return 登陆结果
	 */
	public String getLoginInfoByWebService(final Handler loginHandler,String loginId,String password,Boolean ismemory,String moblie){
		Map<String, Object> pvMap=new LinkedHashMap<String, Object>();
		String trimmedLoginId=loginId.trim();
		String trimmedPassword=password.trim();
		pvMap.put("loginId",trimmedLoginId);
		pvMap.put("password",trimmedPassword);
		String fromData=null;
		try {
			// If posting throws IOException, fromData stays null and the method reports unliked.
			fromData = HttpResult.posturl(UserInfo.getWebServiceUrl("common", "webUrl") +"memberAction!checkMemberLogin.do", "username="+URLEncoder.encode(trimmedLoginId, "UTF-8")+"&password="+URLEncoder.encode(trimmedPassword, "UTF-8"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String backMsg="";
		
			if(!StringUtils.isEmptyOrNull(fromData)){
				Map<String, Object> map= DomXmlHelper.analyticalXml(fromData,DomXmlHelper.XMLSTR);
				String result = (String) map.get("result");
				String totalCount=(String) map.get("totalCount");
				// Code T returns successed, S returns disabled, N returns usererror, F returns
				// passerror; anything else, a missing result element included, returns
				// encerrected.
				if("T".equals(result)){
					JSONObject jo=new JSONObject();
					try {
						// The member fields sit in the xmlMemberInfo object inside the JSON text
						// of body, and totalCount is copied in as isread. On a JSON error jo
						// remains empty, so savaUserData commits nothing, while successed is still
						// returned.
						JSONObject xmlMemberInfoObject = new JSONObject((String) map.get("body"));
						jo=xmlMemberInfoObject.getJSONObject("xmlMemberInfo");
						jo.put("isread", totalCount);
					} catch (JSONException e) {
						e.printStackTrace();
					}
						savaUserData(jo, trimmedLoginId, trimmedPassword,ismemory,moblie);
						loginHandler.sendEmptyMessage(4);
						backMsg="successed";
				}else if("S".equals(result)){
					loginHandler.sendEmptyMessage(4);
					backMsg="disabled";
				}else if("N".equals(result)){
					loginHandler.sendEmptyMessage(4);
					backMsg="usererror";
				}else if("F".equals(result)){
					loginHandler.sendEmptyMessage(4);
					backMsg="passerror";
				}else{
					loginHandler.sendEmptyMessage(4);
					backMsg="encerrected";
				}
			}else{
				loginHandler.sendEmptyMessage(4);
				backMsg="unliked";
			}
		return backMsg;
	}
	
	/**
	 * 登陆成功保存登陆信息到用户系统
	 * @param jsonObject
	 * @param uloginId
	 * @param upassword
	 */
	private void savaUserData(JSONObject jsonObject,String uloginId,String upassword,Boolean ismemory,String moblie){
		// A null ismemory throws NullPointerException on unboxing; true is stored as "1" and false
		// as "0".
		String memory="0";
		if(ismemory)
			memory="1";
			try {
				// Values are staged in one editor and written by commit; a missing supplierId,
				// memberId, buyerId, memberType or isread key throws before commit, leaving the
				// stored values unchanged.
				SharedPreferences.Editor sharedata = context.getSharedPreferences(UserInfo.DATA,Context.MODE_PRIVATE).edit();
				sharedata.putString(UserInfo.LOGINID, (String)jsonObject.get("supplierId"));//通过webserver获取登陆用户名id
				sharedata.putString(UserInfo.MEMBERID, (String)jsonObject.get("memberId"));
				// Without a mobile number the previously stored one, if any, is kept.
				if(!StringUtils.isEmptyOrNull(moblie)){
					sharedata.putString(UserInfo.MOBLIE, moblie);
				}
				sharedata.putString(UserInfo.BUYERID, (String)jsonObject.get("buyerId"));
				sharedata.putString(UserInfo.LOGINNAME, uloginId);
				sharedata.putString(UserInfo.LOGINPASSWORD, upassword);
				sharedata.putString(UserInfo.ISMEMORY, memory);
				sharedata.putString(UserInfo.MEMBERTYPE,(String)jsonObject.get("memberType"));
				sharedata.putString(UserInfo.ISREAD,(String)jsonObject.get("isread"));
				// Marks the stored session as logged in; unlike CopyOfLoginData, the logged-off
				// flag is not written.
				sharedata.putString(UserInfo.ISLOGOIN, "1");
				sharedata.commit();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}	    	
	}
}
