/*
 * Loads the current user's to-read workflow messages as a list of display maps. getData takes the
 * login id from SharedPreferences, requests the message list with status 1 from the bpmc HTTP
 * service, and when the XML reply's result is "1" turns each wfMsg in the JSON body into one map.
 * I/O and JSON errors are printed and leave the list empty or partly filled.
 */
package tension.workflow.datamanage;

import android.content.Context;
import android.content.SharedPreferences;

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
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.xml.DomXmlHelper;

/**
 * 
 * 类名称：WfToreadData 类描述： 阅读数据解析
 * 
 * 
 */
public class WfToreadData {
	
	 private Context context;
	 
	 public WfToreadData(Context context){
		 this.context = context;
	 }
	 
	 /**
	  * 
	  * 接口业务描述: 待阅数据
	  *
	  * @return
	  */
	public List<Map<String, Object>> getData() {
		
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		
		//1.获取登录账号
		SharedPreferences share = context.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		// A missing login id is null and is sent as the text userId=null.
		String loginId = share.getString(UserInfo.LOGINID, null);
		//父节点
		Map<String, Object> pvMap = new LinkedHashMap<String, Object>();
		pvMap.put("loginId", loginId);
		pvMap.put("status", "1");
		
		//绑定Xml
		String xml = null;
		
		//获取待阅任务数据
		String url = "";
		try {
			// An IOException leaves xml null, so the method returns the empty list.
			url = UserInfo.getWebServiceUrl("common","bpmchttpservice") + "getWfMsgListByCreateId.do?userId="+loginId+"&status="+1;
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
					for(int i=0;i < jsonArray.length(); i++){
						//新建Map给父节点赋值
						JSONObject jsonObject = (JSONObject) jsonArray.getJSONObject(i).get("wfMsg"); //将当前节点值获取
						Map<String,Object> rootMap = new HashMap<String,Object>();
						
						rootMap.put("msgId", jsonObject.get("id")); //消息ID
						rootMap.put("wfTitle", jsonObject.get("wfName"));
						rootMap.put("wfStatus", "");
						rootMap.put("wfDate", jsonObject.get("enterDate"));
						// toString turns a JSON null into the text "null" before
						// StringUtils.removeSpan prepares it for display.
						String msg = jsonObject.get("msg").toString();
						rootMap.put("wfInfo", StringUtils.removeSpan(msg));
						rootMap.put("notificationTagId", "");
						
					    list.add(rootMap); //迭代放入List
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
}
