/*
 * Shows the approval history of one workflow instance in a pull-to-refresh list. onCreate reads
 * instanceId from the intent and starts a worker thread. That thread's run() fetches rows through
 * WfApprovalData, then uses handler message codes to show the spinner, hide it and bind the list.
 * A pull gesture reloads the same rows through GetDataTask, which puts in a placeholder row when
 * nothing comes back. Tapping a row that carries attachment names opens DownloadActivity with
 * those names and their download URLs.
 */
package tension.workflow.wfactivitypackage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.isnull.StringUtils;
import tension.workflow.datamanage.WfApprovalData;
import tension.workflow.list.PullToRefreshBase;
import tension.workflow.list.PullToRefreshListView;

/**
 * 工作流审批记录
 */
@SuppressWarnings("all")
public class WfApprovalRecordListActivity extends Activity implements Runnable,
		AdapterView.OnItemClickListener {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.approval);
		wfApprovalData = new WfApprovalData(this);
		// The handler must exist before the worker thread starts, because run() sends through it
		// at once; pd is likewise created before the thread so message 0 has a dialog to show.
		initHandler();
		approvalList = (PullToRefreshListView) findViewById(R.id.approvalList);
		approvalList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("数据载入中，请稍候。");
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras, instanceId keeps its empty-string default and that is what getData
			// receives.
			instanceId = extras.getString("instanceId");
		}
		getdataThread = new Thread(this);
		getdataThread.start();
	}

	public ListView actualListView;
	private SimpleAdapter adapter;
	private List<Map<String, Object>> wfTakenData;
	private ProgressDialog pd;
	private String instanceId = "";
	private WfApprovalData wfApprovalData;
	private Thread getdataThread;
	public PullToRefreshListView approvalList;

	private Handler handler;

	private Handler initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Codes: 0 shows the spinner, 2 hides it, 3 binds wfTakenData to the list; any
				// other code is ignored.
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						pd.show();
						break;
					case 2:
						pd.hide();
						break;
					case 3:
						updateUI();
						break;
					default:
						break;
					}
				}
				super.handleMessage(msg);
			}
		};

		return handler;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		// The three messages are queued in this order, and wfTakenData is assigned before messages
		// 2 and 3 are sent, so updateUI sees the fetched rows after the spinner is hidden.
		handler.sendEmptyMessage(0);
		wfTakenData = wfApprovalData.getData(instanceId);
		handler.sendEmptyMessage(2);
		handler.sendEmptyMessage(3);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		finish();
	}

	private void updateUI() {

		// Keys and views pair by position, so enterDate fills the view wfapprecorddate and the
		// wfapprecorddate key fills wfapprecorddate2; a key absent from a row shows as empty text.
		adapter = new SimpleAdapter(this, wfTakenData,
				R.layout.wfapprovalrecords, new String[] {
						"wfapprecordlevel", "wfapprecordname", "enterDate",
						"wfapprecorddate", "wfapprecordopinion",
						"originalFileName" }, new int[] {
						R.id.wfapprecordlevel, R.id.wfapprecordname,
						R.id.wfapprecorddate, R.id.wfapprecorddate2,
						R.id.wfapprecordopinion, R.id.wforiginalFileName });
		actualListView = approvalList.getRefreshableView();
		actualListView.setAdapter(adapter);
		actualListView.setDivider(this.getResources().getDrawable(
				R.drawable.line_1));
		actualListView.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A record with no attachment names, empty or missing, opens nothing.
		if (!StringUtils.isEmptyOrNull(wfTakenData.get(position).get("originalFileNames"))) {
			// Both extras are read from the tapped row's map by position, so wfTakenData must
			// still be the list the current adapter shows.
			Intent intent = new Intent(this, DownloadActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("originalFileNames", (String) wfTakenData.get(
					position).get("originalFileNames"));
			bundle.putString("downLoadUrls", (String) wfTakenData
					.get(position).get("downLoadUrls"));
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Reloads on pull-to-refresh; it fetches on the background thread, and replaces and binds
	 * wfTakenData in onPostExecute. A failed fetch gives an empty list.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {
		@Override
		protected List<Map<String, Object>> doInBackground(Void... params) {
			try {
				// Runs off the UI thread; any exception from getData is logged and turned into an
				// empty list, so onPostExecute still runs and ends the refresh.
				return wfApprovalData.getData(instanceId);
			} catch (Exception e) {
				e.printStackTrace();
				return new ArrayList<Map<String, Object>>();
			}
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			wfTakenData = result;
			Map<String, Object> valueMap;
			boolean hasRecords = true;
			// An empty result gets one placeholder row, and hasRecords becomes false so that tapping
			// the placeholder opens nothing.
			if (wfTakenData.size() < 1) {
				valueMap = new HashMap<String, Object>();
				valueMap.put("msgId", "");
				valueMap.put("wfTitle", "");
				valueMap.put("wfStatus", "");
				// The notice goes under wfapprecorddate, which the adapter maps to the view
				// wfapprecorddate2, so it appears there; none of the other keys here is in the
				// adapter's key list.
				valueMap.put("wfapprecorddate", "您未有需要查看的记录");
				valueMap.put("wfInfo", "");
				valueMap.put("notificationTagId", "");
				wfTakenData.add(valueMap);
				hasRecords = false;
			}
			adapter = new SimpleAdapter(WfApprovalRecordListActivity.this,
					wfTakenData, R.layout.wfapprovalrecords, new String[] {
							"wfapprecordlevel", "wfapprecordname",
							"enterDate", "wfapprecorddate",
							"wfapprecordopinion", "originalFileName" },
					new int[] { R.id.wfapprecordlevel, R.id.wfapprecordname,
							R.id.wfapprecorddate, R.id.wfapprecorddate2,
							R.id.wfapprecordopinion, R.id.wforiginalFileName });
			actualListView = approvalList.getRefreshableView();
			actualListView.setAdapter(adapter);
			if (hasRecords) {
				actualListView
						.setOnItemClickListener(WfApprovalRecordListActivity.this);
			} else {
				actualListView.setOnItemClickListener(null);
			}
			// Ends the refresh state that onRefresh began, once the new adapter is set.
			approvalList.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
