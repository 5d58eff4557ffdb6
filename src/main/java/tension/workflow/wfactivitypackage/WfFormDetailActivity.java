/*
 * Shows one workflow form with its action toolbar. onCreate reads the instance, job, round, base
 * id, form path and entry type from the intent extras and the login id from shared preferences,
 * then calls WfFormDetailData with toolbarList; initToolbar later reads that list. updateUI builds
 * the toolbar buttons and loads the form URL into the WebView through WebViewManager, which also
 * receives the progress dialog and ids. run() posts the same update to the static handler, and
 * updateHandler, created after the first load, makes the toolbar layout visible on message 1.
 */
package tension.workflow.wfactivitypackage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.AbstractTemplateActivity;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.isnull.StringUtils;
import org.json.JSONObject;
import tension.workflow.common.toolbarbutton.EnterFormType;
import tension.workflow.common.toolbarbutton.ToolBarButtonListener;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.webviewmanager.JSInvokeClass;
import tension.workflow.common.webviewmanager.WebViewManager;
import tension.workflow.datamanage.WfFormDetailData;
import tension.workflow.wftabpackage.WfTabActivity;

public class WfFormDetailActivity extends AbstractTemplateActivity implements Runnable {

	/**
	 * Static, so it is shared by every instance; run() posts updateUI through it, so the view work
	 * happens on that handler's thread and not on the caller's.
	 */
	private static Handler mHandler = new Handler();// 更新ui
	/**
	 * Each row is read by its "type" and "name" keys; only types "1", "3", "t10" and "t11" become
	 * buttons, with the type as tag and the name as label.
	 */
	List<Map<String, Object>> toolbarList = new ArrayList<Map<String, Object>>();
	private WebView webView;
	// 获得工作流向详细数据表单数据
	public WfFormDetailData wfFormDetailData;
	private JSInvokeClass jsc;
	private String wvFormUrl;
	private String baseId;
	private String instanceId;
	private String jobId;// 待办Id号
	private String userId;
	private JSONObject startActivityInfo;
	private String round;
	public Handler updateHandler;// 用于更新界面
	private ProgressDialog progressDialog;// 进度条
	private String enterFormType;

	/**
	 * 触发更新toolbar功能消息
	 * 
	 * @return
	 */
	private Handler initUpdateHandler() {
		updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Thread currentThread = Thread.currentThread();
				if (!currentThread.isInterrupted()) {
					switch (msg.what) {
					case 1:
						// 先得到Activity管理实例，由此获得WfFormDetailActivity
						ActivityManager activityManager = ActivityManager.getScreenManager();
						// The toolbar is found on the instance that the screen manager returns for
						// this class, not through the enclosing instance.
						WfFormDetailActivity wfFormDetailActivity = (WfFormDetailActivity) activityManager
								.getActivityByClassName(WfFormDetailActivity.class);
						LinearLayout toolbarLayout = (LinearLayout) wfFormDetailActivity.findViewById(R.id.wftoolbarlinearLayout);
						toolbarLayout.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}
				}
			}
		};
		return updateHandler;
	}

	@Override
	public void run() {
		// 使用Handler并未启动新线程，是在主线程中执行的
		try {
			mHandler.post(mUpdateResults);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateUI();
		}
	};

	/**
	 * 表单更新
	 */
	private void updateUI() {
		webView = (WebView) findViewById(R.id.wfformdetailwebView);
		// webView is assigned first because initToolbar passes it to the shared
		// ToolBarButtonListener.
		initToolbar();

		// 加载网页
		try {
			// ResourceBundle reports an unknown bundle or key with the unchecked
			// MissingResourceException, which the IOException catch below does not handle.
			String flowformUlr = getWebUrl("common", "webupdateserver");
			String urlTemp = "";
			// enterFormType must be non-null here. With FAQI the query starts at "?baseId=...".
			// Otherwise "&isClient=1" is appended, so the form path must already carry a query: a
			// path "form.jsp?id=7" becomes ".../form.jsp?id=7&isClient=1".
			if (enterFormType.equals(EnterFormType.FAQI)) {
				urlTemp = flowformUlr + StringUtils.isStartWithChar(wvFormUrl) + "?baseId=" + baseId + "&isClient=1";
			} else {
				urlTemp = flowformUlr + StringUtils.isStartWithChar(wvFormUrl) + "&isClient=1";
			}

			WebViewManager webViewManager = new WebViewManager(webView, this, this, urlTemp, WfTabActivity.class,
					progressDialog, jobId, instanceId);
			webViewManager.showWebView();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化Toolbar按钮文字
	 */
	private void initToolbar() {
		LinearLayout toolbarLayout = (LinearLayout) this.findViewById(R.id.wftoolbarlinearLayout);
		toolbarLayout.setOrientation(LinearLayout.HORIZONTAL);

		ToolBarButtonListener toolbarListener = new ToolBarButtonListener(this, baseId, instanceId, jobId, round,
				wvFormUrl, webView, enterFormType);

		if (toolbarList != null) {
			for (int i = 0; i < toolbarList.size(); i++) {
				// Types outside these four get no button, so the list may hold entries that never
				// show.
				if (toolbarList.get(i).get("type").equals("1") || toolbarList.get(i).get("type").equals("3")
						|| toolbarList.get(i).get("type").equals("t10") || toolbarList.get(i).get("type").equals("t11")) {
					Button bt1 = new Button(this);
					bt1.setTag(toolbarList.get(i).get("type"));
					bt1.setOnClickListener(toolbarListener);
					bt1.setText((String) toolbarList.get(i).get("name"));
					toolbarLayout.addView(bt1);
				}
			}
		}
	}

	/**
	 * 初始化工具栏不带服务去
	 */
	private void intitToolbarWithoutService() {
		LinearLayout toolbarLayout = (LinearLayout) this.findViewById(R.id.wftoolbarlinearLayout);
		toolbarLayout.setOrientation(LinearLayout.HORIZONTAL);
		ToolBarButtonListener toolbarListener = new ToolBarButtonListener(this, baseId, instanceId, jobId, round,
				wvFormUrl, webView, enterFormType);

		// Uses the same tags, "1" and "3", that initToolbar copies from list rows, with fixed
		// labels instead of service-supplied names.
		Button bt1 = new Button(this);
		bt1.setTag("1");
		bt1.setOnClickListener(toolbarListener);
		bt1.setText("提交");
		toolbarLayout.addView(bt1);

		Button bt3 = new Button(this);
		bt3.setTag("3");
		bt3.setOnClickListener(toolbarListener);
		bt3.setText("转交");
		toolbarLayout.addView(bt3);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wfFormDetailData = new WfFormDetailData(this);
		setContentView(R.layout.wfformdetail);
		Bundle bundle = this.getIntent().getExtras();
		// Without extras every id stays null, and the null enterFormType makes the equals call in
		// updateUI throw a NullPointerException.
		if (bundle != null) {
			instanceId = bundle.getString("instanceId");
			jobId = bundle.getString("wfJobId");
			round = bundle.getString("round");
			baseId = bundle.getString("baseId");
			wvFormUrl = bundle.getString("wvFormUrl");
			enterFormType = bundle.getString("enterFormType");
		}
		SharedPreferences shared = getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		userId = shared.getString("loginId", null);
		// This must come before updateUI, because initToolbar reads the toolbarList passed in
		// here.
		startActivityInfo = wfFormDetailData.getStartActivityInfoByInstanceId(instanceId, jobId, userId, jobId, baseId, toolbarList);

		// The dialog is only built here. It must exist before updateUI, which hands it to
		// WebViewManager.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("数据加载中，请稍候。");
		updateUI();
		// updateHandler stays null until this point, after the first form load has begun.
		initUpdateHandler();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing is dismissed, so it does not outlive its destroyed activity
		// window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 根据Web项目根据显示地址Web地址配置
	 * 
	 * @param propertiesName
	 * @return
	 * @throws IOException
	 */
	public static String getWebUrl(String propertiesName, String urlName) throws IOException {
		ResourceBundle bundle = ResourceBundle.getBundle(propertiesName);
		return bundle.getString(urlName);
	}

	public WfFormDetailActivity() {
		super();
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	private Runnable finishDialog = new Runnable() {
		public void run() {
			// Checks for null and then for showing, so the dismiss happens only on a visible
			// dialog.
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	};

}
