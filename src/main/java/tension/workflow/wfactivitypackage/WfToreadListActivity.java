/*
 * Shows the user's to-read items in a pull-to-refresh list and keeps a count badge on the second
 * tab of the live WfTabActivity in step with that list. onCreate shows a progress dialog and
 * starts a thread that loads the rows through WfToreadData. The thread then sends message 3 to
 * updateHandler, which redraws the badge, and posts updateUI through mHandler, which binds the
 * rows and dismisses the dialog. A pull on the list runs GetDataTask, which reloads and rebinds in
 * the same way. wfToreadData and toreadSize are shared by the loader, the click handler and the
 * badge code, so opening an item lowers the badge by one through message 4.
 */
package tension.workflow.wfactivitypackage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.activitymanager.CommonLoginOff;
import tension.workflow.common.isnull.StringUtils;
import tension.workflow.datamanage.WfToreadData;
import tension.workflow.list.PullToRefreshBase;
import tension.workflow.list.PullToRefreshListView;
import tension.workflow.wftabpackage.WfTabActivity;

/**
 * Serves both as the first loader (started as a Runnable on its own thread) and as the list's item
 * click listener.
 */
public class WfToreadListActivity extends Activity implements Runnable,AdapterView.OnItemClickListener {

	public PullToRefreshListView toreadLv;
	public ListView actualListView;
	
	private SimpleAdapter adapter;
	/**
	 * The adapter reads wfTitle, wfStatus, wfDate, wfFrom and wfInfo from each map, and
	 * onItemClick reads msgId; each load replaces the whole list.
	 */
	private List<Map<String, Object>> wfToreadData;		
	private WfToreadData wfToread;							
	
	private CommonLoginOff loginoff;
	private ActivityManager activityManager = null;
	private WfTabActivity wfTab;
	
	public Handler updateHandler;
	/**
	 * Badge count, taken from the row count before any placeholder row is added and then moved by
	 * one by changeTabText.
	 */
	public int toreadSize;
	/**
	 * Carries mUpdateResults or finishDialog from the loader thread; being static, it is shared by
	 * every instance of this activity.
	 */
	private static Handler	mHandler		= new Handler();
	
	private ProgressDialog progressDialog;
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateUI();
		}
	};
	private Runnable finishDialog = new Runnable() {
		public void run() {
			progressDialog.dismiss();
		}
	};
	
	/**
	 * On success the badge message is sent before updateUI is posted. On any exception neither
	 * happens and only the dialog is dismissed, so the list stays unbound until a pull-to-refresh.
	 */
	public void run() {
		try {
			wfToreadData = wfToread.getData();
			toreadSize = wfToreadData.size();
			// updateHandler is created in onCreate before this thread starts.
			updateHandler.sendEmptyMessage(3);
			mHandler.post(mUpdateResults);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.post(finishDialog);
		}
	}
	
	/**
	 * Maps message codes to badge changes: 3 redraws from toreadSize, 4 lowers it by one, 5 raises
	 * it by one, and any other code is ignored.
	 */
	private Handler initUpdateHandler(){

		updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 3:
						setTabText();
						break;
					case 4:
						changeTabText("");
						break;
					case 5:
						changeTabText("add");
						break;
					default:
						break;
					}
				}
			}
		};
		return updateHandler;
	}
	/**
	 * Runs through mHandler after the first load and ends that load by dismissing the progress
	 * dialog.
	 */
	private void updateUI() {

		// hasRows is true when there are real rows. When the list is empty, one placeholder row
		// carrying a message in wfDate is added, and the click listener is left off so that row
		// cannot open a detail.
		boolean hasRows = true;
		if (wfToreadData.size() < 1) {
			Map<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put("msgId", "");
			valueMap.put("wfTitle", "");
			valueMap.put("wfStatus", "");
			valueMap.put("wfDate", "您未有需要查看的待阅");
			valueMap.put("wfInfo", "");
			valueMap.put("notificationTagId", "");
			wfToreadData.add(valueMap);
			hasRows = false;
		}
		// The key array and the id array are paired by index, so they must keep the same length
		// and order.
		adapter = new SimpleAdapter(this,
				wfToreadData,
				R.layout.wftoreadlistview,
				new String[] { "wfTitle", "wfStatus", "wfDate", "wfFrom","wfInfo"},
				new int[] { R.id.wfTitle, R.id.wfStatus, R.id.wfDate,R.id.wfFrom,R.id.wfInfo });
		
		// Set the adapter
		actualListView = toreadLv.getRefreshableView();
		actualListView.setAdapter(adapter);
		
		// Set the ListView listener
		if (hasRows) {
			actualListView.setOnItemClickListener(this);
		}
		// Close progressDialog
		progressDialog.dismiss();
	}
	/**
	 * The dialog is shown and toreadLv is looked up before the loader starts, because updateUI
	 * uses both when the load finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wftoread);
		
		wfToread = new WfToreadData(WfToreadListActivity.this);
		
		progressDialog = ProgressDialog.show(WfToreadListActivity.this, null, "数据加载中，请稍候。", true);
		toreadLv=(PullToRefreshListView)findViewById(R.id.toreadList);
		// A pull reloads through GetDataTask, not through run().
		toreadLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){

			@Override
			public void onRefresh() {
				// Do work to refresh the list here.
				new GetDataTask().execute();
			
			}});
		
		ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop2);
		toreadLv.setBackToTopView(mTopImageView);
		
		// Registers this activity on the shared screen manager stack, which onBackPressed pops.
		activityManager = ActivityManager.getScreenManager();
		if(this.getClass().equals(WfToreadListActivity.class)){
			if(!activityManager.existActivityAlive(this.getClass())){
				activityManager.pushActivity(this);
			}
			activityManager.pushActivity(this);
		}else{
			activityManager.pushActivity(this);
		}
		
		
		
		// updateHandler exists before the thread starts. See run().
		initUpdateHandler();
		new Thread(this).start();
	}
	/**
	 * Sends the clicked row's msgId and position to WfToreadFormDetailActivity, lowers the badge
	 * and clears that item's notice through CommonLoginOff before starting the detail screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		
		Intent intent = new Intent(WfToreadListActivity.this,WfToreadFormDetailActivity.class);
		Bundle bundle = new Bundle();
		// position is the row position. It indexes wfToreadData directly, which only works while the
		// adapter was built on that same list.
		bundle.putString("msgId", (String) wfToreadData.get(position).get("msgId"));
		bundle.putInt("msgPosition", position);
		intent.putExtras(bundle);

		// Handled later on the UI thread, so the badge changes after this method returns.
		updateHandler.sendEmptyMessage(4);
		
		loginoff = new CommonLoginOff(WfToreadListActivity.this);
		loginoff.clearOneNotice((String) wfToreadData.get(position).get("msgId"));
		
		startActivity(intent);
		
		
	}
	
	/**
	 * Shows an alert whose single button has an empty listener, so pressing it only closes the
	 * dialog.
	 */
	public void showInfo(String title,String message, String buttonString) {
		new AlertDialog.Builder(WfToreadListActivity.this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(buttonString,
	    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	/**
	 * Draws toreadSize onto the to-read icon through StringUtils.generatorContactCountIcon and
	 * sets it on the tab screen's second tab. Nothing changes when wfToreadData is empty or no
	 * WfTabActivity is alive.
	 */
	private void setTabText(){
		
		activityManager = ActivityManager.getScreenManager();
		
		if(wfToreadData.size() != 0){
			if(activityManager.existActivityAlive(WfTabActivity.class)){
				wfTab = (WfTabActivity)activityManager.getActivityByClassName(WfTabActivity.class);
				TabHost wfTabhost = wfTab.getTabHost();
				
				// Child 1 of the tab widget is the second tab; android.R.id.icon is the icon view
				// inside its indicator.
				ImageView imageView = (ImageView) wfTabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon);
				
				BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.tabh_toread);
				imageView.setImageBitmap(StringUtils.generatorContactCountIcon(bd.getBitmap(), toreadSize));
			}
		}
	}
	/**
	 * "add" raises toreadSize and redraws the count; any other type lowers it unless the result
	 * would fall below 1. Example: 3 becomes 2 with the count drawn, while 1 shows the plain icon
	 * and stays 1. With no live WfTabActivity, toreadSize is not changed either.
	 */
	private void changeTabText(String type){
		activityManager = ActivityManager.getScreenManager();
		if(activityManager.existActivityAlive(WfTabActivity.class)){
			wfTab = (WfTabActivity)activityManager.getActivityByClassName(WfTabActivity.class);
			TabHost wfTabhost = (TabHost) wfTab.findViewById(android.R.id.tabhost);
			ImageView imageView = (ImageView) wfTabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon);
			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.tabh_toread);
			if(type.equals("add")){
				toreadSize++;
				imageView.setImageBitmap(StringUtils.generatorContactCountIcon(bd.getBitmap(), toreadSize));
			}else{
				if((toreadSize-1)<1){
					
					imageView.setImageResource(R.drawable.tabh_toread);
				}else{
					toreadSize--;
					imageView.setImageBitmap(StringUtils.generatorContactCountIcon(bd.getBitmap(), toreadSize));
				}
			}
			
		}
	}
	
	/**
	 * Only the first Back press, not auto-repeats, is consumed and turned into the exit prompt;
	 * every other key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
			dialog();
			handled = true;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	/**
	 * Finishes through the default handling, then removes this activity from the screen manager
	 * stack.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		activityManager = ActivityManager.getScreenManager();
		activityManager.popActivity(this);
		
	}
	/**
	 * Confirm calls CommonLoginOff.exit(); Cancel only closes the prompt.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出?");
		builder.setTitle("提示");
		builder.setPositiveButton("确定",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					loginoff = new CommonLoginOff(WfToreadListActivity.this);
					loginoff.exit();
				}
			}
		);
		builder.setNegativeButton("取消",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}
		);
		builder.create().show();
	}
	/**
	 * Dismisses a progress dialog that is still showing, for example when the activity closes
	 * during the first load, so it does not outlive the window.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}
	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
	public SimpleAdapter getAdapter() {
		return adapter;
	}
	public void setAdapter(SimpleAdapter adapter) {
		this.adapter = adapter;
	}
	public List<Map<String, Object>> getWfToreadData() {
		return wfToreadData;
	}
	/**
	 * Replacing the list does not rebuild the adapter, which keeps the list it was built on.
	 */
	public void setWfToreadData(List<Map<String, Object>> wfToreadData) {
		this.wfToreadData = wfToreadData;
	}
	
	/**
	 * Pull-to-refresh reload: it fetches off the UI thread, then replaces the rows and the
	 * adapter, updates the badge and ends the refresh animation on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {

		@Override
		protected  List<Map<String, Object>> doInBackground(Void... params) {
			// Only fetches; the field that the adapter and onItemClick use is replaced on the UI
			// thread in onPostExecute. A failed fetch gives an empty list.
			try {
				return wfToread.getData();
			} catch (Exception e) {
				e.printStackTrace();
				return new ArrayList<Map<String, Object>>();
			}
		}
		
		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			wfToreadData = result;
			// Taken before the placeholder is added, so an empty reload gives 0.
			toreadSize = wfToreadData.size();
			
			boolean hasRows = true;
			if (wfToreadData.size() < 1) {
				Map<String, Object> valueMap = new HashMap<String, Object>();
				valueMap.put("msgId", "");
				valueMap.put("wfTitle", "");
				valueMap.put("wfStatus", "");
				valueMap.put("wfDate", "您未有需要查看的待阅");
				valueMap.put("wfInfo", "");
				valueMap.put("notificationTagId", "");
				wfToreadData.add(valueMap);
				hasRows = false;
			
			}
			adapter = new SimpleAdapter(WfToreadListActivity.this,
					wfToreadData,
					R.layout.wftoreadlistview,
					new String[] { "wfTitle", "wfStatus", "wfDate", "wfFrom","wfInfo"},
					new int[] { R.id.wfTitle, R.id.wfStatus, R.id.wfDate,R.id.wfFrom,R.id.wfInfo });
			 // Set the adapter
		    actualListView = toreadLv.getRefreshableView();
		    actualListView.setAdapter(adapter);
		    
		    // Set the ListView listener
		    if (hasRows) {
		    	actualListView.setOnItemClickListener(WfToreadListActivity.this);
		    	// Unlike updateUI, the badge is set here only when there are rows.
		    	setTabText();
			} else {
				// Clears any listener left by an earlier load so the placeholder row cannot open a
				// detail.
				actualListView.setOnItemClickListener(null);
			}
		    // Call onRefreshComplete when the list has been refreshed.
		    toreadLv.onRefreshComplete();
		    
			super.onPostExecute(result);
		}
	}


}
