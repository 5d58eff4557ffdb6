/*
 * Loads the current user's to-do workflow jobs and checks the server for an app update package.
 * getData reads the login id saved in SharedPreferences, requests the job list with status 1 and
 * turns each wfJob in the JSON body into a display map. getUpdatePackageByWebService first fills
 * Global with this app's version through initGlobal, sends that version to the getPackage
 * endpoint, stores the returned package name in the same preferences and signals the handler. Both
 * methods block on the HTTP call and print I/O and JSON errors instead of throwing them.
 */
package tension.workflow.datamanage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tension.workflow.common.gethttpresult.HttpResult;
import tension.workflow.common.isnull.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tension.workflow.common.updateservice.Global;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.xml.DomXmlHelper;

/**
 * 待办数据解析
 *
 */
public class WfTaskData {
	
	 private Context context;
	 
	 public WfTaskData(Context context){
		 this.context = context;
	 }

	public List<Map<String, Object>> getData() {
		
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		
		//获取登录账号信息
		SharedPreferences share = context.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		// With no saved login id this is null, and the string concatenation below then sends the
		// literal userId=null.
		String loginId = share.getString(UserInfo.LOGINID, null);
		
		//服务端参数
		Map<String, Object> pvMap = new LinkedHashMap<String, Object>();
		pvMap.put("loginId", loginId);
		pvMap.put("status", "1");
		
		//绑定Xml
		String xml = null;
		
		//一、获取待办任务数据
		//配置WebService路径
		String url = "";
		try {
			// status is fixed at 1; an IOException leaves xml null and the method returns an empty
			// list.
			url = UserInfo.getWebServiceUrl("common","bpmchttpservice") + "getWfJobListByCreateId.do?userId="+loginId+"&status="+1;
			xml = HttpResult.posturl(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//解析xml
		if(!StringUtils.isEmptyOrNull(xml)){
			Map<String, Object> xmlMap = DomXmlHelper.analyticalXml(xml, DomXmlHelper.XMLSTR); //解析xml返回map
			String result = (String) xmlMap.get("result");
			//获取成功
			if("1".equals(result)){
				try {
					JSONArray jsonArray = new JSONArray((String) xmlMap.get("body"));
					// A missing key in any wfJob throws JSONException, ending the loop with the
					// maps already added kept.
					for(int i=0;i < jsonArray.length(); i++){
						//新建Map给父节点赋值
						Map<String,Object> rootMap = new HashMap<String,Object>();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						JSONObject wfJob = jsonObject.getJSONObject("wfJob");
						
						rootMap.put("instanceId", wfJob.get("instanceId")); //实例ID
						rootMap.put("wfSender", "发起人:"+wfJob.get("createName")); //发送人
						rootMap.put("wfStatus", ""); //流程状态
						rootMap.put("wfDate", wfJob.get("enterDate")); //日期
						rootMap.put("wfInfo", wfJob.get("wfName")); //流程名称
						 rootMap.put("wfJobId", wfJob.get("id")); //任务ID
						rootMap.put("round",wfJob.get("round")); //当前流程步骤
						// versionId is joined with "&" onto the stored form address, so the form
						// is requested at the version given by vId.
						rootMap.put("wvFormUrl", wfJob.get("wvFormUrl")+"&versionId="+wfJob.get("vId")); //表单地址(带版本ID)
						rootMap.put("notificationTagId", ""); //标识
						rootMap.put("baseId", wfJob.get("wfId")); //流程ID
						rootMap.put("wiName", wfJob.get("wiName")); //环节名称
						rootMap.put("waName", wfJob.get("waName")); //环节主流程名称
						// Only a string "1" marks the job as read with an empty label; anything
						// else shows the unread text.
						rootMap.put("isRead", wfJob.get("isRead").equals("1") ? "" : "未查看"); //是否读取显示文字
						
					    list.add(rootMap); //迭代放入List
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	/**
	 * 
	 * 接口业务描述: WebService接口调用
	 */
	public String getUpdatePackageByWebService(Handler handler) {
		
		// Handler message 3 is sent before the blocking request and message 1 only after a
		// successful save; the other outcomes send no further message and are reported only
		// through the returned string.
		Map<String,Object> pvMap = new LinkedHashMap<String,Object>();
		
		//首先初始化当前设备版本信息
		this.initGlobal();
		//开启进度显示
		handler.sendEmptyMessage(3);
		
		//设置上传参数信息
		pvMap.put("interfaceUserName", "tensionInterface");
		pvMap.put("interfacePwd", "INTERFACE_PASSWORD_PLACEHOLDER");
		// Global.localVersionName is set by initGlobal above; without that call the version sent
		// would be whatever Global held before.
		pvMap.put("clientVersion", Global.localVersionName);
		pvMap.put("clientType", "1");
		//绑定Xml
		String xml = null;
		//配置WebService路径
		String url = "";
		try {
			// The query repeats the pvMap parameters, with Global.localVersionName concatenated
			// unencoded.
			url = UserInfo.getWebServiceUrl("common","bpmchttpservice") + "getPackage.do?interfaceUserName=tensionInterface&interfacePwd=INTERFACE_PASSWORD_PLACEHOLDER&clientVersion="+Global.localVersionName+"&clientType=1";
			xml = HttpResult.posturl(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The return value encodes three outcomes: "unliked" when no reply or no getPackageResult
		// arrives, "successed" when it is "1", and "encerrected" for any other value.
		String result = "unliked";
		if(!StringUtils.isEmptyOrNull(xml)){
			Map<String, Object> xmlMap = DomXmlHelper.analyticalXml(xml, DomXmlHelper.XMLSTR); //解析xml返回map
			String getPackageResult = (String) xmlMap.get("getPackageResult");
			//获取成功
			if(!StringUtils.isEmptyOrNull(getPackageResult)){
				//首先获取本地数据架构
				SharedPreferences share = context.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = share.edit();
				//全局更新
				if("1".equals(getPackageResult)){
					String updatePackageName = (String) xmlMap.get("updatePackageName"); //获取更新包名
					editor.putString("updatePackageName", updatePackageName);
					// commit writes synchronously, so whoever handles message 1 can already read
					// updatePackageName from the preferences.
					editor.commit(); //提交保存信息
					handler.sendEmptyMessage(1);
					result = "successed";
				}else{
					result = "encerrected";
				}
			}
		}
		return result;
	}
	
	//初始化当前设备版本信息
	private void initGlobal() {
		//获取当前版本号,和版本名称
		try {
			// Reads this package's versionCode and versionName into the shared Global fields; if
			// the package is not found, both keep their previous values.
			Global.localVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			Global.localVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}		
	}
}
