package tension.workflow.miaoyi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ResourceBundle;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.webviewmanager.WebTimeClass;

/**
 * Screen for the inquiry list and its product pages, all shown in one WebView; native title-bar
 * buttons and the two search panels are switched to match whichever page is loaded.
 */
public class InquiryActivity extends Activity implements Runnable{

	private ActivityManager activityManager = null;// activity管理器
	private miaoeMinActivity miaoeActivity;
	private ProgressDialog pd;
	private WebView webView;
    SharedPreferences shared;
    private LinearLayout linearLayout1_inquiry;
    private LinearLayout linearLayout1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_main);

		shared = this.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		// 将activity添加到activity管理器中
		activityManager = ActivityManager.getScreenManager();
		// 移除已有的InquiryActivity实例
		activityManager.popActivitByClass(InquiryActivity.class);
		activityManager.pushActivity(this);
		 // 设置显示analysis表格
        linearLayout1_inquiry=(LinearLayout)findViewById(R.id.linearLayout1_inquiry);
        // The list page starts with the inquiry search panel shown and the product search panel
        // hidden; every page switch below must flip both panels together.
        linearLayout1_inquiry.setVisibility(View.VISIBLE);
		linearLayout1=(LinearLayout)findViewById(R.id.linearLayout1);
		linearLayout1.setVisibility(View.GONE);
		
		getIntent().getExtras(); // 获取Bundle
		
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("数据加载中，请稍候。");
		

		webView = (WebView) findViewById(R.id.mywebView); 
		alabSetBarTitleText("询价单列表");
		alabHideButtonLeft(true);
		Button btnLeft = alabGetButtonLeft();
		btnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 将webview切换回第一个界面
				loadurl(webView, "file:///android_asset/inquiryList.html");
				alabSetBarTitleText("询价单列表");
				alabHideButtonHome(false);
				alabHideButtonLeftTop(true);
				// 设置显示analysis表格
				linearLayout1_inquiry.setVisibility(View.VISIBLE);
				linearLayout1.setVisibility(View.GONE);
			}
		});
		alabHideButtonHome(false);
		Button btnHome = alabGetButtonHome();
		btnHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(InquiryActivity.this,miaoeMinActivity.class));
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
				// 将webview切换回上一界面
				loadurl(webView, "file:///android_asset/getInquiryGoodList.html");
				alabSetBarTitleText("询价单产品列表");
				alabHideButtonLeftTop(true);
				alabHideButtonHome(true);
				alabHideButtonLeft(false);
				// 设置显示analysis表格  编辑和查询表格
				linearLayout1_inquiry.setVisibility(View.GONE);
				linearLayout1.setVisibility(View.VISIBLE);
			}
		});
		alabHideButtonRight(true);
		Button btnRight = alabGetButtonRight();
		// The drawable id is passed where a colour is expected, so it is read as a colour integer,
		// not as an image.
		btnRight.setDrawingCacheBackgroundColor(R.drawable.my_top_btn06);
		btnRight.setOnClickListener(new OnClickListener() {   
			@Override
			public void onClick(View view) {

			}
		});
		
		Button btnSel_inquiry = (Button) findViewById(R.id.btnSel_inquiry);
		final EditText txtSel_inquiry = (EditText) findViewById(R.id.txtSel_inquiry);
		final Spinner spinnerSel_inquiry = (Spinner) findViewById(R.id.field_item_spinner_content_inquiry);
		btnSel_inquiry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onSelectedItemManager(txtSel_inquiry,spinnerSel_inquiry);
			}
			
		});
		
		Button btnSel = (Button) findViewById(R.id.btnSel);
		final EditText txtSel = (EditText) findViewById(R.id.txtSel);
		btnSel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {  				
				// The typed text is no URL-encoded text, so it goes to the page as it is.
				String searchText = txtSel.getText().toString();
				// escapeJs must wrap the search text, because it sits inside a single-quoted
				// JavaScript literal; a quote or newline would otherwise end the string.
				loadurl(webView, "javascript:searchInquiryGoodList('" + escapeJs(searchText) + "')");
			}
			
		});
		
		Button mybtRight2 = (Button) findViewById(R.id.btRight2);
		mybtRight2.setVisibility(View.GONE);

		// The handler must exist before showWebView, since the bridge object and the progress
		// callback both capture the handler field.
		initHandler();
		showWebView();
	}
	
	/**
	 * Maps the spinner's display label to the field name the page expects: "全部" gives "" (all
	 * fields), and the two names give "projectName" and "goodName". Any other label is passed on
	 * unchanged.
	 */
	private void onSelectedItemManager(EditText txtSel,Spinner spinnerSel) {
		String searchText = "",fieldName="";
		try {
			searchText = txtSel.getText().toString();
			fieldName = URLDecoder.decode(spinnerSel.getSelectedItem().toString(),"gb2312");
			if ("全部".equals(fieldName)){
				fieldName = "";
			} 
			if ("项目名称".equals(fieldName)){
				fieldName = "projectName";
			} 
			if ("产品名称".equals(fieldName)){
				fieldName = "goodName";
			} 
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Only the typed text is escaped; fieldName comes from the fixed spinner labels, which contain
		// no quotes.
		loadurl(webView, "javascript:searchInquiryGoodList('" + escapeJs(searchText) + "','"+fieldName+"')");
	}

	// 转义JS单引号字符串中的特殊字符
	private static String escapeJs(String s) {
		// Backslashes are doubled first; done later, the backslashes added for quotes and newlines
		// would be doubled too. Example: a'b becomes a\'b.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public void showWebView() {

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true); // 设置支持缩放
		webSettings.setJavaScriptEnabled(true); // 设置启用js
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 设置允许JS自动打开窗口
		webSettings.setBuiltInZoomControls(false); // 设置不启用内置的缩放控件
		// 添加js交互接口类，并起别名 AndroidClientJava
		webView.addJavascriptInterface(new WebTimeClass(webView, handler, this),"AndroidClientJava");
		webView.setBackgroundColor(Color.TRANSPARENT); // 设置webview背景透明
		webView.setBackgroundResource(R.drawable.bg4);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // 设置滚动条的样式
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {// 覆盖url点击
				loadurl(view, "file:///android_asset/inquiryList.html");// 加载新的url
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() { // webview页面加载出来的进度条
			public void onProgressChanged(WebView view, int progress) {
				// Message 1 hides the spinner once the page reaches 100%, pairing with the message
				// 0 sent by loadurl.
				if (progress == 100) {
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, progress);
			}
		});
		loadurl(webView, "file:///android_asset/inquiryList.html");

	}

	/**
	 * Sends message 0 to show the spinner, then loads the URL. Both steps are sent from a new thread,
	 * and loadUrl runs on the UI thread; exceptions are only printed.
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
	 * Set the View' state is hide or show 隐藏或显示左方按钮普通状态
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
				// Codes 0 and 1 show and hide the loading dialog; 3 and 9 come from the page and
				// set the title bar and panels for the page it moved to.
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
					case 3: {// 切换到询价单产品报价列表页面
						alabHideButtonLeftTop(false);
						alabHideButtonLeft(true);
						alabHideButtonHome(true);
						alabSetBarTitleText("询价单产品报价列表");
						// 设置显示analysis表格
						linearLayout1_inquiry.setVisibility(View.GONE);
						// The quote list page shows neither search panel.
						linearLayout1.setVisibility(View.GONE);
					}
					break;
					case 9: {// 切换到询价单产品列表页面
						alabHideButtonLeft(false);
						alabHideButtonHome(true);
						alabHideButtonLeftTop(true);
						alabSetBarTitleText("询价单产品列表");
						// 设置显示analysis表格  编辑和查询表格
						linearLayout1_inquiry.setVisibility(View.GONE);
						linearLayout1.setVisibility(View.VISIBLE);
					}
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
		// The dialog is dismissed on destroy so that it does not outlive its window.
		if (pd != null)
			pd.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.getUrl() != null) {
			// Back goes up one page level, matched by file name in the current URL: product list
			// to inquiry list, quote list to product list, and from the inquiry list back to the
			// main activity. Before the first load the URL is null and Back leaves the screen as usual.
			if (webView.getUrl().indexOf("getInquiryGoodList.html") > 0) {
				loadurl(webView, "file:///android_asset/inquiryList.html");
				alabHideButtonLeft(true);
				alabHideButtonLeftTop(true);
				alabHideButtonHome(false);
				alabSetBarTitleText("询价单列表");
				// 设置显示analysis表格
				linearLayout1_inquiry.setVisibility(View.VISIBLE);
				linearLayout1.setVisibility(View.GONE);
				return true;
			}
			if (webView.getUrl().indexOf("getInquiryGoodOrderItemList.html") > 0) {
				loadurl(webView, "file:///android_asset/getInquiryGoodList.html");
				alabHideButtonLeft(false);
				alabHideButtonLeftTop(true);
				alabHideButtonHome(true);
				alabSetBarTitleText("询价单产品列表");
				// 设置显示analysis表格
				linearLayout1_inquiry.setVisibility(View.GONE);
				linearLayout1.setVisibility(View.VISIBLE);
				return true;
			}
			// This test must come last, because "getInquiryGoodList.html" also contains
			// "inquiryList.html"; with a case-sensitive match it fails here, but moving it ahead
			// of the others would still be risky.
			if (webView.getUrl().indexOf("inquiryList.html") > 0) {				
				startActivity(new Intent(InquiryActivity.this,miaoeMinActivity.class));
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
