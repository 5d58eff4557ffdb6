/*
 * Lists the workflows of one catalog and opens the chosen one's form. onCreate shows a progress
 * dialog and starts a thread whose run() calls getData, an HTTP post answered by XML that wraps a
 * JSON array. The rows are then posted to mHandler, where updateUI binds each wfName and dismisses
 * the dialog. A click passes that row's formUrl and wfId to WfFormDetailActivity as a FAQI form
 * and clears the row's notice.
 */
package tension.workflow.wfactivitypackage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.AbstractTemplateListActivity;
import tension.workflow.common.activitymanager.CommonLoginOff;
import tension.workflow.common.gethttpresult.HttpResult;
import tension.workflow.common.isnull.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tension.workflow.common.toolbarbutton.EnterFormType;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.xml.DomXmlHelper;

/**
 * 子流程流转
 */
@SuppressWarnings("all")
public class WfCircuitListActivity extends AbstractTemplateListActivity
		implements Runnable {
	/**
	 * Static, so it is shared by every instance of the activity; run() posts the UI update to it.
	 */
	private static Handler mHandler = new Handler();
	private ProgressDialog progressDialog;
	private SimpleAdapter adapter;
	private List<Map<String, Object>> CircuitData;
	private String cataLogId;
	private CommonLoginOff loginoff;
	private String userId;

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

	public void run() {
		try {
			CircuitData = getData();
			// getData catches its own I/O and JSON errors and returns whatever it parsed, so this
			// post still happens when the list is empty.
			mHandler.post(mUpdateResults);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绑定页面数据
	 */
	private void updateUI() {
		adapter = new SimpleAdapter(this, getCircuitData(),
				R.layout.wfcircuitlistview,
				new String[] { "wfName" }, new int[] { R.id.circuititem });
		setListAdapter(adapter);
		getListView().setDivider(
				this.getResources().getDrawable(R.drawable.line_1));
		// Closes the dialog that onCreate showed, after the rows are bound.
		progressDialog.dismiss();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Drawable d = getResources().getDrawable(R.drawable.bkcolor);
		getWindow().setBackgroundDrawable(d);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			cataLogId = extras.getString("cataLogId");
			userId = extras.getString("userId");
		}
		// 启动线程来加载对象列表
		progressDialog = ProgressDialog.show(WfCircuitListActivity.this, null,
				"数据加载中，请稍候。", true);
		new Thread(this).start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, WfFormDetailActivity.class);
		Bundle bundle = new Bundle();
		// Row fields come from getData: formUrl becomes wvFormUrl and wfId becomes baseId for the
		// detail form.
		bundle.putString("wvFormUrl", (String) getCircuitData().get(position)
				.get("formUrl"));
		bundle.putString("baseId", (String) getCircuitData().get(position)
				.get("wfId"));
		bundle.putString("enterFormType", EnterFormType.FAQI);
		intent.putExtras(bundle);

		// Clears the notice whose id is the row's msgId value before opening the form.
		loginoff = new CommonLoginOff(this);
		loginoff.clearOneNotice(((String) getCircuitData().get(position).get(
				"msgId")));
		startActivity(intent);
	}

	/**
	 * 显示信息提醒窗口
	 */
	public void showInfo(String title, String message, String buttonString) {
		// The positive button's listener does nothing, so pressing it only closes the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(buttonString, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	public List<Map<String, Object>> getData() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		String strResult = null;
		try {
			// userId and cataLogId come from the intent, and a missing one appears as null in the
			// query. An IOException leaves strResult null, so an empty list is returned.
			strResult = HttpResult.posturl(UserInfo
					.getWebServiceUrl("common", "bpmchttpservice")
					+ "getWfListByCatalogId.do?userId=" + this.userId
					+ "&cataLogId=" + this.cataLogId);

		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Rows are built only when the XML parses to a result of 1; the body entry is then read as
		// a JSON array.
		if (!StringUtils.isEmptyOrNull(strResult)) {
			Map<String, Object> returnmap = DomXmlHelper.analyticalXml(
					strResult, DomXmlHelper.XMLSTR);
			String result = (String) returnmap.get("result");
			if ("1".equals(result)) {
				try {
					JSONArray array = new JSONArray((String) returnmap
							.get("body"));

					Map<String, Object> valueMap = null;
					// Each element must hold a wfList object. On a JSONException the loop stops
					// but rows already added stay: if the third of four elements lacks wfList, the
					// list holds the first two.
					for (int i = 0; i < array.length(); i++) {
						valueMap = new HashMap<String, Object>();
						JSONObject jsonObject = array.getJSONObject(i);
						JSONObject WfList = jsonObject.getJSONObject("wfList");
						valueMap.put("wfId", WfList.get("wfId"));
						valueMap.put("wfName", WfList.get("wfName"));
						valueMap.put("catalogId", WfList.get("catalogId"));
						valueMap.put("formUrl", WfList.get("formUrl"));
						data.add(valueMap);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return data;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog if the activity is destroyed while loading is still in progress.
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

	public List<Map<String, Object>> getCircuitData() {
		return CircuitData;
	}

	public void setCircuitData(List<Map<String, Object>> CircuitData) {
		this.CircuitData = CircuitData;
	}
	
}
