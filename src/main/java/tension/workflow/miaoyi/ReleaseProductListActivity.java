/*
 * Shows a web form for publishing a seedling listing and fills it from this screen's inputs.
 * onCreate reads the product name, supply place, unit and file names from the intent extras and
 * the login id from shared preferences, builds the form URL from a resource bundle, sets up the
 * title bar, creates the handler and calls showWebView. When a page load reaches 100%, the stored
 * values are pushed into the page through a JavaScript setValues call. The handler is also given
 * to the page's JavaScript interface object; its message codes show or hide the progress dialog
 * and report the publish outcome. Both the back button and onDestroy call the page's deleteImg
 * with the same file names and user.
 */
package tension.workflow.miaoyi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.ResourceBundle;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.webviewmanager.WebTimeClass;
import tension.workflow.pic.PicMainActivity;

public class ReleaseProductListActivity extends Activity implements Runnable {
	
	// 显示器变量   
	private WebView webView;
	// 地址变量
	private String url;
	private ProgressDialog pd;
	private Handler handler;
	private ActivityManager activityManager=null;
	private String userName;
	
	/**
	 * Assigned once when the object is built, not re-read in onCreate; this is the intent passed
	 * to setResult in message cases 8 and 9.
	 */
	Intent intent = getIntent();
	
	private String fileNames;
	
	//商品名称
	private String txtcpName;
	//供应地
	private String txtGyd;
	//单位
	private String txtdw;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.my_main);
		activityManager = ActivityManager.getScreenManager();

		activityManager.popActivitByClass(ReleaseProductListActivity.class);
		activityManager.pushActivity(this);
		
		// With no extras, all four fields stay null and reach the page as the text null through
		// jsString.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			txtcpName = bundle.getString("txtcpName");
			txtGyd = bundle.getString("txtGyd");
			txtdw = bundle.getString("txtdw");
			fileNames = bundle.getString("fileNames");
		}
		
		SharedPreferences shared = getSharedPreferences(UserInfo.DATA, MODE_PRIVATE);
		
		userName = shared.getString(UserInfo.LOGINID, null);
		
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("数据加载中，请稍候。");
		webView = (WebView) findViewById(R.id.mywebView);
		
		LinearLayout stLlt = (LinearLayout) findViewById(R.id.linearLayout1);
		stLlt.setVisibility(View.GONE);
		// ========================webView设置==============================
		// 加载需要显示的网页
		String flowformUlr = "";
		// getBundle and getString signal a missing bundle or key with the unchecked
		// MissingResourceException, which this catch does not handle.
		try {
			flowformUlr = getWebUrl("common", "webUrl") + "goodDetailMobileAction!toGoodDetailForm.do";
		} catch (IOException e) {
			e.printStackTrace();
		}
		// bar  标题
		this.alabSetBarTitleText("苗木发布");
		// bar 左键
		Button leftButton = alabGetButtonLeft();
		leftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Asks the page to delete the images for these file names and user before the
				// activity closes.
				webView.loadUrl("javascript:deleteImg('"+jsString(fileNames)+"','"+jsString(userName)+"')");
				finish();
			}
		});
		// bar 右键
		Button rightButton = alabGetButtonRight();
		rightButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
		// bar 左上键
		this.alabHideButtonLeftTop(true);
		Button leftTopButton = alabGetButtonLeftTop();
		leftTopButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		// Only the left button stays usable; the right and left-top buttons are hidden but keep
		// their layout space.
		this.alabHideButtonRight(true);
		this.alabHideButtonLeft(false);
		Button btRight2 = (Button) findViewById(R.id.btRight2);
		btRight2.setVisibility(View.GONE);
		// ===============================================================
		initHandler();
		// initHandler must run before showWebView, which hands the handler to the JavaScript
		// interface and uses it in loadurl.
		this.url = flowformUlr;
		showWebView();
	}
	
	/*
	 * 显示网页
	 */
	public void showWebView() {
		WebSettings settings = this.webView.getSettings();// 实例化webset
		settings.setSupportZoom(true);// 允许缩放如果值为false 则按比例缩放不了
		settings.setJavaScriptEnabled(true);// 允许运行js
		settings.setDomStorageEnabled(true);  //设置可以使用localStorage
		settings.setJavaScriptCanOpenWindowsAutomatically(true); //设置js可以直接打开窗口，如window.open()，默认为false
		// 因为这里没有显示zoom control 所以直接隐藏就可以了
		settings.setBuiltInZoomControls(false);
		// Pages call the interface object through the global name AndroidClientJava.
		webView.addJavascriptInterface(new WebTimeClass(webView, handler, ReleaseProductListActivity.this),"AndroidClientJava");
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);// 滚动条覆盖在内容之上
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 其他网站的链接交给浏览器打开，不在带有本地接口的WebView中运行
				if (url.startsWith("http") && !Uri.parse(ReleaseProductListActivity.this.url).getAuthority().equals(Uri.parse(url).getAuthority())) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				loadurl(view, url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() { 
			public void onProgressChanged(WebView view, int progress) {
				// Runs on every load that reaches 100%, including in-page navigations, so
				// setValues is sent again and message 1 hides the dialog each time.
				if (progress == 100) {
					SharedPreferences shared = getSharedPreferences(UserInfo.DATA, MODE_PRIVATE);
					// Arguments in order: product name, supply place, unit, login id, the fixed
					// value 11111, login name, file names, and an empty last value.
					webView.loadUrl("javascript:setValues('"+jsString(txtcpName)+"','"+jsString(txtGyd)+"','"+jsString(txtdw)+"','"+jsString(userName)+"','11111','"+jsString(shared.getString(UserInfo.LOGINNAME, null))+"','"+jsString(fileNames)+"','')");
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, progress);
			}
		});
		this.loadurl(webView, url);
	}
	
	/*
	 * 加载URL
	 */
	public void loadurl(final WebView view, final String url) {
		// The thread only queues work: message 0 shows the dialog, then the load is posted to the
		// handler, which was created on the UI thread in onCreate.
		new Thread() {
			public void run() {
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
	 * 获取导入路径
	 * 
	 * @param fileName
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public static String getWebUrl(String fileName, String name) throws IOException {
		String result = "";
		// Looks the bundle up by base name on the class path and returns the value for the given
		// key.
		ResourceBundle info = ResourceBundle.getBundle(fileName);
		result = info.getString(name);
		return result;
	}
	
	/**
	 * 右键显隐
	 * @param bSetHide  TURE=隐藏   FALSE=显示
	 */
	public void alabHideButtonRight(boolean bSetHide) {
		Button pButton = alabGetButtonRight();
		if(pButton != null){
			if(bSetHide){
				// INVISIBLE keeps the button's space in the layout, unlike GONE.
				pButton.setVisibility(View.INVISIBLE);      //隐藏   
			} else {
				pButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 左键显隐
	 * @param bSetHide  TURE=隐藏   FALSE=显示
	 */
	public void alabHideButtonLeft(boolean bSetHide) {
		Button pButton = alabGetButtonLeft();
		if(pButton != null){
			if(bSetHide){
				pButton.setVisibility(View.INVISIBLE);      //隐藏   
			} else {
				pButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 左上键显隐
	 * @param bSetHide  TURE=隐藏   FALSE=显示
	 */
	public void alabHideButtonLeftTop(boolean bSetHide) {
		Button pButton = alabGetButtonLeftTop();
		if(pButton != null){
			if(bSetHide){
				pButton.setVisibility(View.INVISIBLE);      //隐藏   
			} else {
				pButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//获取左键
	public Button alabGetButtonLeft() {
		//返回左键
		return (Button)findViewById(R.id.btLeft);
	}
	
		//获取右键
	public Button alabGetButtonRight() {
		return (Button)findViewById(R.id.btRight);
	}
	
	//获取左上键
	public Button alabGetButtonLeftTop() {
		return (Button)findViewById(R.id.btLeftTop);
	}
	
	public boolean alabSetBarTitleText(String titleText) {
		// Returns false when the title view is not in the current layout.
		boolean result = false;
		TextView txt = (TextView)findViewById(R.id.txBarTitle1);
		if(txt != null){
			txt.setText(titleText);
			result = true;
		}
		return result;
	}

	public void run() {
	}
	
	private Handler initHandler(){
		handler = new Handler() {
			public void handleMessage(Message message) {
				if (!Thread.currentThread().isInterrupted()) {
					// Codes 0 and 1 drive the progress dialog; 7, 8 and 9 report publish results.
					switch (message.what) {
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
					// On failure a toast is shown and the picture screen is opened on top, leaving
					// this activity in place.
					case 7:
						Toast toastCase7 = Toast.makeText(getApplicationContext(), "发布失败", Toast.LENGTH_LONG);
						toastCase7.setGravity(Gravity.CENTER, 0, 0);
						toastCase7.show();
						startActivity(new Intent(ReleaseProductListActivity.this,
							PicMainActivity.class));
						break;
					case 8:
						Toast toast = Toast.makeText(getApplicationContext(), "发布成功,请等待苗易网审核", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						// Result code 10 tells the caller that publishing succeeded.
						ReleaseProductListActivity.this.setResult(10,intent);
						ReleaseProductListActivity.this.finish();
						break;
					// Same as case 8; without a break it falls into default, which does nothing
					// more.
					case 9:
						Toast toast2 = Toast.makeText(getApplicationContext(), "发布成功,请等待苗易网审核", Toast.LENGTH_LONG);
						toast2.setGravity(Gravity.CENTER, 0, 0);
						toast2.show();
						ReleaseProductListActivity.this.setResult(10,intent);
						ReleaseProductListActivity.this.finish();
					default:
						break;
					}
				}
				super.handleMessage(message);
			}
		};
		return handler;
	}
	
	// 获取手机上第一个非回环地址的IP
	public String getLocalIpAddress(){
		try{
			// Returns the first non-loopback address in enumeration order, which may be IPv6;
			// returns null when none is found or a SocketException occurs.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();){
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()){
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the images for this user and file names whenever the activity is destroyed; the
		// dialog is dismissed so its window is not left attached.
		this.webView.loadUrl("javascript:deleteImg('"+jsString(fileNames)+"','"+jsString(userName)+"')");
		if (pd != null) {
			pd.dismiss();
		}
	}
	
	// 将文本转为JS单引号字符串内容
	private static String jsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
