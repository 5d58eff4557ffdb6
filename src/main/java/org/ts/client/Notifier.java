/*
 * Turns an incoming server message into a status-bar notification, choosing the text and the
 * screen a tap opens from the command string passed as the title. Before building it, notify looks
 * up live screens through the shared screen manager. For task commands it parses the XML-wrapped
 * JSON payload, puts a row into the open task list and refreshes its adapter. For to-read commands
 * it re-initialises the message screens. On/off switches come from the client preferences file,
 * and each posted notification's tag is appended to a comma-joined list in the user data
 * preferences. The screen fields are shared across calls, so addNewTaskToList depends on notify
 * having fetched taskActivity first.
 */
package org.ts.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.activitymanager.CommonLoginOff;
import tension.workflow.common.isnull.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import tension.workflow.common.toolbarbutton.EnterFormType;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.xml.DomXmlHelper;
import tension.workflow.miaoyi.InformationCueListTActivity;
import tension.workflow.miaoyi.miaoeMinActivity;
import tension.workflow.wfactivitypackage.WfLogginActivity;
import tension.workflow.wfactivitypackage.WfTaskListActivity;
import tension.workflow.wfactivitypackage.WfToreadListActivity;
import tension.workflow.wftabpackage.WfDetailTabActivity;
import tension.workflow.wftabpackage.WfTabActivity;

public class Notifier {

	private static final String LOGTAG = LogUtil.makeLogTag(Notifier.class);

	/**
	 * Seeded from the clock; supplies both the per-notification id and the request code of each
	 * PendingIntent.
	 */
	private static final Random random = new Random(System.currentTimeMillis());

	/**
	 * Client preferences that hold the notification switches and icon id, read by the private
	 * getters at the end.
	 */
	private SharedPreferences sharedPrefs;

	private Context context;

	private NotificationManager notificationManager;
	/**
	 * Shared screen registry, reassigned on every notify and helper call rather than kept from
	 * construction.
	 */
	private ActivityManager activityManager;
	
	
	/**
	 * Screen references fetched by lookup; each is null when that screen is not registered.
	 */
	private WfTaskListActivity taskActivity;
	private WfToreadListActivity toReadtActivity;
	private miaoeMinActivity miaoeActivity;
	private InformationCueListTActivity informationCueListTActivity;
	/**
	 * Set by the helpers from the live list screens; notify calls notifyDataSetChanged on the task
	 * adapter after a row is inserted.
	 */
	private SimpleAdapter wfTaskSimpleAdapter;//待办事宜适配器-----
	private SimpleAdapter wfToReadSimpleAdapter;//待阅事宜适配器-----
	private List<Map<String, Object>> mdata = null;
	/**
	 * Caches only the context, its client preferences and the system notification service; screen
	 * lookups wait until each notify call.
	 */
	public Notifier(Context context) {

		this.context = context;
		this.sharedPrefs = context.getSharedPreferences(
				"client_preferences", Context.MODE_PRIVATE);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	@SuppressWarnings("deprecation")
	public void notify(String notificationId, String notificationApiKey,
			String notificationTitle, String notificationMessage,
			String notificationUri) {

		Log.d(LOGTAG, "notify()...");

		// The random int is the notification id and is embedded in the tag, e.g. 12345 gives
		// "bpmc|12345|", to which the task branch appends the job id.
		int notificationTagId=random.nextInt();
		String notificationTag="bpmc|" + String.valueOf(notificationTagId) + "|";

		// Refreshed on every call, so screens opened or closed since the last message are seen.
		activityManager=ActivityManager.getScreenManager();
		taskActivity=(WfTaskListActivity)activityManager.getActivityByClassName(WfTaskListActivity.class);
		miaoeActivity=(miaoeMinActivity) activityManager.getActivityByClassName(miaoeMinActivity.class);
		informationCueListTActivity=(InformationCueListTActivity) activityManager.getActivityByClassName(InformationCueListTActivity.class);
		// With notifications off, no list is changed, no tag is saved and only a warning is
		// logged.
		if (isNotificationEnabled()) {

			if (isNotificationToastEnabled()) {
				Toast.makeText(context, notificationMessage,
						Toast.LENGTH_LONG).show();
			}

			Notification notification = new Notification();
			notification.icon = getNotificationIcon();
			// Lights are set for every notification; sound and vibrate are ORed in only when their
			// settings, which default to true, allow it.
			notification.defaults = Notification.DEFAULT_LIGHTS;

			if (isNotificationSoundEnabled()) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}

			if (isNotificationVibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			// Tapping the notification dismisses it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.when = System.currentTimeMillis();

			Intent intent;
			
			// Each branch replaces the command title and message with user-facing text and picks
			// the target screen; an unknown title keeps its text and opens the tab screen.
			if(notificationTitle.equals("GetTaskCommand")){
				// A non-null map means the row was parsed and inserted into the live task list, so
				// its adapter is refreshed and the tap opens that job's detail page with the
				// fields it needs.
				Map<String, Object> wfTask=addNewTaskToList(notificationMessage,notificationTagId);
				if(wfTask!=null){
					wfTaskSimpleAdapter.notifyDataSetChanged();//通知listAdapter数据更新
					notificationMessage="收到"+(String)wfTask.get("wfInfo")+"待办，请处理。";
					intent = new Intent(taskActivity,WfDetailTabActivity.class);
					intent.putExtra("instanceId", (String)wfTask.get("instanceId"));
					intent.putExtra("wfJobId", (String)wfTask.get("wfJobId"));
					intent.putExtra("round", (String)wfTask.get("round"));
					intent.putExtra("wvFormUrl", (String)wfTask.get("wvFormUrl"));
					intent.putExtra("baseId", (String)wfTask.get("baseId"));
					intent.putExtra("wiName", (String)wfTask.get("wiName"));
					intent.putExtra("waName", (String)wfTask.get("waName"));
					intent.putExtra("isRead", (String)wfTask.get("isRead"));
					intent.putExtra("enterFormType", EnterFormType.SHENPI);
					notificationTitle="待办提醒";
					// Appending the job id ties the saved tag to this task.
					notificationTag=notificationTag +(String)wfTask.get("wfJobId");
				}else{
					// Reached when the task screen is not alive, the message is empty, the XML
					// result is not "1" or the JSON fails to parse.
					notificationTitle="待办提醒";
					notificationMessage="收到新待办，请处理。";
					intent = new Intent(context, WfTabActivity.class);
				}
				
				
			}else if(notificationTitle.equals("GetToReadCommand")){
				notificationMessage="收到新的消息，请查收。";
				intent = new Intent(context, InformationCueListTActivity.class);
				notificationTitle="待阅提醒";
				// When both screens are live, miaoeActivity.init() runs twice: here and again in
				// the block below.
				if (miaoeActivity!= null) {
					miaoeActivity.init();
				}
				if (informationCueListTActivity != null) {
					if (miaoeActivity != null) {
						miaoeActivity.init();
					}
					informationCueListTActivity.init();
				}
			}else if(notificationTitle.equals("LoginOffCommand")){
				//注销用户,重新登陆
				
				ActivityManager activityManager=ActivityManager.getScreenManager();
				// Earlier notices are cleared and the session forced out before the tap target is
				// set to the login screen.
				CommonLoginOff loginoff=new CommonLoginOff(context);
				loginoff.clearAllNotice();
				notificationTitle="提醒";
				notificationMessage="您的帐号在其他终端登入！手机终端下线。";
				loginoff.forceOut();
				intent = new Intent(context,WfLogginActivity.class);
			}else if(notificationTitle.equals("RemoveTaskCommand")){
				//待办已处理
				Map<String, Object> wfTask=removeTaskToList(notificationMessage,notificationTagId);
				// The text uses the parsed job name; the helper returns null on the same failures
				// as addNewTaskToList, giving the generic text.
				if(wfTask!=null){
					notificationTitle="待办提醒";
					notificationMessage=(String)wfTask.get("wfInfo")+"待办已处理。";
				}else{
					notificationTitle="待办提醒";
					notificationMessage="您有待办已处理。";
				}
				intent = new Intent(context, WfTabActivity.class);
				
				
			}else if(notificationTitle.equals("未读消息提醒")){
				intent = new Intent(context, InformationCueListTActivity.class);
			}else{
				intent = new Intent(context, WfTabActivity.class);
			}
			// Uses the message as rewritten by the branch above.
			notification.tickerText = notificationMessage;
			
			Log.d(LOGTAG, "notificationId=" + notificationId);
			Log.d(LOGTAG, "notificationApiKey=" + notificationApiKey);
			Log.d(LOGTAG, "notificationTitle=" + notificationTitle);
			Log.d(LOGTAG, "notificationMessage=" + notificationMessage);
			Log.d(LOGTAG, "notificationUri=" + notificationUri);

			// Extras carry the final, rewritten title and message rather than the command values.
			intent.putExtra("NOTIFICATION_ID", notificationId);
			intent.putExtra("NOTIFICATION_API_KEY", notificationApiKey);
			intent.putExtra("NOTIFICATION_TITLE", notificationTitle);
			intent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);
			intent.putExtra("NOTIFICATION_URI", notificationUri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


			try {
				
				// A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT
				// does not overwrite the extras of another pending tap.
				PendingIntent contentIntent = PendingIntent.getActivity(context, random
						.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);


				notification.setLatestEventInfo(context,
						notificationTitle, notificationMessage, contentIntent);
				// Every earlier notification from this app is removed first, leaving only the new
				// one, which is identified by the tag and random id.
				notificationManager.cancelAll();
				notificationManager.notify(notificationTag,notificationTagId,notification);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			saveNotificationTag(notificationTag);//保存最新一个通知标识tag
		} else {
			Log.w(LOGTAG, "Notificaitons disabled.");
		}
	}

	/***
	 * 保存最新一个通知标识tag
	 * @param notificationTag
	 */
	private void saveNotificationTag(String notificationTag) {
		
		// Appends the tag to a comma-joined string: an empty store plus "bpmc|7|" gives
		// ",bpmc|7|", and a second tag gives ",bpmc|7|,bpmc|9|". Nothing here trims the list.
		SharedPreferences shared =context.getSharedPreferences(UserInfo.DATA,
				Context.MODE_PRIVATE);
		String notificationIdsInShared=shared.getString(UserInfo.NOTIFICATIONIDS, null);
		if(StringUtils.isEmptyOrNull(notificationIdsInShared)){
			notificationIdsInShared="";
		}
		notificationIdsInShared=notificationIdsInShared+","+notificationTag;
		
		SharedPreferences.Editor sharedata = context.getSharedPreferences(UserInfo.DATA,
				Context.MODE_PRIVATE).edit();
		// The old value is removed and committed, then the new value is put and committed.
		sharedata.remove(UserInfo.NOTIFICATIONIDS);
		sharedata.commit();
		sharedata.putString(UserInfo.NOTIFICATIONIDS, notificationIdsInShared);
		sharedata.commit();
	}
	/**
	 * 添加新通知到待办事宜列表
	 */
	private Map<String, Object> addNewTaskToList(String notificationMessage,
			int notificationTagId) {
		// Returns the new row only when the task screen is alive, the message is non-empty and its
		// XML result is "1"; otherwise null. The XML body is JSON whose wfJob object supplies the
		// row fields.
		Map<String, Object> map;//多用途的map
		try {
			activityManager=ActivityManager.getScreenManager();
			if(activityManager.existActivityAlive(WfTaskListActivity.class)){
				// taskActivity comes from the lookup in notify, not from this method.
				wfTaskSimpleAdapter=taskActivity.getAdapter();//初始化适配器
				List<Map<String, Object>> wfTaskData=taskActivity.getWfTaskData();//初始化列表数据
					if(!StringUtils.isEmptyOrNull(notificationMessage)){
						map=DomXmlHelper.analyticalXml(notificationMessage,DomXmlHelper.XMLSTR);//解析返回xml文档
						String result=(String)map.get("result");
						if ("1".equals(result)){
							// Posts message code 5 to the task screen's handler before the row is
							// built.
							taskActivity.updateHandler.sendEmptyMessage(5);
							JSONObject obj=new JSONObject((String)map.get("body"));
							//将解析返回的json对象添加到集合列表中。
							map = new HashMap<String, Object>();
							JSONObject jsonWfObject = obj.getJSONObject("wfJob");
							map.put("instanceId", jsonWfObject.get("instanceId"));
							map.put("wfSender", "发送人:"+jsonWfObject.get("sender"));
							map.put("wfStatus", "");
							map.put("wfDate", jsonWfObject.get("enterDate"));
							map.put("wfInfo",jsonWfObject.get("wfName"));
							map.put("wfJobId", jsonWfObject.get("id"));
							map.put("round", jsonWfObject.get("round"));
							map.put("wvFormUrl", jsonWfObject.get("wvFormUrl"));
							map.put("baseId", jsonWfObject.get("wfId"));
							map.put("wiName", jsonWfObject.get("wiName"));
							map.put("waName", jsonWfObject.get("waName"));								
							// isRead "1" maps to the read label and any other value to the
							// unviewed label; a missing key makes get throw JSONException, which
							// ends in null.
							map.put("isRead", jsonWfObject.get("isRead").equals("1")?"已阅":"未查看");
							map.put("notificationTagId",notificationTagId);
							// Inserted at index 0 so the newest task is first; notify refreshes
							// the adapter afterwards.
							wfTaskData.add(0,map);
							return map;
						}
					}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	/**
	 * 从待办事宜列表移除已处理待办
	 * @param notificationMessage
	 * @param notificationTagId
	 */
	private Map<String, Object> removeTaskToList(String notificationMessage,
			int notificationTagId) {
		// Parses the same wfJob payload and returns its fields without changing the list data;
		// returns null under the same conditions as addNewTaskToList.
		Map<String, Object> map;//多用途的map
		try {
			activityManager=ActivityManager.getScreenManager();
			if(activityManager.existActivityAlive(WfTaskListActivity.class)){
				// Unlike addNewTaskToList, fetches the task screen itself rather than relying on
				// notify's lookup.
				taskActivity=(WfTaskListActivity)activityManager.getActivityByClassName(WfTaskListActivity.class);
				wfTaskSimpleAdapter=taskActivity.getAdapter();//初始化适配器
				taskActivity.getWfTaskData();
					if(!StringUtils.isEmptyOrNull(notificationMessage)){
						map=DomXmlHelper.analyticalXml(notificationMessage,DomXmlHelper.XMLSTR);//解析返回xml文档
						String result=(String)map.get("result");
						if ("1".equals(result)){
							JSONObject obj=new JSONObject((String)map.get("body"));
							map = new HashMap<String, Object>();
							JSONObject jsonWfObject = obj.getJSONObject("wfJob");
							map.put("instanceId", jsonWfObject.get("instanceId"));
							map.put("wfSender", "发送人:"+jsonWfObject.get("sender"));
							map.put("wfStatus", "");
							map.put("wfDate", jsonWfObject.get("enterDate"));
							map.put("wfInfo",jsonWfObject.get("wfName"));
							map.put("wfJobId", jsonWfObject.get("id"));
							map.put("baseId", jsonWfObject.get("wfId"));
							map.put("notificationTagId",notificationTagId);
							return map;
						}
					}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;//未找到相关待办
	}
	/**
	 * 添加新通知到待阅事宜列表
	 * @param notificationMessage
	 * @param notificationTagId
	 */
	private Map<String, Object> addNewReadToList(String notificationMessage,
			int notificationTagId) {

			// Parses a wfMsg payload into a row. The row is appended to the end of the to-read
			// list only when that screen is alive, but it is returned whenever parsing succeeds
			// with result "1".
			Map<String, Object> map;//多用途的map
			List<Map<String, Object>> mData;//列表数据
			try {
				activityManager=ActivityManager.getScreenManager();
					if(!StringUtils.isEmptyOrNull(notificationMessage)){
						map=DomXmlHelper.analyticalXml(notificationMessage,DomXmlHelper.XMLSTR);//解析返回xml文档
						String result=(String)map.get("result");
						if ("1".equals(result)){
							JSONObject obj=new JSONObject((String)map.get("body"));
							JSONObject object;
							//将解析返回的json对象添加到集合列表中。
							map = new HashMap<String, Object>();
							object = obj.getJSONObject("wfMsg");
							map.put("msgId",object.get("id"));
							map.put("wfTitle",object.get("wfName"));
							map.put("wfStatus", "");
							map.put("wfDate", object.get("enterDate"));
							map.put("wfInfo", object.get("msg"));
							map.put("notificationTagId",notificationTagId);
							if(activityManager.existActivityAlive(WfToreadListActivity.class)){
								toReadtActivity=(WfToreadListActivity)activityManager.getActivityByClassName(WfToreadListActivity.class);
								// Posts code 5 to the to-read screen's handler before the row is
								// appended and the adapter refreshed.
								toReadtActivity.updateHandler.sendEmptyMessage(5);
								wfToReadSimpleAdapter=toReadtActivity.getAdapter();
								mData=toReadtActivity.getWfToreadData();//列表数据
								mData.add(map);
								wfToReadSimpleAdapter.notifyDataSetChanged();
								
							}
							return map;
						}
					}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		return null;
	
	}
	/**
	 * Calls loadUrl on a newly started background thread; any exception is only printed.
	 */
	public void loadurl(final WebView view,final String url){
        new Thread(){
            public void run(){
                try{
                    view.loadUrl(url);
                }catch(Exception e){                    
                	e.printStackTrace();
                }
            }
        }.start();    
	}
	private int getNotificationIcon() {
		// Icon resource id stored under NOTIFICATION_ICON, or 0 when unset.
		return sharedPrefs.getInt("NOTIFICATION_ICON", 0);
	}

	private boolean isNotificationEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_NOTIFICATION_ENABLED",
				true);
	}

	private boolean isNotificationSoundEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_SOUND_ENABLED", true);
	}

	private boolean isNotificationVibrateEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_VIBRATE_ENABLED", true);
	}
	private boolean isNotificationToastEnabled() {
		// Toasts default to off, unlike the other switches, which default to on.
		return sharedPrefs.getBoolean("SETTINGS_TOAST_ENABLED", false);
	}

}
