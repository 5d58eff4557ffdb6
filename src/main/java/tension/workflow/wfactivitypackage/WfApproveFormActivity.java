/*
 * Shows a workflow approval form in a WebView. onCreate builds the form URL from configured base
 * addresses, the form directory taken from wvFormUrl and the job's ids. showWebView then restores
 * the web session cookies, installs a JavaScript bridge and loads the page. Each load goes through
 * loadurl, which shows a spinner via handler message 0; page progress reaching 100 sends message 1
 * to hide it. Links on the form server stay in the WebView, and other links are handed to another
 * app.
 */
package tension.workflow.wfactivitypackage;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.ResourceBundle;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.AbstractTemplateActivity;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.websessionmanage.WebSessionManage;
import tension.workflow.common.webviewmanager.JSInvokeClass;
import tension.workflow.wftabpackage.WfTabActivity;

/**
 * 自定义表单页面
 */
@SuppressWarnings("unchecked")
public class WfApproveFormActivity extends AbstractTemplateActivity implements Runnable {
	private WebView webView;
	private String baseId, instanceId, jobId, toolbarType, round, reurl;
	private String url;
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfapproveform);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			baseId = extras.getString("baseId");
			instanceId = extras.getString("instanceId");
			jobId = extras.getString("jobId");
			toolbarType = extras.getString("toolbarType");
			round = extras.getString("round");
			reurl = extras.getString("wvFormUrl");
		}

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("数据加载中，请稍候。");

		webView = (WebView) findViewById(R.id.wfapprovewebView);

		String flowformUlr = "";
		try {
			// getUrlActivity throws if reurl is null or has no '!', and only IOException is caught
			// here; an IOException leaves the prefix empty.
			flowformUlr = getWebUrl("common", "webUrl") + getUrlActivity(reurl) + getWebUrl("common", "approvalformUrl");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Must run before showWebView, since the JavaScript bridge is given handler and loadurl
		// posts to it.
		initHandler();

		// A missing extra is concatenated as the text null, for example baseId=null.
		url = flowformUlr + "?baseId=" + baseId + "&instanceId=" + instanceId
				+ "&jobId=" + jobId + "&toolbarType=" + toolbarType
				+ "&round=" + round;

		showWebView();
	}

	/**
	 * 根据后台配置的表单路径，截取相应的表单目录名称
	 * 
	 * @param url
	 * @return
	 */
	public String getUrlActivity(String url) {
		// Example: reurl a/b/form!show gives formPath a/b/form, then ac is form, and the method
		// returns form!.
		String formPath = url.substring(0, url.indexOf("!"));
		String ac = formPath.substring(formPath.lastIndexOf("/") + 1);
		return ac + "!";
	}

	public void showWebView() {
		// 登陆
		SharedPreferences settings = getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		String loginName = settings.getString(UserInfo.LOGINNAME, null);
		String password = settings.getString(UserInfo.LOGINPASSWORD, null);
		// Called with the saved name and password before the cookies are read below.
		WebSessionManage.getWebSession(this, loginName, password);

		// 读取session，并设置到WebView
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		String webDomain = settings.getString("Domain", null);
		String cookieString = settings.getString("Cookie", "");
		// The stored Cookie value holds one cookie per line; each is set for the stored Domain,
		// and sync then pushes them to the WebView's cookie store.
		for (String cookie : cookieString.split("\n")) {
			cookieManager.setCookie(webDomain, cookie);
		}
		CookieSyncManager.getInstance().sync();

		WebSettings ws = webView.getSettings();
		ws.setSupportZoom(true);
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setBuiltInZoomControls(true);
		// Page scripts reach JSInvokeClass as AndroidClientJava; it is given the handler, jobId
		// and instanceId.
		webView.addJavascriptInterface(new JSInvokeClass(this, this,
				WfTabActivity.class, handler, jobId, instanceId),
				"AndroidClientJava");
		webView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
		// 表单服务器的链接在本WebView内打开，其他链接交给系统浏览器
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isFormServerUrl(url)) {
					loadurl(view, url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				// Returning true in both branches means the WebView never follows a link by
				// itself; a link that no app can open is logged and ignored.
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, progress);
			}
		});
		loadurl(webView, url);

	}

	private boolean isFormServerUrl(String target) {
		try {
			Uri base = Uri.parse(getWebUrl("common", "webUrl"));
			Uri uri = Uri.parse(target);
			return base.getScheme() != null && base.getHost() != null
					&& base.getScheme().equalsIgnoreCase(uri.getScheme())
					&& base.getHost().equalsIgnoreCase(uri.getHost())
					&& base.getPort() == uri.getPort();
		} catch (Exception e) {
			return false;
		}
	}

	public void loadurl(final WebView view, final String url) {
		new Thread() {
			public void run() {
				// Message 0 is queued before the posted load, so the spinner comes first; the load
				// runs on the thread that created the handler in onCreate.
				handler.sendEmptyMessage(0);
				// WebView只能在UI线程中调用
				handler.post(new Runnable() {
					public void run() {
						try {
							view.loadUrl(url);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}.start();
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
		// Finds the properties bundle by base name; a missing bundle or key throws the unchecked
		// MissingResourceException, not IOException.
		ResourceBundle map = ResourceBundle.getBundle(propertiesName); // 不用扩展名
		// 得到所需url内容
		return map.getString(urlName);
	}

	@Override
	public void run() {

	}

	private Handler handler;

	private Handler initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						// Dialog errors are logged rather than thrown, so a show or hide message
						// does not stop the handler.
						try {
							pd.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 1:
						try {
							pd.hide();
						} catch (Exception e) {
							e.printStackTrace();
						}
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a spinner that is still up when the activity goes away.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

}
