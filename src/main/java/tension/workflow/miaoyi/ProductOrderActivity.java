/*
 * Shows the user's order list and order details in one WebView loaded from a local asset page. The
 * title bar's left and home buttons track which of the two views is shown. onCreate sets up the
 * bar and the loading dialog, initHandler creates the Handler, and showWebView configures the page
 * and starts loading it through loadurl. The Handler is the shared channel: message 0 shows the
 * dialog, 1 hides it, and 9 switches the bar to the detail state. The left button's visibility is
 * the only record of which view is open, and onKeyDown reads it.
 */
package tension.workflow.miaoyi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.webviewmanager.WebTimeClass;

/**
 * 苗木市场的第一个标签：本人的订单列表及订单详情，在同一个WebView中显示
 */
public class ProductOrderActivity extends Activity {

	private ActivityManager activityManager = null;// activity管理器
	/**
	 * Holds the home screen found by the home button or back key, only long enough to call init on
	 * it.
	 */
	private miaoeMinActivity miaoeActivity;
	/**
	 * Spinner dialog shown on message 0 and hidden on message 1; dismissed in onDestroy.
	 */
	private ProgressDialog pd;
	private WebView webView;
	/**
	 * Created by initHandler on the main thread, so runnables that loadurl's worker thread posts
	 * to it run on the UI thread.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_main);

		// 将activity添加到activity管理器中
		activityManager = ActivityManager.getScreenManager();
		// 移除已有的ProductOrderActivity实例
		activityManager.popActivitByClass(ProductOrderActivity.class);
		activityManager.pushActivity(this);

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("数据加载中，请稍候。");

		webView = (WebView) findViewById(R.id.mywebView);

		alabSetBarTitleText("我的订单");
		Button btnLeft = alabGetButtonLeft();
		btnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 将webview切换回订单列表
				webView.loadUrl("javascript:toGoodList()");
				// The left button is the way back from details, so once the page is back on the
				// list it is hidden again and home reappears, undoing what message 9 did.
				alabHideButtonLeft(true);
				alabHideButtonHome(false);
				alabSetBarTitleText("我的订单");
			}
		});
		alabHideButtonHome(false);
		Button btnHome = alabGetButtonHome();
		btnHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the home screen and, if the manager already holds one, calls init so it
				// rebuilds its buttons with the current unread count.
				startActivity(new Intent(ProductOrderActivity.this, miaoeMinActivity.class));
				// 获得名称为miaoeMinActivity的Activity实例
				miaoeActivity = (miaoeMinActivity) activityManager.getActivityByClassName(miaoeMinActivity.class);
				// miaoeMinActivity已经实例化
				if (miaoeActivity != null) {
					miaoeActivity.init(); // 重新执行初始化方法
				}
			}
		});
		// The list view starts with the left button hidden and home shown; message 9 swaps them.
		alabHideButtonLeft(true);
		LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		linearLayout1.setVisibility(View.GONE);

		// Must run before showWebView: the JavaScript bridge and loadurl both take the handler
		// field, which is null until this call.
		initHandler();
		showWebView();
	}

	public void showWebView() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true); // 设置支持缩放
		webSettings.setJavaScriptEnabled(true); // 设置启用js
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 设置允许JS自动打开窗口
		webSettings.setBuiltInZoomControls(false); // 设置不启用内置的缩放控件
		// 添加js交互接口类，并起别名 AndroidClientJava
		webView.addJavascriptInterface(new WebTimeClass(webView, handler, this), "AndroidClientJava");
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // 设置滚动条的样式
		// Every link the page tries to follow is replaced by a reload of the order list asset, so
		// navigation never leaves that page; returning true stops the WebView from loading the
		// requested URL itself.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {// 覆盖url点击
				loadurl(view, "file:///android_asset/getProductOrderList.html");
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() { // webview页面加载出来的进度条
			public void onProgressChanged(WebView view, int progress) {
				// Only full completion sends message 1 to hide the dialog; partial progress is
				// ignored.
				if (progress == 100) {
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, progress);
			}
		});
		loadurl(webView, "file:///android_asset/getProductOrderList.html");
	}

	/**
	 * Sends message 0 and posts the load from a new thread; both go to the main-thread handler in
	 * that order, so the dialog is shown before loadUrl runs on the UI thread.
	 */
	public void loadurl(final WebView view, final String url) {
		new Thread() {
			public void run() {
				// 发送消息，显示progressbar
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
			};
		}.start();
	}

	/**
	 * 隐藏或显示左方按钮
	 */
	public void alabHideButtonLeft(boolean bSetHide) {
		// Uses INVISIBLE rather than GONE, so the button keeps its space in the bar; onKeyDown
		// treats anything other than VISIBLE as the list view.
		Button bt = alabGetButtonLeft();
		if (bt != null) {
			if (bSetHide) {
				bt.setVisibility(Button.INVISIBLE);
			} else {
				bt.setVisibility(Button.VISIBLE);
			}
		}
	}

	/**
	 * 隐藏或显示首页按钮
	 */
	public void alabHideButtonHome(boolean bSetHide) {
		Button bt = alabGetButtonHome();
		if (bt != null) {
			if (bSetHide) {
				bt.setVisibility(Button.INVISIBLE);
			} else {
				bt.setVisibility(Button.VISIBLE);
			}
		}
	}

	public Button alabGetButtonLeft() {
		return (Button) findViewById(R.id.btLeft);
	}

	public Button alabGetButtonHome() {
		return (Button) findViewById(R.id.btHome);
	}

	/**
	 * Returns false and changes nothing when the layout has no txBarTitle1; callers here ignore
	 * the result.
	 */
	public boolean alabSetBarTitleText(String titleText) {
		boolean bSetFlag = false;
		TextView tv = (TextView) findViewById(R.id.txBarTitle1);
		if (tv != null) {
			tv.setText(titleText);
			bSetFlag = true;
		}
		return bSetFlag;
	}

	private Handler initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages are skipped if the main thread has been interrupted.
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
					// No code in this class sends 9; the handler is also handed to WebTimeClass in
					// showWebView.
					case 9: {// 切换到订单详情
						alabHideButtonLeft(false);
						alabHideButtonHome(true);
						alabSetBarTitleText("订单详情");
					}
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
		// Dismissing here keeps the dialog from outliving the activity window.
		if (pd != null)
			pd.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 订单详情回到订单列表，订单列表回到首页
			if (alabGetButtonLeft().getVisibility() == View.VISIBLE) {
				alabGetButtonLeft().performClick();
				return true;
			}
			startActivity(new Intent(ProductOrderActivity.this, miaoeMinActivity.class));
			miaoeActivity = (miaoeMinActivity) activityManager.getActivityByClassName(miaoeMinActivity.class);
			if (miaoeActivity != null) {
				miaoeActivity.init();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
