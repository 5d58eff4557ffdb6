/*
 * Shows bundled HTML pages in a WebView under a title bar whose buttons switch between a list mode
 * and a detail mode. Page loads go through loadurl, which posts message 0 to show a spinner; a
 * progress of 100 posts message 1 to hide it. The handler also reacts to messages 2, 9 and 6,
 * which this class never sends itself, to change bar state. It is handed to the page's script
 * interface. The back key returns any other page to the list, and from the list it opens
 * miaoeMinActivity.
 */
package tension.workflow.miaoyi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ResourceBundle;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.webviewmanager.WebTimeClass;

public class xdqrActivity extends Activity implements Runnable{
	private WebView webView;
	private ProgressDialog pd;
	private Handler handler;
	private miaoeMinActivity miaoeActivity;
    private ActivityManager activityManager = null;
    
    
	SharedPreferences shared;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        setContentView(R.layout.my_main);
        shared = getSharedPreferences(UserInfo.DATA, MODE_PRIVATE);
        activityManager = ActivityManager.getScreenManager();
        // The class entry is popped before this instance is pushed, so the manager's most recent
        // entry for this class is this activity.
        activityManager.popActivitByClass(xdqrActivity.class);
        activityManager.pushActivity(this);
        Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		// Created before initHandler, because handler messages 0, 1 and 6 call show or hide on it.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("数据加载中，请稍候。");
		
		this.webView = (WebView) findViewById(R.id.mywebView);
		
		alabSetBarTitleText("确认供货列表");
		Button btnLeft = alabGetButtonLeft();
		// The page function is called through webView.loadUrl directly rather than loadurl, so no
		// message 0 is sent and no spinner appears.
		btnLeft.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				webView.loadUrl("javascript:toGoodList()");
				// Passing true also hides both right buttons, shows home and restores the list
				// title.
				alabHideButtonLeft(true);
			}
		});
		
		alabHideButtonHome(false);
		Button btnHome = alabGetButtonHome();
		btnHome.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent();
		        intent.setClass(xdqrActivity.this, miaoeMinActivity.class);
		        startActivity(intent);
		        // startActivity returns before the new activity starts, so this lookup only finds
		        // an instance the manager already holds; that instance is re-initialised.
		        miaoeActivity = (miaoeMinActivity) activityManager.getActivityByClassName(miaoeMinActivity.class);
                if (null != miaoeActivity) {	                	
                	miaoeActivity.init();
                }
			}
		});
		
		// This button is hidden and its listener does nothing.
		alabHideButtonLeftTop(true);
		Button btnLeftTop = alabGetButtonLeftTop();
		btnLeftTop.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
			}
		});
		
		Button btnRight = alabGetButtonRight();
		btnRight.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				 // The two save buttons differ only in the first argument passed to the page
				 // function: '1' here and '2' for the second button.
				 loadurl(webView, "javascript:saveContractGdList('1','1')");
			}
		});
		
		Button btnRight2 = alabGetButtonRight2();
		btnRight2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				loadurl(webView, "javascript:saveContractGdList('2','1')");
			}
		});
		
		alabHideButtonRight(true);
		// This call alone also hides the second right button, shows home and sets the list title,
		// so the bar starts in list mode.
		alabHideButtonLeft(true);
		
		// The handler must exist before showWebView, because the script interface object and both
		// web clients use the handler field.
		initHandler();
		showWebView();
		
		LinearLayout lnaddQuote = (LinearLayout) this.findViewById(R.id.linearLayout1);
		lnaddQuote.setVisibility(View.GONE);
		
    }
    
    public void showWebView(){
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(false);
		// Page script reaches the object under the name AndroidClientJava; it receives the handler
		// so it can post messages to this activity.
		webView.addJavascriptInterface(new WebTimeClass(webView,handler,this), "AndroidClientJava");
	    webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundResource(R.drawable.bg4);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		webView.setWebViewClient(new WebViewClient(){		 
			    @Override  
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
			    	// Any navigation the page starts is cancelled by returning true, and the list
			    	// page is reloaded in its place. For example, a link to another asset page
			    	// leads back to the list.
			    	loadurl(view, "file:///android_asset/getQuoteEnquiryListT.html");
			        return true;
			     } 
		});
		
		webView.setWebChromeClient(new WebChromeClient(){
			 public void onProgressChanged(WebView view, int progress) {
			   // This can fire more than once per load; hiding an already hidden dialog is
			   // harmless.
			   if(progress==100)
				   handler.sendEmptyMessage(1);
			   super.onProgressChanged(view, progress);
		   }
		});
		
		loadurl(webView, "file:///android_asset/getQuoteEnquiryListT.html");
	}

	/**
	 * The load is started from a new thread, and the only work done there is posting message 0 and
	 * posting the loadUrl call to the UI thread. Any exception from loadUrl is printed and
	 * swallowed, so a failed load leaves the spinner up until another progress-100 arrives.
	 */
	public void loadurl(final WebView view, final String url) {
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
	 * Looks up urlName in the resource bundle named propertiesName; a missing bundle or key raises
	 * the unchecked MissingResourceException rather than IOException.
	 */
	public static String getWebUrl(String propertiesName, String urlName) throws IOException {
		ResourceBundle bundle = ResourceBundle.getBundle(propertiesName);
		return bundle.getString(urlName);
	}
	
	/**
	 * True makes the button INVISIBLE, so it keeps its layout space; false makes it VISIBLE. If
	 * the view is not in the layout, nothing happens.
	 */
	public void alabHideButtonRight(boolean bSetHide)
    {
    	Button bt = alabGetButtonRight();
    	if(bt!=null){
    		if(bSetHide==true){
    			bt.setVisibility(View.INVISIBLE);
    		}
    		else{
    			bt.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    /**
     * Whatever the flag, this also resets the bar to list mode: both right buttons hidden, home
     * shown, list title. Callers building detail mode must therefore call it first and adjust the
     * other buttons afterwards.
     */
    public void alabHideButtonLeft(boolean bSetHide)
    {
    	Button bt = alabGetButtonLeft();
    	if(bt!=null){
    		if(bSetHide==true){
    			bt.setVisibility(View.INVISIBLE);
    		}
    		else{
    			bt.setVisibility(View.VISIBLE);
    		}
    		
    		alabHideButtonRight(true);
    		alabHideButtonRight2(true);
    		alabHideButtonHome(false);
    		alabSetBarTitleText("确认供货列表");
    	}
    }

	public void alabHideButtonRight2(boolean bSetHide)
    {
    	Button bt = alabGetButtonRight2();
    	if(bt!=null){
    		if(bSetHide==true){
    			bt.setVisibility(View.INVISIBLE);
    		}
    		else{
    			bt.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    public void alabHideButtonHome(boolean bSetHide)
    {
    	Button bt = alabGetButtonHome();
    	if(bt!=null){
    		if(bSetHide==true){
    			bt.setVisibility(View.INVISIBLE);
    		}
    		else{
    			bt.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    public void alabHideButtonLeftTop(boolean bSetHide)
    {
    	Button bt = alabGetButtonLeftTop();
    	if(bt!=null){
    		if(bSetHide==true){
    			bt.setVisibility(View.INVISIBLE);
    		}
    		else{
    			bt.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    public Button alabGetButtonLeft()
    {
   	    return (Button)findViewById(R.id.btLeft);
    }
    
    public Button alabGetButtonHome()
    {
   	    return (Button)findViewById(R.id.btHome);
    }
    
    public Button alabGetButtonLeftTop()
    {
   	    return (Button)findViewById(R.id.btLeftTop);
    }
    
    public Button alabGetButtonRight()
    {
   	    // The first right button maps to btRight5 and the second to btRight4.
   	    return (Button)findViewById(R.id.btRight5);
    }
    
    public Button alabGetButtonRight2()
    {
   	    return (Button)findViewById(R.id.btRight4);
    }

    /**
     * Returns false when the layout has no title view, leaving nothing changed.
     */
    public boolean alabSetBarTitleText(String titleText)
    {
    	boolean b = false;
    	TextView tv = (TextView)findViewById(R.id.txBarTitle1);
    	if(tv!=null){
    		tv.setText(titleText);
    		b =true;
    	}
    	return b;
    }


	@Override
	public void run() {
	}
	
	private Handler initHandler() {

		 // Created in onCreate on the UI thread, so messages posted from loadurl's worker thread
		 // are handled on the UI thread, where touching views is allowed.
		 handler = new Handler() {
			public void handleMessage(Message msg) {             
			   if(!Thread.currentThread().isInterrupted()){   
			    switch (msg.what) {
			    case 0:
			    	// Show and hide are wrapped because the dialog's window may already be gone;
			    	// the exception is printed and ignored.
			    	try{pd.show();} catch (Exception excep) {
						excep.printStackTrace();
			    	}
			    	break;    
			    case 1:
			    	try{pd.hide();} catch (Exception excep) {
						excep.printStackTrace();
			    	}
			    	break;
			    	
			    // Detail mode without save buttons: alabHideButtonLeft(false) runs first because
			    // it re-hides the right buttons and resets home and title, which the next lines
			    // then override.
			    case 2:///显示详情
			        alabHideButtonLeft(false);
			        alabHideButtonHome(true);
			        alabSetBarTitleText("确认供货详情");
			    	break;
			    // Detail mode with both save buttons shown, in the same order as case 2 for the
			    // same reason.
			    case 9:
			    	alabHideButtonLeft(false);
			    	alabHideButtonRight(false);
		    		alabHideButtonRight2(false);
			        alabHideButtonHome(true);
			        alabSetBarTitleText("确认供货详情");
			        break;	
			        
			    case 6:
			    	// Unlike cases 0 and 1, this hide is not guarded. The loadurl below posts
			    	// message 0 again, so the spinner reappears until the list finishes loading.
			    	pd.hide();
			    	
			    	alabHideButtonLeft(true);
			    	alabHideButtonRight(true);
		    		alabHideButtonRight2(true);
			        alabHideButtonHome(false);
			        alabSetBarTitleText("确认供货列表");
			        loadurl(webView, "file:///android_asset/getQuoteEnquiryListT.html");
			        Toast.makeText(xdqrActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
			    	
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
		
		// The dialog is dismissed whether showing or hidden, so its window does not leak.
		if(pd!=null){
			pd.dismiss();	
		}	
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {   

        // A null URL means nothing has loaded yet, so the key falls through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.getUrl() != null) {
        	
        	// Any page other than the list, such as a detail page, is replaced by the list, and
        	// the bar returns to list mode.
        	if(webView.getUrl().indexOf("getQuoteEnquiryListT.html")<0){
        		loadurl(webView, "file:///android_asset/getQuoteEnquiryListT.html");
        		alabHideButtonLeft(true);
		    	alabHideButtonRight(true);
	    		alabHideButtonRight2(true);
		        alabHideButtonHome(false);
		        alabSetBarTitleText("确认供货列表");
            	
            	return true;
        	}
        	if(webView.getUrl().indexOf("getQuoteEnquiryListT.html")>0){
            	Intent intent = new Intent();
	            intent.setClass(this, miaoeMinActivity.class);
	            startActivity(intent);
                miaoeActivity = (miaoeMinActivity) activityManager.getActivityByClassName(miaoeMinActivity.class);
                if (null != miaoeActivity) {	                	
                	miaoeActivity.init();
                }
            	return true;
        	}
        	
        }   
        // Other keys, and back before any URL has loaded, get the default behaviour.
        return super.onKeyDown(keyCode, event);   
        
    } 
}
