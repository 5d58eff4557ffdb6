/*
 * Lists the workflow catalogs returned for the logged-in user in a grid and opens the chosen one.
 * onCreate shows a spinner, calls getData directly, binds each entry's "name" to a cell and
 * dismisses the spinner. A tap starts WfCircuitListActivity with that catalog's id and the login
 * id. A back press asks for confirmation before exiting through CommonLoginOff.
 */
package tension.workflow.wfactivitypackage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.AbstractTemplateGridActivity;
import tension.workflow.common.activitymanager.CommonLoginOff;
import tension.workflow.common.gethttpresult.HttpResult;
import tension.workflow.common.isnull.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.xml.DomXmlHelper;

public class WfInitiatedActivity extends AbstractTemplateGridActivity implements Runnable,
		android.widget.AdapterView.OnItemClickListener, android.widget.AdapterView.OnItemSelectedListener {
	/**
	 * Kept as a field because onItemClick indexes it by grid position, which matches list order
	 * since the adapter wraps this same list.
	 */
	private List<Map<String, Object>> lst;
	public GridView gridinitated;
	private ProgressDialog progressDialog;
	private CommonLoginOff loginoff;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfinitiated);
		try {
			progressDialog = ProgressDialog.show(this, null, "数据加载中，请稍候。", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		gridinitated = (GridView) findViewById(R.id.gridinitied);
		lst = getData();

		SimpleAdapter adpter = new SimpleAdapter(this, lst, R.layout.wfinitiated_item, new String[] { "name" },
				new int[] { R.id.initiated_itemText });

		gridinitated.setAdapter(adpter);

		gridinitated.setOnItemClickListener(this);
		// The spinner is dismissed at the end of onCreate, after getData has returned and the
		// adapter is set.
		progressDialog.dismiss();
	}

	@Override
	public void run() {

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, android.view.View view, int position, long paramLong) {
		Intent intent = new Intent(this, WfCircuitListActivity.class);// 新建一个Intent对象
		SharedPreferences shared = getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		String loginId = shared.getString(UserInfo.LOGINID, null);
		Bundle bundle = new Bundle();
		// 名值对
		bundle.putString("cataLogId", (String) lst.get(position).get("id"));
		bundle.putString("userId", loginId);
		intent.putExtras(bundle);// 将Bundle对象添加到Intent
		startActivity(intent);
	}

	public List<Map<String, Object>> getData() {

		List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();

		SharedPreferences shared = getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		String loginId = shared.getString(UserInfo.LOGINID, null);

		// 将用户ID
		LinkedHashMap<String, Object> userIdMap = new LinkedHashMap<String, Object>();
		userIdMap.put("loginId", loginId);

		// strResult stays null on an IOException, and null or empty input skips parsing. In both cases an
		// empty list is returned.
		String strResult = null;
		try {
			strResult = HttpResult.posturl(UserInfo.getWebServiceUrl("common", "bpmchttpservice") + "getWfCatalogByUserId.do?userId=" + loginId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!StringUtils.isEmptyOrNull(strResult)) {
			// The reply is XML carrying "result" and "body". The body is parsed as JSON only when
			// result is "1", and the null-safe "1".equals also covers a missing result.
			Map<String, Object> returnMap = DomXmlHelper.analyticalXml(strResult, DomXmlHelper.XMLSTR);
			String result = (String) returnMap.get("result");
			if ("1".equals(result)) {
				try {
					JSONArray ary = new JSONArray((String) returnMap.get("body"));
					// Each array item must hold a "cataLog" object. For example,
					// [{"cataLog":{"id":"c1","name":"Leave"}}] yields one map {id=c1, name=Leave}.
					// A JSONException partway through keeps the entries already added.
					for (int i = 0; i < ary.length(); i++) {
						Map<String, Object> tempMap = new HashMap<String, Object>();
						JSONObject catalog = ary.getJSONObject(i).getJSONObject("cataLog");
						tempMap.put("id", catalog.get("id"));
						tempMap.put("name", catalog.get("name"));
						lst.add(tempMap);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return lst;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, android.view.View arg1, int arg2, long arg3) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down counts, so holding back does not stack dialogs. Returning true
		// stops the default back handling from finishing the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {// 监听返回键
			dialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 对话框
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出?");
		builder.setTitle("提示");
		// Confirming exits through CommonLoginOff with this activity as its context.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loginoff = new CommonLoginOff(WfInitiatedActivity.this);
				loginoff.exit();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only closes the dialog and leaves the grid as it was.
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
