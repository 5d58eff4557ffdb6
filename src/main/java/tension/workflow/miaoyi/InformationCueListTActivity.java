/*
 * Shows bundled HTML pages for a reminder list and its detail screens in a WebView, with a native
 * title bar of buttons around it. init builds the layout, registers the activity with the shared
 * ActivityManager, wires each bar button to load an asset page or call a page JavaScript function,
 * then creates the Handler before showWebView configures and loads the first page. The Handler is
 * the shared hub. Codes 0 and 1 show and hide the loading spinner, and codes 2 to 9 set which bar
 * buttons are visible and the title. The Back key steps from the item list to the goods list, then
 * to the reminder list, then to the main activity.
 */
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
import android.widget.TextView;

import java.io.IOException;
import java.util.ResourceBundle;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.webviewmanager.WebTimeClass;

public class InformationCueListTActivity extends Activity implements Runnable {
	/**
	 * Created by initHandler. It is null until then, which is why init calls initHandler before
	 * showWebView or any loadurl.
	 */
	private Handler handler;
	/**
	 * Hidden, not dismissed, by code 1, so the same dialog is shown again on the next load. It is
	 * dismissed only in onDestroy.
	 */
	private ProgressDialog pd;
	private ActivityManager activityManager = null;
	SharedPreferences shared =null ;
	/**
	 * Main activity instance looked up in the ActivityManager when Home or Back leaves this
	 * screen; it stays null if none is registered.
	 */
	private miaoeMinActivity miaoeActivity;
	private WebView webView;
     /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		          init();

    } 

 

	 public void showWebView() {   
		 shared =this.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		 WebSettings webSettings = webView.getSettings();	      
		 webSettings.setSupportZoom(true);
	      // JavaScript must be on, because the bar buttons and the search box drive the page
	      // through javascript: URLs.
	      webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
	      webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	      webSettings.setBuiltInZoomControls(false);
	      // Exposes a WebTimeClass to page script as AndroidClientJava, passing it this activity
	      // and the same handler the bar and spinner codes go through.
	      webView.addJavascriptInterface(new WebTimeClass(webView, handler,this), "AndroidClientJava");
	      webView.setBackgroundColor(Color.TRANSPARENT); 
	      webView.setBackgroundResource(R.drawable.bg4); 
	      webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	      // Returning true stops the WebView from loading the requested URL itself.
	      webView.setWebViewClient(new WebViewClient(){ 
	          public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	    // every navigation goes back to the reminder list page
	        	    loadurl(view,"file:///android_asset/getInformationCueListT.html");
	      	        return true; 
	      	       } 
	      
	      });
	      webView.setWebChromeClient(new WebChromeClient() {
	          public void onProgressChanged(WebView view, int progress) {
                 // Without braces, only the send is conditional and super runs for every progress
                 // value. Only 100 sends code 1, hiding the spinner that loadurl showed with code
                 // 0.
                 if (progress == 100)

                       handler.sendEmptyMessage(1);
                         super.onProgressChanged(view, progress);
	          }
          });

	       loadurl(webView, "file:///android_asset/getInformationCueListT.html");

	 }
	 
     
	 
     
	 public void init(){
	    setContentView(R.layout.my_main);  
	    activityManager= ActivityManager.getScreenManager();
	
	    // The instance is registered in this order, pop by class and then push, through the same
	    // manager that Home and Back later search for the main activity.
	    activityManager.popActivitByClass(InformationCueListTActivity.class);
		activityManager.pushActivity(this);
		getIntent().getExtras();
	
		
		pd = new ProgressDialog(this);	
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("数据加载中，请稍候。");
		
		// webView must be assigned here, before the listeners below and showWebView use it.
		webView= (WebView)this.findViewById(R.id.mywebView);
		alabSetBarTitleText("信息提醒");
		 Button btnLeft = alabGetButtonLeft();
		 // Returns the page to its list via toGoodList and resets the bar to the list state: Home
		 // visible, title 信息提醒.
		 btnLeft.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					     // Called directly rather than through loadurl, so no code 0 is sent and
					     // the spinner is not shown.
					     webView.loadUrl("javascript:toGoodList()");
					       alabSetBarTitleText("信息提醒");
					       alabHideButtonLeft(true);
					       alabHideButtonLeftTop(true);
					       alabHideButtonRight(true);		
					       alabHideButtonRight1(true);
					       alabHideButtonRight2(true);
					       alabHideButtonHome(false);
						    }	
				});
		 alabHideButtonHome(false);
		 Button btnHome = alabGetButtonHome();
		 // Starts the main activity without finishing this one. If the manager already holds a
		 // main activity instance, its init is run again to rebuild it.
		 btnHome.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
                  	
					InformationCueListTActivity.this.startActivity(new Intent(InformationCueListTActivity.this,  miaoeMinActivity.class));
                    miaoeActivity= (miaoeMinActivity)activityManager.getActivityByClassName(miaoeMinActivity.class);
                    if(miaoeActivity!=null){
					miaoeActivity.init();
                    }
				  
				}
		});
		 
		 alabHideButtonLeftTop(true);
		 Button btnLeftTop = alabGetButtonLeftTop();
		 // Opens the goods list page with only the Left button visible, so Left's toGoodList call
		 // can return within the page.
		 btnLeftTop.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					    loadurl(InformationCueListTActivity.this.webView,"file:///android_asset/getInquiryGoodList.html");
				  	    alabSetBarTitleText("详情");
					    alabHideButtonLeft(false);
					    alabHideButtonRight(true);				
					    alabHideButtonRight1(true);
					    alabHideButtonRight2(true);
					    alabHideButtonHome(true);
					    alabHideButtonLeftTop(true);	
				  
				}
		});
		
		 Button btnRight = alabGetButtonRight();
		 btnRight.setDrawingCacheBackgroundColor(R.drawable.my_top_btn06);
		 btnRight.setOnClickListener(new View.OnClickListener()
		 {
				public void onClick(View v){
				        webView.loadUrl("javascript:submitPofsdListForm('2')");
						
				}
		 });
		 
		 Button btnRight1 = alabGetButtonRight1();
		 btnRight1.setOnClickListener(new View.OnClickListener()
		 {
				public void onClick(View v){
				        // Right1 and Right2 both call saveContractGdList with second argument '2'
				        // and differ only in the first, '1' versus '2'. Both go through loadurl,
				        // so they show the spinner.
				        loadurl(InformationCueListTActivity.this.webView,"javascript:saveContractGdList('1','2')");
						
				}
		 });
		 Button btnRight2 = alabGetButtonRight2();
		 btnRight2.setOnClickListener(new View.OnClickListener()
		 {
				public void onClick(View v){
				        loadurl(InformationCueListTActivity.this.webView,"javascript:saveContractGdList('2','2')");	
				}
		 });
		 
		 
		  
			Button btnSel =(Button)findViewById(R.id.btnSel);
			final EditText txtSel=(EditText)findViewById(R.id.txtSel);
			btnSel.setOnClickListener(new OnClickListener(){			
				@Override			
				public void onClick(View v){
					// The typed text is no URL-encoded text, so it goes to the page as it is.
					String pName=txtSel.getText().toString();
					// escape the text so it stays inside the JavaScript string literal
					pName=pName.replace("\\","\\\\").replace("'","\\'");
					// Backslashes are doubled before quotes are escaped. In the other order, the
					// backslash added before a quote would be doubled, turning \' into \\' and
					// closing the literal early. Example: O'Brien becomes inquiry('O\'Brien').
					loadurl(webView,"javascript:inquiry('"+pName+"')");
				}
				});
		 
		// Starting bar state: Home visible and the other five accessor buttons hidden, matching
		// what code 2 and the Left button set.
		alabHideButtonRight(true);
		alabHideButtonLeft(true);
		alabHideButtonRight1(true);
		alabHideButtonRight2(true);
		// btRight2 is a different view from the Right2 accessor's btRight4. GONE also removes its
		// layout space.
		Button mybtRight2 = (Button)findViewById(R.id.btRight2);
		mybtRight2.setVisibility(View.GONE);		  
				 
		    // Must precede showWebView, which hands the handler to WebTimeClass and triggers the
		    // first loadurl.
		    initHandler();
		    showWebView();
		    LinearLayout linearLayout1= (LinearLayout)findViewById(R.id.linearLayout1);
		    linearLayout1.setVisibility(View.GONE);
	  }
	 
	 
	 /**
	  * Runs on a new thread each time. Message 0 is posted to show the spinner before the load
	  * starts. The spinner is hidden again only when onProgressChanged reports 100. Any exception
	  * from loadUrl, which is posted to the UI thread, is printed and not rethrown.
	  */
	 public void loadurl(final WebView view, final String url) {
			// The thread only enqueues work. Both the message and the runnable go to the same
			// handler queue in order, so the spinner is shown before loadUrl runs.
			new Thread() {
			@Override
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
       * Looks up a ResourceBundle by base name and returns one key. A missing bundle or key raises
       * the unchecked MissingResourceException.
       */
      public static String getWebUrl(String propertiesName, String urlName)
      throws IOException {            
	    ResourceBundle bundle = ResourceBundle.getBundle (propertiesName);
	    return bundle.getString(urlName);     
      }
	 
	  /**
	   * Each alabHide method follows one rule. true sets INVISIBLE, which keeps the button's
	   * layout space, and false sets VISIBLE. A missing button is ignored.
	   */
	  public void alabHideButtonRight1(boolean  bSetHide){
		  	    Button  bt =alabGetButtonRight1();
		  	    if(bt!=null){
		  	    	if(bSetHide){

		  				bt.setVisibility(View.INVISIBLE);
		  	    	}
		  	    	else{
		  	    		bt.setVisibility(View.VISIBLE);
		  	    		
		  	    	} 
		  	    }
		  }
		  public void alabHideButtonRight2(boolean  bSetHide){
		  	    Button  bt =alabGetButtonRight2();
		  	    if(bt!=null ){
		  	    	if(bSetHide){
		  				bt.setVisibility(View.INVISIBLE);
		  	    		
		  	    	}
		  	    	else{
		  	    		bt.setVisibility(View.VISIBLE);
		  	    	} 
		  	    }
	    }
		  
		   public void alabHideButtonRight(boolean  bSetHide){
		  	    Button  bt =alabGetButtonRight();
		  	    if(bt!=null){
		  	    	if(bSetHide){
		  				bt.setVisibility(View.INVISIBLE);
		  	    	}
		  	    	else{
		  	    		bt.setVisibility(View.VISIBLE);
		  	    	} 
		  	    }
		   }
		   public void alabHideButtonLeft(boolean  bSetHide){
		  	    Button  bt =alabGetButtonLeft();
		  	    if(bt!=null){
		  	    	if(bSetHide){
		  				bt.setVisibility(View.INVISIBLE);
		  	    		
		  	    	}
		  	    	else{
		  	    		bt.setVisibility(View.VISIBLE);
		  	    	} 
		  	    }
		  }
		  public void alabHideButtonHome(boolean  bSetHide){
		  	    Button  bt =alabGetButtonHome();
		  	    if(bt!=null){
		  	    	if(bSetHide){
		  				bt.setVisibility(View.INVISIBLE);
		  	    	}
		  	    	else{
		  	    		bt.setVisibility(View.VISIBLE);
		  	    	} 
		  	    }
		  }
		  public void alabHideButtonLeftTop(boolean  bSetHide){
		  	    Button  bt =alabGetButtonLeftTop();
		  	    if(bt!=null){
		  	    	if(bSetHide){
		  				bt.setVisibility(View.INVISIBLE);
		  	    	}
		  	    	else{
		  	    		bt.setVisibility(View.VISIBLE);
		  	    	} 
		  	    }
		  }
		  /**
		   * 获取返回列表按钮对象
		   */	
		  public Button alabGetButtonLeft(){
		       return (Button)findViewById(R.id.btLeft);
		       
		  }
		  /**
		   * 获取主页按钮对象
		   */	
		  public Button alabGetButtonHome(){
		       return (Button)findViewById(R.id.btHome);
		       
		  }
		  /**
		   * 获取返回顶层列表按钮对象
		   */	
		  public Button alabGetButtonLeftTop(){
		       return (Button)findViewById(R.id.btLeftTop);
		       
		  }
		  
		  /**
		   * 获取右侧按钮对象
		   */	
		  public Button alabGetButtonRight(){
		       // The accessors map Right to btRight6, Right1 to btRight5 and Right2 to btRight4,
		       // the reverse of their numeric order.
		       return (Button)findViewById(R.id.btRight6);
		  }
		  /**
		   * 获取右侧按钮1对象
		   */	
		  public Button alabGetButtonRight1(){
		    
		       return (Button)findViewById(R.id.btRight5);
		  }
		  
		  /**
		   * 获取右侧按钮2对象
		   */	
		  public Button alabGetButtonRight2(){
		    
		       return (Button)findViewById(R.id.btRight4);
		  }
		  
	  
		  /**
		   * Returns false when txBarTitle1 is absent from the layout. No caller here checks the
		   * result.
		   */
		  public boolean alabSetBarTitleText(String titleText){
			    boolean ret=false;
			    TextView tv=(TextView)findViewById(R.id.txBarTitle1);
			    if(tv !=null){
			    	tv.setText(titleText);
			    	ret=true; 	
			    }
		        return ret;
		  }

	  public void run() {

	 
		  
	  }

		    private Handler initHandler() {
		    	 // Created inside init on the UI thread, so messages sent from loadurl's
		    	 // background thread are handled on that thread.
		    	 handler = new Handler() {
		 				@Override
		 				public void handleMessage(Message msg) {
		 					
		 					if (!Thread.currentThread().isInterrupted()) {
		 						// Bar states by code. 2: Home only, 消息提醒. 3: LeftTop only,
		 						// 询价单报价详情. 4: Left, Right1 and Right2, 详情. 6: Left and Right, 详情.
		 						// 9: Left only, 详情. Other codes change nothing.
		 						switch (msg.what) {
		 						case 0:
		 							try {
		 								// A failure to show or hide the dialog is printed and does
		 								// not stop message handling.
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
		 						case 2:
		 							     alabHideButtonLeft(true);	
		 								 alabHideButtonRight(true);
		 								
		 								 alabHideButtonRight1(true);
		 								 alabHideButtonRight2(true);
		 								 alabHideButtonHome(false);
		 								 alabHideButtonLeftTop(true);
		 								 alabSetBarTitleText("消息提醒");
		 							break;
		 						case 3:
		 							     alabHideButtonLeft(true);	
		 								 alabHideButtonRight(true);
		 								
		 								 alabHideButtonRight1(true);
		 								 alabHideButtonRight2(true);
		 								 alabHideButtonHome(true);
		 								 alabHideButtonLeftTop(false);
		 								 alabSetBarTitleText("询价单报价详情");
		 							break;
		 						case 4:
		 							     alabHideButtonLeft(false);	
		 								 alabHideButtonRight(true);
		 								
		 								 alabHideButtonRight1(false);
		 								 alabHideButtonRight2(false);
		 								 alabHideButtonHome(true);
		 								 alabHideButtonLeftTop(true);
		 								 alabSetBarTitleText("详情");
		 							break;
		 						case 6:
		 							     alabHideButtonLeft(false);	
		 								 alabHideButtonRight(false);
		 								 alabHideButtonRight1(true);
		 								 alabHideButtonRight2(true);
		 								 alabHideButtonHome(true);
		 								 alabHideButtonLeftTop(true);
		 								 alabSetBarTitleText("详情");
		 								 break;
		 						case 9:
		 						    alabHideButtonLeft(false);	
		 							alabHideButtonRight(true);
		 							alabHideButtonRight1(true);
		 							alabHideButtonRight2(true);
		 							alabHideButtonHome(true);
		 							alabHideButtonLeftTop(true);
		 							alabSetBarTitleText("详情");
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
		    
		    
		    
		    /**
		     * Dismisses the dialog, showing or hidden, so it does not outlive the activity's
		     * window.
		     */
		    protected void onDestroy(){
		    	    super.onDestroy(); 
		    	    if(pd !=null){
		    	    	pd.dismiss();
		    	    }
		    } 
		    
		    public boolean onKeyDown(int keyCode, KeyEvent event)
	 	    {  
	 			// Handled only for Back once a page URL exists. Otherwise the default key handling
	 			// runs.
	 			if (keyCode == KeyEvent.KEYCODE_BACK && webView.getUrl() != null) {
	 				
	 			  
	 			  
	 		    	  // loadurl is asynchronous, so every getUrl call in this method sees the page
	 		    	  // that was showing when the key was pressed. A match here steps back from
	 		    	  // the item list to the goods list.
	 		    	  if(webView.getUrl().indexOf("getInquiryGoodOrderItemList.html")>0){
	 		    			   loadurl(webView,"file:///android_asset/getInquiryGoodList.html");
	 		    			   alabSetBarTitleText("详情");	
	 		   				   alabHideButtonRight(true);
	 		   				   alabHideButtonLeft(false);
	 		   				   
	 		   				    alabHideButtonLeftTop(true);	
	 		   				   alabHideButtonRight1(true);
	 		   				   alabHideButtonRight2(true);
	 		   				 
	 		   				   alabHideButtonHome(true);
	 		   				   return true;
	 			    	  }
	 			       // Any page other than the reminder list returns to it with the list bar
	 			       // state. A URL that does not contain getInformationCueListT.html gives -1
	 			       // and so takes this branch.
	 			       if(webView.getUrl().indexOf("getInformationCueListT.html") <0){
	 			    	    loadurl(webView,"file:///android_asset/getInformationCueListT.html");
		    			    alabSetBarTitleText("信息提醒");	
			   				alabHideButtonRight(true);
			   				alabHideButtonLeft(true);
			   				
			   				
			   			    alabHideButtonRight1(true);
			   				alabHideButtonRight2(true);
			   				alabHideButtonLeftTop(true);
 		   				 
	 		   				alabHideButtonHome(false);
			   				return true;
	 			           
	 			       }
	 			       
		    		   // Already on the reminder list, so Back opens the main activity the same
		    		   // way the Home button does.
		    		   if(webView.getUrl().indexOf("getInformationCueListT.html")>0){
		    			   InformationCueListTActivity.this.startActivity(new Intent(InformationCueListTActivity.this,  miaoeMinActivity.class));
		                   miaoeActivity= (miaoeMinActivity)activityManager.getActivityByClassName(miaoeMinActivity.class);
		                   if(miaoeActivity!=null){
						    miaoeActivity.init();
		                   }
		    		       return true;
		    		   }	   			
	 			    }
	 			// Other keys, and Back before any URL is loaded, get the default handling.
	 			return super.onKeyDown(keyCode, event);
	 		}

	
	 
}
