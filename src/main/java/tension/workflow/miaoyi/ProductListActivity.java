package tension.workflow.miaoyi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ResourceBundle;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.webviewmanager.WebTimeClass;

/**
 * Product list and detail screen in one WebView; the native title bar and search panel follow the
 * page shown.
 */
public class ProductListActivity extends Activity implements Runnable{

	private ActivityManager activityManager = null;// activity管理器
	private miaoeMinActivity miaoeActivity;
	private ProgressDialog pd;
	private WebView webView;
    private LinearLayout linearLayout1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_main);

		// 将activity添加到activity管理器中
		activityManager = ActivityManager.getScreenManager();
		// 移除已有的ProductListActivity实例
		activityManager.popActivitByClass(ProductListActivity.class);
		activityManager.pushActivity(this);
		
		getIntent().getExtras(); // 获取Bundle
		
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("数据加载中，请稍候。");
		
		webView = (WebView) findViewById(R.id.mywebView);
		linearLayout1=(LinearLayout)findViewById(R.id.linearLayout1);
		
		alabSetBarTitleText("苗木产品列表");
		Button btnLeft = alabGetButtonLeft();
		btnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 将webview切换回产品列表页面
				webView.loadUrl("javascript:toGoodList()");
				alabHideButtonRight(true);
				alabHideButtonLeft(true);
				alabSetBarTitleText("苗木产品列表");
				// 设置显示analysis表格
				linearLayout1.setVisibility(View.VISIBLE);
			}
		});
		alabHideButtonHome(false);
		Button btnHome = alabGetButtonHome();
		btnHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(ProductListActivity.this,miaoeMinActivity.class));
				// 获得名称为miaoeMinActivity的Activity实例
				miaoeActivity = (miaoeMinActivity) activityManager.getActivityByClassName(miaoeMinActivity.class);
				// miaoeMinActivity已经实例化
				if (miaoeActivity != null) {
					miaoeActivity.init(); // 重新执行初始化方法
				}
			}
		});
		alabHideButtonLeftTop(true);
		Button btnLeftTop = alabGetButtonLeftTop();
		btnLeftTop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		
		Button btnSel = (Button) findViewById(R.id.btnSel);
		final EditText txtSel = (EditText) findViewById(R.id.txtSel);
		
		btnSel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {  				
				// The typed text is no URL-encoded text, so it goes to the page as it is.
				String searchText = txtSel.getText().toString();
				// The text goes inside a single-quoted JS literal, so it must pass through
				// escapeJs first.
				loadurl(webView, "javascript:inquiry('" + escapeJs(searchText) + "'" + ")");
			}
			
		});
		alabHideButtonRight(true);
		alabHideButtonLeft(true);
		Button mybtRight2 = (Button) findViewById(R.id.btRight2);
		mybtRight2.setVisibility(View.GONE);


		initHandler();
		showWebView();
	}

	// 转义JS单引号字符串中的特殊字符
	private static String escapeJs(String s) {
		// The backslash step must run first so it does not double the escapes added for quotes and
		// line breaks.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public void showWebView() {
		// The returned preferences are not kept, so this call has no visible effect here.
		this.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true); // 设置支持缩放
		webSettings.setJavaScriptEnabled(true); // 设置启用js
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 设置允许JS自动打开窗口
		webSettings.setBuiltInZoomControls(false); // 设置不启用内置的缩放控件
		// 添加js交互接口类，并起别名 AndroidClientJava
		webView.addJavascriptInterface(new WebTimeClass(webView, handler, this),"AndroidClientJava");
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // 设置滚动条的样式
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {// 覆盖url点击
				// Any link click sends the WebView back to the product list page.
				loadurl(view, "file:///android_asset/getGoodDetailList.html");// 加载新的url
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() { // webview页面加载出来的进度条
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, progress);
			}
		});
		loadurl(webView, "file:///android_asset/getGoodDetailList.html");

	}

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
	 * get a value from a properties bundle 读配置文件中的weburl
	 * 
	 * @param propertiesName
	 * @param urlName
	 * @return
	 * @throws IOException
	 */
	public static String getWebUrl(String propertiesName, String urlName) throws IOException {
		ResourceBundle bundle = ResourceBundle.getBundle(propertiesName);
		return bundle.getString(urlName);
	}

	/**
	 * Set the View' state is hide or show 隐藏或显示右边按钮普通状态
	 * 
	 * @param bSetHide
	 */
	public void alabHideButtonRight(boolean bSetHide) {
		Button bt = alabGetButtonRight();
		if (bt != null) {
			if (bSetHide) {
				bt.setVisibility(Button.INVISIBLE);
			} else {
				bt.setVisibility(Button.VISIBLE);
			}
		}
	}

	/**
	 * Set the View' state is hide or show 隐藏或显示左方按钮普通状态，并显示首页按钮
	 * 
	 * @param bSetHide
	 */
	public void alabHideButtonLeft(boolean bSetHide) {
		Button bt = alabGetButtonLeft();
		if (bt != null) {
			if (bSetHide) {
				bt.setVisibility(Button.INVISIBLE);
			} else {
				bt.setVisibility(Button.VISIBLE);
			}
			// This also always shows the home button; callers that want it hidden must call
			// alabHideButtonHome(true) after this, as case 9 does.
			alabHideButtonHome(false);
		}
	}
	
	/**
	 * Set the View' state is hide or show 隐藏或显示首页按钮普通状态
	 * 
	 * @param bSetHide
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

	/**
	 * Set the View' state is hide or show 隐藏或显示左上方按钮普通状态
	 * 
	 * @param bSetHide
	 */
	public void alabHideButtonLeftTop(boolean bSetHide) {
		Button bt = alabGetButtonLeftTop();
		if (bt != null) {
			if (bSetHide) {
				bt.setVisibility(Button.INVISIBLE);
			} else {
				bt.setVisibility(Button.VISIBLE);
			}
		}
	}

	/**
	 * Get the View's instance 获取左方按钮的控件实例
	 * 
	 * @return
	 */
	public Button alabGetButtonLeft() {
		return (Button) findViewById(R.id.btLeft);
	}
	
	/**
	 * Get the View's instance 获取首页按钮的控件实例
	 * 
	 * @return
	 */
	public Button alabGetButtonHome() {
		return (Button) findViewById(R.id.btHome);
	}
	
	/**
	 * Get the View's instance 获取左上方按钮的控件实例
	 * 
	 * @return
	 */
	public Button alabGetButtonLeftTop() {
		return (Button) findViewById(R.id.btLeftTop);
	}

	/**
	 * Get the View's instance 获取右方按钮的控件实例
	 * 
	 * @return
	 */
	public Button alabGetButtonRight() {
		return (Button) findViewById(R.id.btRight);
	}

	/**
	 * Set the title to showed on the page 实现了UI层和逻辑层界面同步
	 * 
	 * @param titleText
	 * @return
	 * @note 需要依赖UI层的设计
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
					case 9: {// 切换到苗木详情页面
						// Order matters here: alabHideButtonLeft re-shows home, so hiding home has
						// to come after it.
						alabHideButtonLeft(false);
						alabHideButtonRight(true);
						alabHideButtonHome(true);
						alabSetBarTitleText("苗木详情");
						linearLayout1.setVisibility(View.GONE);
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
		if (pd != null)
			pd.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.getUrl() != null) {
			// On any page other than the product list, Back returns to the list; on the list it
			// opens the main activity. Before the first load the URL is null and Back leaves the
			// screen as usual; a URL where the name sits at index 0 matches neither branch.
			if (webView.getUrl().indexOf("getGoodDetailList.html") < 0) {
				loadurl(webView, "file:///android_asset/getGoodDetailList.html");
				alabHideButtonRight(true);
				alabHideButtonLeft(true);
				alabHideButtonHome(false);
				linearLayout1.setVisibility(View.VISIBLE);
				return true;
			}
			if (webView.getUrl().indexOf("getGoodDetailList.html") > 0) {				
				startActivity(new Intent(ProductListActivity.this,miaoeMinActivity.class));
				// 获得名称为miaoeMinActivity的Activity实例
				miaoeActivity = (miaoeMinActivity) activityManager.getActivityByClassName(miaoeMinActivity.class);
				// miaoeMinActivity已经实例化
				if (miaoeActivity != null) {
					miaoeActivity.init(); // 重新执行初始化方法
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
