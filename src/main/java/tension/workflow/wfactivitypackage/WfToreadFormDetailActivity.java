/*
 * Shows one to-read workflow message. onCreate reads msgId and msgPosition from the extras, shows
 * a progress dialog and starts a worker thread. run fetches the message by HTTP POST, parses the
 * XML reply and its JSON body, and posts updateUI to the UI thread. updateUI first removes the
 * opened entry from a live WfToreadListActivity's list, then fills the title, date and text views
 * and closes the dialog.
 */
package tension.workflow.wfactivitypackage;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.AbstractTemplateActivity;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.gethttpresult.HttpResult;
import tension.workflow.common.isnull.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.xml.DomXmlHelper;

public class WfToreadFormDetailActivity extends AbstractTemplateActivity implements Runnable {
	
	/**
	 * Static, so one handler is shared by every instance of this activity.
	 */
	private static Handler mHandler = new Handler();
	
	private ActivityManager activityManager;
	
	private ProgressDialog progressDialog; 
	
	private String msgId;
	/**
	 * Index of this message in WfToreadListActivity's data; it is 0 when the extra is absent.
	 */
	private int msgPosition;
	
	/**
	 * Written on the worker thread and read in updateUI after the post; it is an empty object when
	 * the fetch or parse failed.
	 */
	private JSONObject wfMsg;
	
	final Runnable mUpdateResults = new Runnable() {
    	public void run() {
    		updateUI();
    	}
	};
    
    private Runnable finishDialog = new Runnable(){  
        public void run(){  
        	progressDialog.dismiss();
        }  
    };
    
    /**
     * Fetches on the worker thread started in onCreate. The view update is posted back to the UI
     * thread; if the fetch throws, only the dialog is closed.
     */
    public void run()
    {
    	try
    	{
    		wfMsg = getWfMsgById(msgId);
    		mHandler.post(mUpdateResults);
    	}
    	catch (Exception e)
    	{  
    		e.printStackTrace();
    		mHandler.post(finishDialog);
    	}
    }
    
    private void updateUI()
	{
    	TextView wfreadtitleid = (TextView) findViewById(R.id.wfreadtitleid);
		TextView wfreaddateid = (TextView) findViewById(R.id.wfreaddateid);
		TextView wfreadinfoid = (TextView) findViewById(R.id.wfreadinfoid);
    	
    	try
    	{
    		updateWfToReadList();
    		
    		// getString throws if the fetch failed and wfMsg is empty. The catch skips the remaining
    		// fields, but the dialog below is still dismissed.
    		wfreadtitleid.setText(wfMsg.getString("wfName"));
    		wfreaddateid.setText(wfMsg.getString("enterDate"));
    		wfreadinfoid.setText(StringUtils.removeSpan(wfMsg.getString("msg")));
    	} 
    	catch (JSONException e) 
    	{
    		e.printStackTrace();
		}
    	
    	progressDialog.dismiss();
	}
    
    /**
     * Removes index msgPosition only when it is in range. With size 3, position 2 removes the last
     * entry and position 3 removes nothing. It runs on the UI thread through updateUI, so it may
     * touch the other activity's adapter.
     */
    private void updateWfToReadList()
    {
    	activityManager = ActivityManager.getScreenManager();
    	
    	// 待阅列表仍在时，从中移除已打开的消息并刷新列表
    	if (activityManager
    			.existActivityAlive(WfToreadListActivity.class)) 
    	{
    		
    		WfToreadListActivity wfToreadListActivity = ((WfToreadListActivity) activityManager
    				.getActivityByClassName(WfToreadListActivity.class));
    		
    		List<Map<String,Object>> wfToreadData = wfToreadListActivity.getWfToreadData();
    		SimpleAdapter toreadAdapter  = wfToreadListActivity.getAdapter();
    		
    		if(wfToreadData != null)
    		{
    			if(wfToreadData.size()>msgPosition)
    			{
    				wfToreadData.remove(msgPosition);
    			}
    			
    			toreadAdapter.notifyDataSetChanged();
    		}
    		
    		toreadAdapter.notifyDataSetChanged();
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfreadform);
        
        Bundle bundle=getIntent().getExtras();
        
        if(bundle != null)
        {
        	msgId = bundle.getString("msgId");
        	msgPosition = bundle.getInt("msgPosition");
        }
        
        progressDialog = ProgressDialog.show(this, null, "数据加载中，请稍候。", true);
        
        new Thread(this).start();
    }
    
    /**
     * Posts with msgId in the query string and returns the wfMsg object from the JSON body when
     * the XML reply's result is "1". An IOException, an empty reply, any other result or bad JSON
     * each yield a new empty JSONObject.
     */
    private JSONObject getWfMsgById(String msgId)
    {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("msgId", msgId);
		
		JSONObject object = new JSONObject();
		String strReturn = null;
		
		try {
			strReturn = HttpResult.posturl(UserInfo.getWebServiceUrl("common","bpmchttpservice")+"getWfMsgById.do?msgId="+msgId);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if(!StringUtils.isEmptyOrNull(strReturn))
		{
			Map<String,Object> returnMap = DomXmlHelper.analyticalXml(strReturn,DomXmlHelper.XMLSTR);
			// A reply with no "result" entry counts as a failed one.
			String result = (String)returnMap.get("result");
			
			if("1".equals(result))
			{
				try 
				{
					object = new JSONObject((String)returnMap.get("body")).getJSONObject("wfMsg");
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		return object;
    }
    
    @Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(progressDialog!=null&&progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
}
