/*
 * Fetches the toolbar configuration for a workflow job and instance and appends one map per
 * toolbar button to a list the caller passes in. The request goes to the bpmc HTTP service,
 * DomXmlHelper turns the XML reply into a map, and a result of "1" leads to parsing the body as a
 * JSON array of wfActToolbar entries.
 */
package tension.workflow.datamanage;

import android.content.Context;

import java.io.IOException;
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
 * 类功能描述: 获取表单明细数据
 *
 */
public class WfFormDetailData {
	
	 private Context context;
	 
	 public WfFormDetailData(Context context){
		 this.context = context;
	 }
	 
	 /**
	  * 
	  * 接口业务描述: 通过jobId取工具栏配置
	  *
	  * @return
	  */
	 public JSONObject getStartActivityInfoByInstanceId(String instanceId,String wfJobId,String userId,String jobId,String baseId,List<Map<String,Object>> toolbarList){
		 new LinkedHashMap<String,Object>();
		 // Returned as created; the toolbar data reaches the caller only through toolbarList.
		 JSONObject object = new JSONObject();
		 //父节点
		 Map<String, Object> pvMap = new LinkedHashMap<String, Object>();                                                                                            
		 pvMap.put("jobId", wfJobId);
		 pvMap.put("instanceId", instanceId);
		 pvMap.put("userId", userId);
		
		//绑定Xml
		String xml = null;
		
		//1、获取工具栏信息
		//配置WebService路径
		String url = "";
		try {
			// The query uses jobId, not wfJobId, together with instanceId, userId and baseId, all
			// concatenated unencoded; an IOException leaves xml null and toolbarList untouched.
			url = UserInfo.getWebServiceUrl("common","bpmchttpservice") + "getWfToolbarByJobAndInstanceId.do?jobId="+jobId+"&instanceId="+instanceId+"&userId="+userId+"&baseId="+baseId;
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
					String baseId1 = (String) xmlMap.get("baseId");
					JSONArray jsonArray = new JSONArray((String) xmlMap.get("body"));
					// Entries are appended in server order without clearing toolbarList first, so
					// calling twice with the same list duplicates the buttons; sort is copied but
					// not applied here. toolbarList must be non-null and mutable.
					for(int i=0;i < jsonArray.length(); i++){
						
						//新建Map给父节点赋值
						Map<String,Object> rootMap = new HashMap<String,Object>();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						JSONObject jsonObjectWfActToolbar = jsonObject.getJSONObject("wfActToolbar");
						// The button's id and type come from the nested wfToolbar, while sort and
						// name come from wfActToolbar; a missing key throws JSONException and
						// stops the loop with earlier entries kept.
						JSONObject jsonObjectWfToolbar = jsonObjectWfActToolbar.getJSONObject("wfToolbar");
						
						rootMap.put("toolbarId", jsonObjectWfToolbar.get("id")); //工具类型ID
						rootMap.put("sort", jsonObjectWfActToolbar.get("sort")); //排序
						rootMap.put("type", jsonObjectWfToolbar.get("type")); //类型
						rootMap.put("name", jsonObjectWfActToolbar.get("name")); //名称
						
				        toolbarList.add(rootMap); //迭代放入List
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return object;
		 
	 }
}
