/*
 * Builds the approval history for one workflow instance as a list of display maps. getData posts a
 * query by instanceId to the bpmc HTTP service, lets DomXmlHelper turn the XML reply into a map,
 * and when its result is "1" parses the body as a JSON array whose storyInfo objects become one
 * map each. The private helpers subDate and getWaitStatus format the time column, and
 * getTimeInterval turns two timestamps into a duration text. I/O and JSON errors are printed and
 * yield an empty or partly filled list.
 */
package tension.workflow.datamanage;

import android.content.Context;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
 * 类功能描述: 流程审批信息
 *
 */
public class WfApprovalData {
	
	 private Context context;
		
	 public WfApprovalData(Context context){
		 this.context = context;
	 }
	 
	 /**
	  * 
	  * 接口业务描述: 获取审批意见
	  */
	public List<Map<String, Object>> getData(String instanceId) {
		
		// Returned even when the request or parsing fails, so callers get an empty list rather
		// than null.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		
		//父节点
		Map<String, Object> pvMap = new LinkedHashMap<String, Object>();
		pvMap.put("instanceId", instanceId);
		
		//绑定Xml
		String xml = null;
		
		//2、获取任务详细信息（查询发起信息）
		String url = "";
		try {
	        // instanceId is appended to the query string unencoded; an IOException leaves xml null
	        // and the method returns the empty list.
	        url = UserInfo.getWebServiceUrl("common","bpmchttpservice") + "queryStoryInfoByInstanceId.do?instanceId="+instanceId; 
			xml = HttpResult.posturl(url);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		//解析xml
		if(!StringUtils.isEmptyOrNull(xml)){
			Map<String,Object> xmlMap = DomXmlHelper.analyticalXml(xml, DomXmlHelper.XMLSTR); //解析xml返回map
			// Only a result of exactly "1" counts as success; any other value or a missing key
			// skips parsing.
			String result = (String) xmlMap.get("result");
			//获取成功
			if("1".equals(result)){
				try {
					JSONArray jsonArray = new JSONArray((String) xmlMap.get("body"));
					// org.json's get and getJSONObject throw JSONException on a missing key, which
					// ends this loop and keeps only the maps added before it.
					for(int i=0;i < jsonArray.length(); i++){
						//新建Map给父节点赋值
						Map<String,Object> rootMap = new HashMap<String,Object>();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						JSONObject storyInfo = jsonObject.getJSONObject("storyInfo");
						rootMap.put("wfapprecordlevel", storyInfo.get("actName"));  //节点名称
						// Only a string "1" in isHost adds the host label after the processor
						// name; any other value, including a number, shows the name alone.
						rootMap.put("wfapprecordname", storyInfo.get("isHost").equals("1") ? storyInfo.get("processor")+" [主办人]" : storyInfo.get("processor"));  //处理人
						// A processorDate in yyyy-MM-dd HH:mm:ss form loses its seconds, then
						// getWaitStatus adds one space for waitStatus "1" or the timed-out label
						// otherwise.
						rootMap.put("wfapprecorddate", subDate(storyInfo.get("processorDate").toString())+ getWaitStatus(storyInfo.get("waitStatus").toString().trim()));  //时间
						// An empty opinion shows the in-progress text; otherwise the opinion gets
						// the approval-opinion prefix.
						rootMap.put("wfapprecordopinion", storyInfo.get("opinion").equals("") ? "处理中" : "审批意见:" + storyInfo.get("opinion"));  //审批意见
						// The arrival time is trimmed to minutes and ends with a dash separator.
						rootMap.put("enterDate", subDate(storyInfo.get("enterDate").toString()) + "  ——  ");  //到达时间
						
						JSONArray attachmentList = storyInfo.getJSONArray("wfAttachmentList"); //附件集合
						if(attachmentList != null){
							String originalFileName = "附件信息：";
							String originalFileNames = ""; 
							String downLoadUrls = ""; 
							// Three strings grow per attachment: a labelled display text separated
							// by a comma and spaces, and two plain comma lists of names and URLs
							// in the same order, so the nth name matches the nth URL. Attachments
							// a.jpg and b.png with URLs u1 and u2 give originalFileNames
							// "a.jpg,b.png," and downLoadUrls "u1,u2,", each with a trailing
							// comma.
							for(int k=0;k<attachmentList.length();k++){
								JSONObject attachment = attachmentList.getJSONObject(k);
								originalFileName += (attachment.get("originalFileName").toString() + ",   ");  //附件名
								originalFileNames += (attachment.get("originalFileName").toString() + ",");  //附件名
								downLoadUrls += (attachment.get("downLoadUrl").toString() + ",");  //附件URL
							}
							rootMap.put("originalFileName", originalFileName);  //附件名
							rootMap.put("originalFileNames", originalFileNames); //附件名
							rootMap.put("downLoadUrls", downLoadUrls); //附件URL
						}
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
	 * Parses a sample attachment array written with single-quoted JSON, which org.json accepts,
	 * and prints 1 when it parses or a stack trace when it does not.
	 */
	public static void main(String[] args) {

		String str = "[{'fileSize':'1433','originalFileName':'test.jpg','userName':'超级管理员','actId':'ba91faa3e0d34320b4cd0c9447c607f2','downLoadUrl':'/downloadFileAction!downLoadWfFile.do?attId=ba91faa3e0d34320b4cd0c9447c607f2','createDate':'2013-01-22 00:00:00'},{'fileSize':'1433','originalFileName':'test.jpg','userName':'超级管理员','actId':'ba91faa3e0d34320b4cd0c9447c607f2','downLoadUrl':'/downloadFileAction!downLoadWfFile.do?attId=ba91faa3e0d34320b4cd0c9447c607f2','createDate':'2013-01-22 00:00:00'}]";

		try {
			new JSONArray(str);
			System.out.println(1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 
	 * 接口业务描述: 返回当前节点等待状态(有无超时)
	 *
	 * @param str
	 * @return
	 */
	private String getWaitStatus(String str) {
		// Only waitStatus "1" counts as on time; any other value, including an empty one, is shown
		// as timed out.
		if("1".equals(str)){
			return " ";
		}else{
			return "  [已超时]";
		}
	}

	/**
	 * 接口业务描述: 截取日期(去掉秒)
	 *
	 * @param str
	 * @return
	 */
	private String subDate(String str) {
		// Keeps the first 16 characters, e.g. "2013-01-22 08:30:45" becomes "2013-01-22 08:30"; a
		// shorter value is kept whole.
		return StringUtils.isEmptyOrNull(str) ? "" : str.toString().substring(0, Math.min(16, str.length()));
	}
	
	/**
	 * 
	 * 接口业务描述: 获取时间差
	 *
	 * @param beginTime
	 * @param endTime
	 * @param IntervalStr
	 * @return
	 */
	private String getTimeInterval(String beginTime,String endTime,String IntervalStr) {
		// Both timestamps must match this pattern; a parse failure is printed and the method
		// returns the empty string.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String str = "";
		try {
			Date fromDate = sdf.parse(beginTime);
			if(endTime != ""){
				Date toDate = sdf.parse(endTime);
				long from = fromDate.getTime();
				long to = toDate.getTime();
				long days, hours, minutes, seconds;
				// The gap is taken in whole seconds and split into days, hours, minutes and
				// seconds; 3665 seconds gives 0 days, 1 hour, 1 minute and 5 seconds, so the text
				// becomes the spent-time label followed by 1小时1分5秒.
				long diff = (to - from) / 1000;

				days = diff / (60 * 60 * 24);
				hours = (diff % (60 * 60 * 24)) / (60 * 60);
				minutes = (diff % (60 * 60)) / (60);
				seconds = diff % (60);
				str = "所花时间：";
				// Zero parts are left out, so a gap of exactly 3600 seconds shows only the hour
				// part.
				if(days != 0){
					str += days+"天";
				}
				if(hours != 0){
					str += hours+"小时";
				}
				if(minutes != 0){
					str += minutes+"分";
				}
				if(seconds != 0){
					str += seconds+"秒";
				}
				// Any IntervalStr other than "1" appends the timed-out note, the same rule
				// getWaitStatus applies.
				if(!"1".equals(IntervalStr)){
					str += "  "+"已超时";
				}
			}else{
				new Date();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return str;
	}
}
