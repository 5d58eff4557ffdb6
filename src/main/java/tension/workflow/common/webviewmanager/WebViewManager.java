/*
 * Prepares a WebView for the workflow pages: showWebView logs in again, copies the stored session
 * cookies into the WebView cookie manager, enables JavaScript, registers JSInvokeClass and
 * WebTimeClass as script interfaces and loads the start url. Loads go through loadurl, which shows
 * the progress dialog with message 0 and posts the load to the handler's thread; the chrome client
 * sends message 1 at 100% to hide it. Both handlers bind to the looper of the constructing thread,
 * so this object must be built on a thread that has one.
 */
package tension.workflow.common.webviewmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.websessionmanage.WebSessionManage;

/**
 * 作用于WebView控件的管理
 */
public class WebViewManager {
	private WebView wv;
	private String url;
	private Handler handler;
	private Activity activity;
	private Context context;
	private Class callbackClass;
	private ProgressDialog pd;
	private Handler jsHandler = new Handler();
	private String wfJobId;
	private String wfInstanceId;

	public WebViewManager(WebView webView, Activity activity, Context context, String url, Class callbackClass,
			ProgressDialog pd, String wfJobId, String wfInstanceId) {
		this.wv = webView;
		this.activity = activity;
		this.context = context;
		this.url = url;
		this.callbackClass = callbackClass;
		this.pd = pd;
		this.wfJobId = wfJobId;
		this.wfInstanceId = wfInstanceId;
		initHandler();
	}

	private Handler initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only codes 0 and 1 are acted on; other codes, such as those WebTimeClass
				// forwards, fall through, and exceptions from showing or hiding the dialog are
				// printed and ignored.
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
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
					}
				}
				super.handleMessage(msg);
			}
		};
		return handler;
	}

	/**
	 * 在新的webview窗口显示页面
	 */
	public void showWebView() {
		// The login uses the stored LOGINNAME and LOGINPASSWORD and finishes before the cookies
		// are read below, so the freshly saved cookies are the ones applied.
		SharedPreferences shared = context.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		// 重新登录以获取新的会话Cookie
		WebSessionManage.getWebSession(context, shared.getString(UserInfo.LOGINNAME, null),
				shared.getString(UserInfo.LOGINPASSWORD, null));
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		String webDomain = shared.getString(UserInfo.DOMAIN, null);
		String cookieString = shared.getString(UserInfo.COOKIE, "");
		// Each stored line becomes its own cookie for the single stored domain; with nothing
		// stored, the split yields one empty string.
		for (String cookie : cookieString.split("\n")) {
			cookieManager.setCookie(webDomain, cookie);// 设置新Cookie，覆盖旧的Cookie
		}
		CookieSyncManager.getInstance().sync();
		WebSettings settings = wv.getSettings();
		settings.setSupportZoom(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);// 允许打开新窗口。
		settings.setBuiltInZoomControls(false);
		wv.addJavascriptInterface(new JSInvokeClass(activity, context, callbackClass, jsHandler, wfJobId, wfInstanceId),
				"AndroidClientJava");
		// WebTimeClass gets the handler current at this point, so a handler set later through
		// setHandler does not reach it.
		wv.addJavascriptInterface(new WebTimeClass(wv, handler, activity), "overtime");
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);// 滚动条
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 其他网站的链接交给浏览器打开，不在带有本地接口的WebView中运行
				if (url.startsWith("http") && !Uri.parse(WebViewManager.this.url).getAuthority().equals(Uri.parse(url).getAuthority())) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				loadurl(view, url);
				return true;
			}

		});
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, progress);
			}
		});
		loadurl(wv, url);
	}

	/**
	 * 跳转页面
	 * 
	 * @param view
	 * @param url
	 */
	public void loadurl(final WebView view, final String url) {
		new Thread() {
			@Override
			public void run() {
				// tel links are never loaded; message 1 just hides the dialog, while other urls
				// queue message 0 before the load Runnable, so the dialog shows first.
				if (url != null && url.startsWith("tel")) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
					// WebView只能在UI线程中调用
					handler.post(new Runnable() {
						public void run() {
							view.loadUrl(url);
						}
					});
				}
			}
		}.start();

	}

	public WebView getWv() {
		return wv;
	}

	public void setWv(WebView wv) {
		this.wv = wv;
	}

	public ProgressDialog getPd() {
		return pd;
	}

	public void setPd(ProgressDialog pd) {
		this.pd = pd;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Takes effect for progress messages and later loadurl calls, but the WebTimeClass already
	 * registered keeps the earlier handler.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Context getContext() {
		return context;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Class getCallbackClass() {
		return callbackClass;
	}

	public void setCallbackClass(Class callbackClass) {
		this.callbackClass = callbackClass;
	}

	public void setContext(Context context) {
		this.context = context;
	}

}
