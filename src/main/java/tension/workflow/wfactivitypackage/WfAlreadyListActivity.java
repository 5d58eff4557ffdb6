/*
 * Loads past workflow items from WfAlreadyData, shows their titles in a pull-to-refresh list and
 * keeps a count badge on the second tab of WfTabActivity in step. onCreate shows a progress
 * dialog, registers with ActivityManager, builds updateHandler and starts a worker thread in run.
 * run hands results back through message 3 for the badge and a post of updateUI for the list. A
 * pull runs GetDataTask, which fetches in the background and rebuilds the adapter in
 * onPostExecute. wfAlreadyData and AlreadySize are shared by both loaders, the click handler and
 * the badge methods.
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
import tension.workflow.datamanage.WfAlreadyData;
import tension.workflow.list.PullToRefreshBase;
import tension.workflow.list.PullToRefreshListView;
import tension.workflow.wftabpackage.WfTabActivity;

public class WfAlreadyListActivity extends Activity implements Runnable,
		AdapterView.OnItemClickListener {

	/**
	 * Badge count. It is set from the data size by run and onPostExecute, lowered by message 4 and
	 * raised by message 5 through changeTabText.
	 */
	public int AlreadySize;
	public PullToRefreshListView AlreadyLv;
	public ListView actualListView;
	public Handler updateHandler;
	private ProgressDialog progressDialog;
	private WfTabActivity wfTab;
	private ActivityManager activityManager = null;
	private CommonLoginOff loginoff;
	private SimpleAdapter adapter;
	private WfAlreadyData wfAlready;
	private List<Map<String, Object>> wfAlreadyData;
	/**
	 * Built on first class load, so it is bound to that thread's looper. Activities are created on
	 * the main thread, so posts from run reach the UI thread.
	 */
	private static Handler mHandler = new Handler(); // 在类中定义Handler对象

	/**
	 * Posted from run, so updateUI touches views only on the UI thread.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateUI();
		}
	};

	/**
	 * Runs on a worker thread. updateHandler is created before the thread starts in onCreate. Any
	 * exception is printed and the progress dialog is still closed.
	 */
	public void run() {

		try {
			wfAlreadyData = wfAlready.getData();
			AlreadySize=wfAlreadyData.size();
			// Message 3 and the later post share the main looper and run in order. setTabText
			// therefore sees the raw size before updateUI adds any placeholder. With 0 rows the
			// badge is left alone.
			updateHandler.sendEmptyMessage(3);
			mHandler.post(mUpdateResults);

		} catch (Exception e) {
			e.printStackTrace();
			// On failure only the dialog is closed, and no adapter is set.
			mHandler.post(finishDialog);
		}
	}

	private Runnable finishDialog = new Runnable() {
		public void run() {
			progressDialog.dismiss();
		}
	};

	/**
	 * Created on the UI thread in onCreate, so handleMessage runs there. Message 3 redraws the
	 * badge from AlreadySize, 4 lowers the count and 5 raises it.
	 */
	private Handler initUpdateHandler() {
		updateHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 3: {
						setTabText();
						break;
					}
					case 4: {
						changeTabText("");
						break;
					}
					case 5: {
						changeTabText("add");
						break;
					}

					}
				}
			}
		};
		return updateHandler;
	}

	/**
	 * With 0 rows, a single placeholder row holding only wfTitle is shown. No click listener is
	 * attached then, because onItemClick would read a missing msgId.
	 */
	private void updateUI() {
		// 通知activity更新集合中的数据
		boolean hasRows = true;
		if (wfAlreadyData.size() < 1) {
			Map<String, Object> valueMap = new HashMap<String, Object>();
			valueMap.put("wfTitle", "您未有历史处理记录");
			wfAlreadyData.add(valueMap);
			hasRows = false;
		}
		// Only the wfTitle key is bound, to R.id.wfTitle, and other keys in each map are not
		// displayed.
		adapter = new SimpleAdapter(this, wfAlreadyData,
				R.layout.alreadylistview, new String[] { "wfTitle" },
				new int[] { R.id.wfTitle });
		// 取得data对象后,为ListView适配数据.
		actualListView = AlreadyLv.getRefreshableView();
		actualListView.setAdapter(adapter);
		if (hasRows) {
			actualListView.setOnItemClickListener(this);
		}
		// Closes the dialog opened in onCreate.
		progressDialog.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.already);
		wfAlready = new WfAlreadyData(this);
		progressDialog = ProgressDialog.show(this, null,
				"数据加载中，请稍候。", true);
		AlreadyLv = (PullToRefreshListView) findViewById(R.id.alreadyList);
		AlreadyLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			public void onRefresh() {
				new GetDataTask().execute();
			}
		});
		// 为返回顶部增加处理函数
		ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop2);
		AlreadyLv.setBackToTopView(mTopImageView);

		// setTabText and changeTabText look up WfTabActivity through this same shared manager, and
		// onBackPressed pops this activity from it.
		activityManager = ActivityManager.getScreenManager();
		if (this.getClass().equals(WfAlreadyListActivity.class)) {
			// 判断该activity是否已压入堆栈中
			if (!activityManager.existActivityAlive(this.getClass())) {

				activityManager.pushActivity(this);
			}
			// 压入堆栈中
			activityManager.pushActivity(this);

		} else {
			activityManager.pushActivity(this);
		}
		
		// The handler exists before the thread starts, since run() sends it message 3.
		initUpdateHandler();
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Passes msgId and position to the detail screen. It sends message 4 to lower the badge and
	 * clears the notice for that msgId before starting the screen.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, WfToreadFormDetailActivity.class);
		// 执行显示操作
		Bundle bundle = new Bundle();
		bundle.putString("msgId", (String) wfAlreadyData.get(position).get(
				"msgId"));
		bundle.putInt("msgPosition", position);
		intent.putExtras(bundle);
		updateHandler.sendEmptyMessage(4);
		loginoff = new CommonLoginOff(this);
		loginoff.clearOneNotice((String) wfAlreadyData.get(position).get(
				"msgId"));
		startActivity(intent); // 运行第2个Activity
	}

	public void showInfo(String title, String message, String buttonString) {
		AlertDialog.Builder info = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message)
				.setPositiveButton(buttonString, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}

				});
		info.show();
	}

	/**
	 * Pull-to-refresh loader. A failed fetch and a genuinely empty result both end up showing the
	 * placeholder row.
	 */
	private class GetDataTask extends
			AsyncTask<Void, Void, List<Map<String, Object>>> {

		@Override
		protected List<Map<String, Object>> doInBackground(Void... params) {
			// Only fetches; the shared field, which updateUI and onItemClick read, is replaced on
			// the UI thread in onPostExecute. A failed fetch gives an empty list.
			try {
				return wfAlready.getData();
			} catch (Exception e) {
				e.printStackTrace();
				return new ArrayList<Map<String, Object>>();
			}
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			wfAlreadyData = result;
			// Taken before any placeholder is added, so the count is 0 when there are no rows.
			AlreadySize = wfAlreadyData.size();
			boolean hasRows = true;
			if (wfAlreadyData.size() < 1) {
				// This placeholder fills every key a row normally has, unlike the one in updateUI.
				Map<String, Object> valueMap = new HashMap<String, Object>();
				valueMap.put("msgId", "");
				valueMap.put("wfTitle", "您未有历史处理记录");
				valueMap.put("wfStatus", "");
				valueMap.put("wfDate", "");
				valueMap.put("wfInfo", "");
				valueMap.put("notificationTagId", "");
				wfAlreadyData.add(valueMap);
				hasRows = false;
			}

			adapter = new SimpleAdapter(WfAlreadyListActivity.this,
					wfAlreadyData, R.layout.alreadylistview,
					new String[] { "wfTitle" }, new int[] { R.id.wfTitle });
			// 取得data对象后,为ListView适配数据.
			actualListView = AlreadyLv.getRefreshableView();
			actualListView.setAdapter(adapter);
			if (hasRows) {
				actualListView.setOnItemClickListener(WfAlreadyListActivity.this);
				setTabText();
			} else {
				// Removes the listener left by an earlier load, so tapping the placeholder cannot
				// open a detail screen with stale data.
				actualListView.setOnItemClickListener(null);
			}
			// Closes the pull header whatever the result.
			AlreadyLv.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * 生成Tab图标，并添加同步的内容数量
	 * 
	 */
	private void setTabText() {
		// Shows on the second tab (child 1) the bitmap that StringUtils.generatorContactCountIcon
		// returns for the tab image and AlreadySize. It does nothing when WfTabActivity is not
		// registered.
		activityManager = ActivityManager.getScreenManager();
		// Only redraws when there is data. The badge shows AlreadySize, which run() and a
		// refresh set.
		if (wfAlreadyData.size() != 0) {
			if (activityManager.existActivityAlive(WfTabActivity.class)) {
				wfTab = (WfTabActivity) activityManager
						.getActivityByClassName(WfTabActivity.class);
				TabHost wfTabhost = wfTab.getTabHost();
				ImageView imageView = (ImageView) wfTabhost.getTabWidget()
						.getChildAt(1).findViewById(android.R.id.icon);

				BitmapDrawable bd = (BitmapDrawable) getResources()
						.getDrawable(R.drawable.tabh_toread);
				imageView.setImageBitmap(StringUtils.generatorContactCountIcon(
						bd.getBitmap(), AlreadySize));
			}
		}
	}

	/**
	 * 恢复Tab图标，并生成图标添加同步的内容数量
	 * 
	 */
	private void changeTabText(String type) {
		// Worked counts: with AlreadySize 2, type "" lowers it to 1 and redraws. With AlreadySize
		// 1, 1-1 < 1, so the plain icon is restored and the count stays 1. With "add", 0 becomes
		// 1.
		activityManager = ActivityManager.getScreenManager();
		if (activityManager.existActivityAlive(WfTabActivity.class)) {
			wfTab = (WfTabActivity) activityManager
					.getActivityByClassName(WfTabActivity.class);
			TabHost wfTabhost = (TabHost) wfTab
					.findViewById(android.R.id.tabhost);
			ImageView imageView = (ImageView) wfTabhost.getTabWidget()
					.getChildAt(1).findViewById(android.R.id.icon);
			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
					R.drawable.tabh_toread);
			if (type.equals("add")) {
				AlreadySize++;
				imageView.setImageBitmap(StringUtils.generatorContactCountIcon(
						bd.getBitmap(), AlreadySize));
			} else {
				if (AlreadySize - 1 < 1)
					imageView.setImageResource(R.drawable.tabh_toread);
				else {
					AlreadySize--;
					imageView.setImageBitmap(StringUtils
							.generatorContactCountIcon(bd.getBitmap(),
									AlreadySize));
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监控/拦截/屏蔽返回键
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			dialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * After the default back handling, pops this activity from ActivityManager.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		activityManager = ActivityManager.getScreenManager();
		activityManager.popActivity(this);
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出?");
		builder.setTitle("提示");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loginoff = new CommonLoginOff(
								WfAlreadyListActivity.this);
						loginoff.exit();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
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

	/**
	 * Returns the live list, including the placeholder row when there are no records.
	 */
	public List<Map<String, Object>> getWfAlreadyData() {
		return wfAlreadyData;
	}

	public void setWfAlreadyData(List<Map<String, Object>> wfAlreadyData) {
		this.wfAlreadyData = wfAlreadyData;
	}

}
