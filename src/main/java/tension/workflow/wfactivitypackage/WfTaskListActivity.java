/*
 * Shows the user's pending workflow tasks in a pull-to-refresh list. onCreate shows a progress
 * dialog and starts a worker thread whose run fetches rows through WfTaskData. The result is
 * posted to the UI thread, where updateUI binds the rows to a SimpleAdapter and then asks
 * WfTaskData for an update package, passing updateHandler. updateHandler acts on numbered
 * messages: it shows the update prompt, removes a row, or redraws the count badge on the first tab
 * of a live WfTabActivity, with tastSize holding that count between messages. A pull gesture runs
 * GetDataTask, which refetches and rebuilds the list and badge.
 */
package tension.workflow.wfactivitypackage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.AbstractTemplateListActivity;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.activitymanager.CommonLoginOff;
import tension.workflow.common.activitymanager.DefaultExceptionHandler;
import tension.workflow.common.isnull.StringUtils;
import tension.workflow.common.publicManager.CommonViewList;
import tension.workflow.common.toolbarbutton.EnterFormType;
import tension.workflow.common.updateservice.Global;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.datamanage.WfTaskData;
import tension.workflow.list.PullToRefreshBase;
import tension.workflow.list.PullToRefreshListView;
import tension.workflow.wftabpackage.WfDetailTabActivity;
import tension.workflow.wftabpackage.WfTabActivity;

/**
 * Implements Runnable so the activity itself is the body of the worker thread for the first load.
 */
public class WfTaskListActivity extends AbstractTemplateListActivity implements Runnable,AdapterView.OnItemClickListener {
	
	/**
	 * Built while the activity is constructed on the UI thread, so it is bound to the main looper,
	 * and run posts view work through it.
	 */
	public Handler mHandler = new Handler();
	
	private ActivityManager activityManager = null;
	
	private ProgressDialog progressDialog; 
	
	private CommonLoginOff loginoff;
	/**
	 * These four are copied from the launching intent's extras in onCreate and stay null when
	 * there are no extras.
	 */
	private String wfInstanceId;
	private String wfJobId;
	private String operateType;
	private String round;
	private WfTabActivity wfTab;
	
	/**
	 * Backing rows of the list; each map carries instanceId, wfJobId, baseId, round and wvFormUrl
	 * plus the displayed fields. It is replaced by run and by GetDataTask, and an empty result
	 * gets one placeholder row with a blank instanceId.
	 */
	private List<Map<String,Object>> wfTaskData;
	
	public ListView actualListView;
    private SimpleAdapter adapter;
	
	private AlertDialog.Builder alertBuilder;
	private AlertDialog alert;
	private AlertDialog updateAlert;
	
	private WfTaskData wfTask;
	
	/**
	 * Badge count: set from the fetched row count, forced to 0 when only the placeholder is shown,
	 * and moved by one by changeTabText.
	 */
	public int tastSize;
	
	private CommonViewList commViewList = new CommonViewList();
	
	/**
	 * Posted by run only after a successful fetch; it runs after onCreate has returned, so
	 * updateHandler already exists when it is handed over.
	 */
	final Runnable mUpdateResults = new Runnable() {
    	public void run() {
    		// 当获取数据成功后操作列表数据
    		updateUI();
    		// 获取更新包
    		wfTask.getUpdatePackageByWebService(updateHandler);
    	}
	};
	
	public PullToRefreshListView taskLv;
	
	private Runnable finishDialog = new Runnable(){  
        public void run(){  
        	progressDialog.dismiss();
        }  
    };
    
    /**
     * Runs on the thread started in onCreate. If getData throws, mUpdateResults is never posted
     * and only the progress dialog is closed.
     */
    public void run()
    {
    	try
    	{
    		wfTaskData = wfTask.getData();
    		tastSize = wfTaskData.size();
    		mHandler.post(mUpdateResults);
    	}
    	catch (Exception e)
    	{  
    		e.printStackTrace();
    		// The dialog may be unset, as in updateUI.
    		if(progressDialog!=null) mHandler.post(finishDialog);
    	}
    }
    
    public Handler updateHandler;
	
	/**
	 * Created on the UI thread in onCreate, so its messages run on the main looper and may touch
	 * views and wfTaskData. The same handler is kept in updateHandler and returned.
	 */
	private Handler initUpdateHandler()
	{
		updateHandler = new Handler()
    	{
    		@Override
    		public void handleMessage(Message msg)
    		{
    			// Messages are dropped while the handling thread's interrupt flag is set.
    			if(!Thread.currentThread().isInterrupted())
    			{
    				switch(msg.what)
    				{
    					case 1: //检测更新版本 
    							checkVersion(); 
    							break;
    					case 2: //删除列表项
    							// msg.obj is passed on as its string form, and a null obj skips
    							// the removal.
    							if(msg.obj!=null)
    							{
    								commViewList.RemoveList(wfTaskData, msg.obj.toString(),adapter);
    							}
    							break;
    					case 3: //刷新标签页待办数量
    							setTabText();
    							break;
    					case 4: //待办数量减一
								changeTabText("");
								break;
    					case 5: //待办数量加一
								changeTabText("add");
								break;
    				}
    			}
    		}
    	};
    	
    	return updateHandler;
	}
    
    /**
     * Binds wfTaskData to a new SimpleAdapter on the UI thread. For example, 3 fetched rows give a
     * clickable list and leave tastSize at 3, while 0 rows give one visible placeholder whose
     * wiName holds a notice, no click listener, and tastSize 0.
     */
    private void updateUI()
	{
	    boolean hasRows = true;
	    
	    if(wfTaskData.size()<1)
	    {
	    	Map<String,Object> valueMap= new HashMap<String,Object>();
    		valueMap.put("instanceId","");
    		valueMap.put("wfSender","");
    		valueMap.put("wfStatus","");
    		valueMap.put("wfDate","");
    		valueMap.put("wfInfo","");
    		valueMap.put("wfJobId","");
    		valueMap.put("round","");
    		valueMap.put("wvFormUrl","");
    		valueMap.put("notificationTagId","");
    		valueMap.put("baseId","");
    		valueMap.put("wiName","您未有需要处理的流程");
    		valueMap.put("waName","");
    		valueMap.put("isRead","");
    		
    		// The placeholder is added to the list that getData returned, so that list must accept
    		// additions.
    		wfTaskData.add(valueMap);
    		hasRows = false;
	    }
	    
	    adapter= new SimpleAdapter(
				  this,
				  wfTaskData,
				  R.layout.wftasklistview,
				  new String[]{"wfSender","wfStatus","wfDate","wiName","waName","isRead"},
				  new int[]{R.id.wfSender,R.id.wfStatus,R.id.wfDate,R.id.wiName,R.id.waName,R.id.isRead}
		);	
	    
	    // The adapter goes on the inner ListView of the pull-to-refresh widget, not on taskLv
	    // itself.
	    actualListView = taskLv.getRefreshableView();
	    actualListView.setAdapter(adapter);
	    
	    if(hasRows)
	    {
	    	// Attached only when real rows exist; onItemClick checks instanceId as well.
	    	actualListView.setOnItemClickListener(this);
	    }
	    else
	    {
	    	tastSize = 0;
	    }
	    
	    // Wrapped in try because progressDialog stays null if ProgressDialog.show failed in
	    // onCreate.
	    try
	    {
	    	progressDialog.dismiss();
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	}
    
    /**
     * The dialog is shown before the worker starts, so run's callbacks have a dialog to close.
     * initUpdateHandler and initAlert are called after start, but they still finish before any
     * posted result runs, because those posts execute on this same UI thread only after onCreate
     * returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wftast);
        Bundle bundle=getIntent().getExtras();
        // Replaces the process-wide handler for uncaught exceptions on every thread, including the
        // worker started below.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this.getApplicationContext())); 
        
        wfTask = new WfTaskData(this);
        
        if(bundle != null)
        {
        	wfJobId = bundle.getString("wfJobId");
          	wfInstanceId = bundle.getString("wfInstanceId");
          	operateType = bundle.getString("operateType");
          	round = bundle.getString("round");
        }
        
        try{
        	progressDialog = ProgressDialog.show(this, null, "数据加载中，请稍候。", true);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        taskLv = (PullToRefreshListView) findViewById(R.id.taskList);
        
        // Each pull starts a new GetDataTask, whose onPostExecute ends the pull animation.
        taskLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}

		});
        
        ImageView mTopImageView = (ImageView)findViewById(R.id.lv_backtotop);
        taskLv.setBackToTopView(mTopImageView);
       
        new Thread(this).start();
        
        initUpdateHandler();
        
        initAlert();

    }
    @Override
    protected void onNewIntent(Intent intent){ 
    	super.onNewIntent(intent);
	}

	/**
	 * When StringUtils.isReceive reports the network usable, opens the tapped row in
	 * WfDetailTabActivity with EnterFormType.SHENPI; otherwise it shows a toast. position is used
	 * directly as an index into wfTaskData.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		
		if(StringUtils.isReceive(getApplicationContext()))
		{
			// A blank instanceId marks the placeholder row, which has nothing to open.
			if(wfTaskData.get(position).get("instanceId") != "")
			{
				TextView isRead=(TextView)view.findViewById(R.id.isRead);
				// Only the row's view is cleared; the isRead entry in the map keeps its value.
				isRead.setText("");
				Intent intent = new Intent(this, WfDetailTabActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("instanceId", (String) wfTaskData.get(position).get("instanceId"));
				bundle.putString("wfJobId", (String) wfTaskData.get(position).get("wfJobId"));
				bundle.putString("baseId", (String) wfTaskData.get(position).get("baseId"));
				bundle.putString("round", (String) wfTaskData.get(position).get("round"));
				bundle.putString("wvFormUrl", (String) wfTaskData.get(position).get("wvFormUrl"));
				bundle.putString("enterFormType", EnterFormType.SHENPI);
				intent.putExtras(bundle);
				// Clears the notice for this row's wfJobId before the detail screen starts.
				loginoff = new CommonLoginOff(this);
				loginoff.clearOneNotice((String) wfTaskData.get(position).get("wfJobId"));
				
				startActivity(intent);
			}
		}
		else
		{
			Toast.makeText(getApplicationContext(), "提示：网络不可用!请检查网络状态!",  
					   Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Draws the row count onto the first tab's icon, using tabh_task as the base bitmap. It is
	 * skipped when the list is empty, when the first row is the placeholder, or when no
	 * WfTabActivity is alive. It reads wfTaskData.size() rather than tastSize, so a refresh that
	 * returns 4 rows shows 4.
	 */
	private void setTabText()
	{
		activityManager = ActivityManager.getScreenManager();
		// 标签页仍在时，在待办图标上显示待办数量
		if (wfTaskData.size() != 0 && activityManager.existActivityAlive(WfTabActivity.class) && wfTaskData.get(0).get("instanceId") != "") {
			wfTab = ((WfTabActivity) activityManager
					.getActivityByClassName(WfTabActivity.class));
			TabHost wfTabhost = wfTab.getTabHost();
			ImageView imageView = (ImageView) wfTabhost.getTabWidget()
					.getChildAt(0).findViewById(android.R.id.icon);
			BitmapDrawable bd = (BitmapDrawable) this.getResources().getDrawable(R.drawable.tabh_task); 
			 imageView.setImageBitmap(StringUtils.generatorContactCountIcon(bd.getBitmap(), wfTaskData.size())) ;
		}
	}
	
	/**
	 * Moves tastSize by one and redraws the badge, but only while a WfTabActivity is alive. "add"
	 * raises it, so 2 becomes 3 and the icon shows 3. Any other type lowers it: 3 becomes 2, but
	 * from 1 or less the plain icon is restored and tastSize stays where it was.
	 */
	private void changeTabText(String type)
	{
		activityManager = ActivityManager.getScreenManager();
		// 标签页仍在时，更新待办图标上的数量
		if (activityManager.existActivityAlive(WfTabActivity.class)) {
			wfTab = ((WfTabActivity) activityManager
					.getActivityByClassName(WfTabActivity.class));
			TabHost wfTabhost = wfTab.getTabHost();
			ImageView imageView = (ImageView) wfTabhost.getTabWidget()
					.getChildAt(0).findViewById(android.R.id.icon);
			BitmapDrawable bd = (BitmapDrawable) this.getResources().getDrawable(R.drawable.tabh_task); 
			
			// type must be non-null because equals is called on it.
			if(type.equals("add"))
			{
				tastSize++;
				imageView.setImageBitmap(StringUtils.generatorContactCountIcon(bd.getBitmap(), tastSize)) ;
			}
			else
			{
				if((tastSize-1)<1)
				{
					imageView.setImageResource(R.drawable.tabh_task);
				}
				else
				{
					tastSize--;
					imageView.setImageBitmap(StringUtils.generatorContactCountIcon(bd.getBitmap(), tastSize)) ;
				}
			}
		}
	}
	
	/**
	 * One-button dialog whose button only closes it.
	 */
	public void showInfo(String title,String message,String buttonString) {
    	new AlertDialog.Builder(this)
    	    .setTitle(title)
    	    .setMessage(message)
    	    .setPositiveButton(buttonString, new DialogInterface.OnClickListener()
    	    {
    	     public void onClick(DialogInterface dialog, int which)
    	     {
    	     }
    	    }).show();
	}
	
	/**
	 * An unrepeated Back press is consumed and opens the exit confirmation instead of finishing
	 * the activity; other keys and repeats go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        boolean flag = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
               dialog();
               flag=true;
        } else {
               flag= super.onKeyDown(keyCode, event);
        }
        return flag;
 }
	
	/**
	 * Confirm exits through CommonLoginOff.exit; cancel only closes the dialog.
	 */
	protected void dialog()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要退出?");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener()
        {
                public void onClick(DialogInterface dialog, int which)
                {
                       loginoff = new CommonLoginOff(WfTaskListActivity.this);
                       loginoff.exit();
                }
        });
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener()
        {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
        });
        builder.create().show();
	
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes a still-showing dialog so it is not left attached to a destroyed activity.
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

	/**
	 * Returns the live list, not a copy; a caller that changes it must notify the adapter.
	 */
	public List<Map<String, Object>> getWfTaskData() {
		return wfTaskData;
	}

	public void setWfTaskData(List<Map<String, Object>> wfTaskData) {
		this.wfTaskData = wfTaskData;
	}

	public SimpleAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(SimpleAdapter adapter) {
		this.adapter = adapter;
	}
	
	 /**
	  * Pull-to-refresh reload. onPostExecute replaces wfTaskData and tastSize with what
	  * doInBackground fetched, then rebuilds the list the same way as updateUI.
	  */
	 private class GetDataTask extends AsyncTask<Void, Void, List<Map<String,Object>>> {
		
	        @Override
			protected List<Map<String,Object>> doInBackground(Void... params) {
	        	// Only fetches; wfTaskData, which onItemClick reads, is replaced on the UI thread in
	        	// onPostExecute. A failed fetch gives an empty list.
	        	try {
	        		return wfTask.getData();
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        		return new ArrayList<Map<String,Object>>();
	        	}
			}

	        @Override
	        protected void onPostExecute(List<Map<String,Object>> result) {
	        	// The result becomes the new backing list, and any placeholder below is added to
	        	// it.
	        	wfTaskData = result;
	    		tastSize = wfTaskData.size();
	        	boolean hasRows = true;
	        	
	            if(wfTaskData.size()<1)
	    	    {
	    	    	Map<String,Object> valueMap= new HashMap<String,Object>();
	        		valueMap.put("instanceId","");
	        		valueMap.put("wfSender","");
	        		valueMap.put("wfStatus","");
	        		valueMap.put("wfDate","");
	        		valueMap.put("wfInfo","");
	        		valueMap.put("wfJobId","");
	        		valueMap.put("round","");
	        		valueMap.put("wvFormUrl","");
	        		valueMap.put("notificationTagId","");
	        		valueMap.put("baseId","");
	        		valueMap.put("wiName","您未有需要处理的流程");
	        		valueMap.put("waName","");
	        		valueMap.put("isRead","");
	        		
	        		wfTaskData.add(valueMap);
	        		hasRows = false;
	    	    }
	    	    
	    	    adapter= new SimpleAdapter(
	    				  WfTaskListActivity.this,
	    				  wfTaskData,
	    				  R.layout.wftasklistview,
	    				  new String[]{"wfSender","wfStatus","wfDate","wiName","waName","isRead"},
	    				  new int[]{R.id.wfSender,R.id.wfStatus,R.id.wfDate,R.id.wiName,R.id.waName,R.id.isRead}
	    		);	
	    	    
	    	    // Set here too: a first load that failed never ran updateUI.
	    	    actualListView = taskLv.getRefreshableView();
	    	    actualListView.setAdapter(adapter);
	    	    
	    	    if(hasRows)
	    	    {
	    	    	actualListView.setOnItemClickListener(WfTaskListActivity.this);
	    	    }
	    	    else
	    	    {
	    	    	tastSize = 0;
	    	    }
	    	    
	    	    // Redraws the badge from the new rows. With only the placeholder, setTabText draws
	    	    // nothing, so the icon keeps its earlier image.
	    	    setTabText();
	            // Call onRefreshComplete when the list has been refreshed.
	            taskLv.onRefreshComplete();

	            super.onPostExecute(result);
	        }
	    }
	 
     @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		   return super.onCreateOptionsMenu(menu);
	 }
	 
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu)
	 {
			return super.onPrepareOptionsMenu(menu);
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
			
		return super.onOptionsItemSelected(item);
	 }
	 
	 
	 /**
	  * Handles message 1 on updateHandler: shows updateAlert only when the SharedPreferences under
	  * UserInfo.DATA hold a non-empty updatePackageName. The try catches a failing show.
	  */
	 public void checkVersion()
		{
			SharedPreferences shared = getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
			String updatePackage = shared.getString("updatePackageName", null);
	        
	        if(!StringUtils.isEmptyOrNull(updatePackage))
	        {
	        	try {
	        		updateAlert.show();
	        	}
	        	catch(Exception e)
	        	{
	        		e.printStackTrace();
	        	}
	        }
		}
		
		/**
		 * Built once in onCreate so checkVersion can show it later. The positive button reads
		 * webupdateserver from the "common" resource bundle, appends the stored package name,
		 * turns backslashes into forward slashes and passes the result to DownloadActivity as url.
		 * For example, srv/ and dir\a.apk give srv/dir/a.apk.
		 */
		private void initAlert()
		{
			alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("更新提示")
			.setMessage("发现新版本，建议立即更新使用。")
			.setPositiveButton("更新", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
			        SharedPreferences shared = getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
			        Intent updateIntent = new Intent(WfTaskListActivity.this,DownloadActivity.class);
					Bundle putBundle = new Bundle();
					
					String updateServer = ResourceBundle.getBundle("common").getString("webupdateserver");
					String updatePackage = shared.getString("updatePackageName", null);
					
					String downloadUrl=(updateServer+updatePackage).replace("\\", "/");
					putBundle.putString("url", downloadUrl);
					updateIntent.putExtras(putBundle);
					startActivity(updateIntent);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			updateAlert = alertBuilder.create();
		}
		
		/**
		 * Deletes the package file named app_name plus .apk in Global.downloadDir if it exists;
		 * the result of delete is not checked.
		 */
		private void cleanUpdateFile()
		{
			File updateFile = new File(Global.downloadDir, getResources().getString(R.string.app_name) + ".apk");
	        if(updateFile.exists())
	        {
	        	updateFile.delete();
	        }
		}
	 
}
