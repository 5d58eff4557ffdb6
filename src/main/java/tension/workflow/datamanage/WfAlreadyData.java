/*
 * Fetches the workflow messages with status 1 created by the stored login user from the
 * bpmchttpservice endpoint and turns them into row maps. The login id is read from the shared
 * preferences file written at login. The XML reply is flattened by DomXmlHelper.analyticalXml, and
 * when its result is 1 the JSON array in body yields one map per element, built from its wfMsg
 * object.
 */
package tension.workflow.datamanage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URLEncoder;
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

public class WfAlreadyData {
	private Context context;

	public WfAlreadyData(Context context) {
		super();
		this.context = context;
	}

	public List<Map<String, Object>> getData(){
		List<Map<String, Object>> maplist=new ArrayList<Map<String, Object>>();
		SharedPreferences shared = context.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		// With no stored id, loginId is null and String.valueOf sends the text null as userId.
		String loginId=shared.getString(UserInfo.LOGINID, null);
		Map<String,Object> pvMap=new LinkedHashMap<String,Object>();
		pvMap.put("loginId", loginId);
		pvMap.put("status", "1");
		String msgResult=null;
		try {
			msgResult=HttpResult.posturl(UserInfo.getWebServiceUrl("common", "bpmchttpservice")+"getWfMsgListByCreateId.do?userId="+URLEncoder.encode(String.valueOf(loginId), "UTF-8")+"&status="+1);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(!StringUtils.isEmptyOrNull(msgResult)){
			Map<String, Object>  map=DomXmlHelper.analyticalXml(msgResult,DomXmlHelper.XMLSTR);
			String result=(String) map.get("result");
			// Any result other than 1 also gives an empty list.
			if("1".equals(result)){
				try {
					// A JSON error ends the loop, but rows built before it stay in the returned
					// list.
					JSONArray messageBodyArray = new JSONArray((String) map.get("body"));
					for (int j = 0; j < messageBodyArray.length(); j++) {
						JSONObject wfObject = messageBodyArray.getJSONObject(j);
						JSONObject wfMsgObject = (JSONObject) wfObject.get("wfMsg");
						
						Map<String, Object> valueMap=new HashMap<String, Object>();
							// wfStatus and notificationTagId are left blank in every row, and
							// wfInfo is the msg text passed through StringUtils.removeSpan.
							valueMap.put("msgId", wfMsgObject.get("id"));
							valueMap.put("wfTitle", wfMsgObject.get("wfName"));
							valueMap.put("wfStatus", "");
							valueMap.put("wfDate", wfMsgObject.get("enterDate"));
							valueMap.put("wfInfo", StringUtils.removeSpan(wfMsgObject.get("msg").toString()));
							valueMap.put("notificationTagId", "");
							maplist.add(valueMap);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return maplist;
		
	}
}
