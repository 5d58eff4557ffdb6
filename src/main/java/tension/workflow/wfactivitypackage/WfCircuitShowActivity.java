/*
 * Shows a subflow form page in a WebView with one submit button. onCreate enables JavaScript,
 * calls WebSessionManage with the saved login and copies the saved cookies into the WebView. It
 * then loads the configured webupdateserver address joined with the formUrl extra. Last, it calls
 * updateUI, which builds the toolbar: a single submit button wired to ToolBarButtonListener with
 * baseId, wvFormUrl and the WebView.
 */
package tension.workflow.wfactivitypackage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ResourceBundle;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.AbstractTemplateActivity;
import tension.workflow.common.isnull.StringUtils;
import tension.workflow.common.toolbarbutton.ToolBarButtonListener;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.websessionmanage.WebSessionManage;

/**
 * 子流程流转
 */

public class WfCircuitShowActivity extends AbstractTemplateActivity
		implements Runnable {
	private String wvFormUrl, baseId;
	WebView webView;
	String flowformUlr = "";
	public Handler handler = new Handler();

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateUI();
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.wfshowcircuit);

		webView = (WebView) findViewById(R.id.circuitwebview);

		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptEnabled(true);
		// 登陆
		SharedPreferences settings = getSharedPreferences("data", Context.MODE_PRIVATE);
		String loginName = settings.getString(UserInfo.LOGINNAME, null);
		String password = settings.getString(UserInfo.LOGINPASSWORD, null);
		WebSessionManage.getWebSession(this, loginName, password);

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		String webDomain = settings.getString("Domain", null);
		String cookieString = settings.getString("Cookie", "");
		for (String cookie : cookieString.split("\n")) {
			cookieManager.setCookie(webDomain, cookie);
		}
		CookieSyncManager.getInstance().sync();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			wvFormUrl = extras.getString("formUrl");
			baseId = extras.getString("baseId");
		}

		String url = "";
		try {

			flowformUlr = getWebUrl("common", "webupdateserver");
			// If getWebUrl throws an IOException, url stays empty and loadUrl receives that.
			url = flowformUlr + StringUtils.isStartWithChar(wvFormUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}

		webView.loadUrl(url);
		// Each call to updateUI, including the one through run(), appends another button to the
		// layout.
		updateUI();
	}

	private void intitToolbarWithoutService() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.wfCircuitLayout);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		// One listener, built with baseId, wvFormUrl and this WebView, handles the button tagged
		// 1.
		ToolBarButtonListener buttonListener = new ToolBarButtonListener(this,
				baseId, null, null, null, wvFormUrl, webView, "1");

		Button bt1 = new Button(this);
		bt1.setTag("1");
		bt1.setOnClickListener(buttonListener);
		bt1.setText("提交");
		linearLayout.addView(bt1);

	}

	/**
	 * 从properties属性文件中获取相应的URL
	 * 
	 * @param propertiesName
	 *            properties属性文件名
	 * @param urlName
	 *            必须为properties属性文件里面的key
	 * @return 一个完整的URL
	 * @throws IOException
	 */
	public static String getWebUrl(String propertiesName, String urlName)
			throws IOException {
		// A missing bundle or key throws the unchecked MissingResourceException, not the declared
		// IOException.
		ResourceBundle map = ResourceBundle.getBundle(propertiesName); // 不用扩展名
		// 得到所需url内容
		return map.getString(urlName);
	}

	public void run() {
		updateUI();
	}

	private void updateUI() {
		intitToolbarWithoutService();
	}
}
