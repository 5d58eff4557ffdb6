/*
 * Runs the "my seedlings" screen. A WebView shows local asset pages for listing, viewing and
 * editing the user's product entries, and a native title bar, search box and status spinner drive
 * those pages through javascript: calls. Page loads go through loadurl, which shows the progress
 * dialog with handler message 0; the WebChromeClient hides it with message 1 at full progress. The
 * same handler is also handed to the WebTimeClass bridge, and it switches bar buttons and title
 * between list, detail and edit modes and starts the picture picker or barcode scanner. A picked
 * or shot photo is downsampled, re-saved as JPEG, uploaded on a worker thread and announced to the
 * page with its server paths, while a scanned code goes to the page directly.
 */
package tension.workflow.miaoyi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.webviewmanager.WebTimeClass;
import tension.workflow.pic.FileUtil;
import tension.workflow.pic.FormFile;
import tension.workflow.pic.SelectPicPopupWindow;

/**
 * Every view change happens on the UI thread through handler; the worker threads in loadurl and
 * MyThread only post to it or run the upload.
 */
public class myProductListActivity extends Activity implements Runnable{
	private WebView webView;
	/**
	 * One dialog serves the whole screen: message 0 shows it and message 1 hides it, and hide
	 * keeps it for reuse until onDestroy dismisses it.
	 */
	private ProgressDialog pd;
	/**
	 * Created in initHandler on the UI thread. loadurl, the bridge and the upload worker all post
	 * to it, so it must exist before showWebView runs.
	 */
	private Handler handler;
	private ActivityManager activityManager = null; 
	private LinearLayout linearLayout1,linearLayout1_my;
	/**
	 * Image waiting for upload; onActivityResult sets it just before starting MyThread, which
	 * reads it.
	 */
	private File file;
	SharedPreferences shared;
	/**
	 * Camera photo path used when the picker returns an Intent without a data Uri; it is read,
	 * decoded and then deleted.
	 */
	public static String SD_CARD_TEMP_PHOTO_PATH;
	/**
	 * Filled from the ActivityManager whenever the user heads to the main screen, so init can be
	 * called on the instance it returns.
	 */
	private miaoeMinActivity miaoeActivity;
	
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_main);		
		shared=this.getSharedPreferences(UserInfo.DATA, MODE_PRIVATE);
		activityManager=ActivityManager.getScreenManager();
		activityManager.popActivitByClass(myProductListActivity.class);
		activityManager.pushActivity(this);
		
		// The search bar is shown only in list mode; the other header layout stays hidden on this
		// screen.
		linearLayout1_my = (LinearLayout) this.findViewById(R.id.linearLayout1_my);
		linearLayout1_my.setVisibility(View.VISIBLE);			
		linearLayout1 = (LinearLayout) this.findViewById(R.id.linearLayout1);
		linearLayout1.setVisibility(View.GONE);		
		Intent intent = this.getIntent();
		Bundle result = intent.getExtras();  
		pd = new ProgressDialog(this);// 创建ProgressDialog对象
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 圆圈风格																												
		pd.setMessage("数据加载中，请稍候。");
		webView=(WebView) this.findViewById(R.id.mywebView);
/*Bar基本事件：*/		
		this.alabSetBarTitleText("我的苗木");
		/*左侧按扭是对回退动作的处理*/			
		Button alabButtonLeft = this.alabGetButtonLeft();
		// Returns to the list by calling toGoodList in the page directly with loadUrl, so no
		// dialog appears, and resets the bar to list mode with right and home shown and left
		// hidden.
		alabButtonLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.loadUrl("javascript:toGoodList()");
				myProductListActivity.this.alabHideButtonRight(false);
				myProductListActivity.this.alabHideButtonLeft(true);
				myProductListActivity.this.alabHideButtonHome(false);
				myProductListActivity.this.alabSetBarTitleText("我的苗木");
				linearLayout1_my.setVisibility(View.VISIBLE);		
			}
		});
		/*中间按扭是对主页对动作的处理*/	
		this.alabHideButtonHome(false);
		Button alabButtonHome = this.alabGetButtonHome();
		// Starts the main screen, then calls init on whatever miaoeMinActivity the manager
		// returns, if it returns one.
		alabButtonHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(myProductListActivity.this,miaoeMinActivity.class)); 
				miaoeActivity = (miaoeMinActivity) activityManager.getActivityByClassName(miaoeMinActivity.class);
				if(miaoeActivity!=null){
					miaoeActivity.init();
				}
			}
		});
		/*左上按扭是对提交页面动作的处理*/	
		this.alabHideButtonLeftTop(true);
		Button alabButtonLeftTop = this.alabGetButtonLeftTop();
		alabButtonLeftTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		/*右侧按扭是对属性功能动作的处理*/	
		Button alabButtonRight= this.alabGetButtonRight();
		// Switches to the add/edit form. It first passes '' and '1' to setPushValue in the current
		// page, then loads goodDetailForm.html, and sets the bar to edit mode with the search bar
		// hidden.
		alabButtonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadurl(webView,"javascript:setPushValue('','1')");				
				loadurl(webView,"file:///android_asset/goodDetailForm.html");//还原页面
				myProductListActivity.this.alabHideButtonRight(true);
				myProductListActivity.this.alabHideButtonLeft(false);
				myProductListActivity.this.alabHideButtonHome(true);
				myProductListActivity.this.alabSetBarTitleText("编辑苗木");
				linearLayout1_my.setVisibility(View.GONE);	
			}
		});
/*Bar基本事件结束 */	
		final EditText txtSel_mySel=(EditText) this.findViewById(R.id.txtSel_my);
		final Button btnSel_my=(Button) this.findViewById(R.id.btnSel_my);
		final Spinner   spinnerSel =(Spinner)this.findViewById(R.id.field_item_spinner_content_my);
		
		btnSel_my.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				onSelectedItemManager(txtSel_mySel,spinnerSel);
			}});
		
		// Any new status choice reruns the query with the current text, so picking a status
		// searches without pressing the button.
		spinnerSel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				parent.setVisibility(View.VISIBLE);
				onSelectedItemManager(txtSel_mySel,spinnerSel);
				
			}
			public void onNothingSelected(AdapterView<?> parent) {				
			}});
/*设置按钮初始显示状态*/
		this.alabHideButtonRight(false);
		this.alabHideButtonLeft(true);		
		Button bt2 = (Button)this.findViewById(R.id.btRight2);
		bt2.setVisibility(View.GONE);	
		
		initHandler();
		showWebView();
	}
	 
	/**
	 * Builds the query from the text box and the spinner label and calls inquiryGoodDetail on the
	 * list page. Labels map to server status codes: 审核中 becomes INTHEREVIEW, and 全部 becomes an
	 * empty string. A label outside the chain is sent as decoded.
	 */
	private void onSelectedItemManager(EditText txtSel_mySel,Spinner spinnerSel){
		String jsonStringName = "";
		String jsonStringType = "";
		try {
			// The typed name goes as it is; the status label is URL-decoded as gb2312 first, and if
			// the charset is not supported it stays empty and every status is queried.
			jsonStringName = txtSel_mySel.getText().toString();
			jsonStringType = URLDecoder.decode(spinnerSel.getSelectedItem().toString(),"gb2312");	
			if("全部".equals(jsonStringType))
				jsonStringType = "";
			else if("上架在售".equals(jsonStringType))
				jsonStringType = "PUTAWAY";
			else if("审核中".equals(jsonStringType))
				jsonStringType = "INTHEREVIEW";
			else if("下架".equals(jsonStringType))
				jsonStringType = "SOLDOUT";
			else if("被驳回".equals(jsonStringType))
				jsonStringType = "REJECTED";
			else if("待售".equals(jsonStringType))
				jsonStringType = "FORSALE";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Both values are escaped because they sit inside single-quoted JS strings, so a name like
		// it's becomes it\'s and cannot end the string early.
		loadurl(webView,"javascript:inquiryGoodDetail('"+escapeJs(jsonStringName)+"','"+escapeJs(jsonStringType)+"')");
	}
	
	/**
	 * 转义放入JS单引号字符串中的文本
	 */
	private static String escapeJs(String value){
		if(value==null){
			return null;
		}
		// Backslashes are doubled first so the ones added by the later replaces are not doubled
		// again. A null input returns null, which the caller's concatenation writes as the text
		// null.
		return value.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r");
	}
	
	/**
	 * WebView导入页面显示内容
	 */
	public void showWebView(){
		// Must run after initHandler, because the bridge, the WebChromeClient and loadurl all use
		// handler.
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);	        
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);	 
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(false);
		//载入JS接口
    	webView.addJavascriptInterface(new WebTimeClass(webView,handler, myProductListActivity.this), "AndroidClientJava");
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			       // Every navigation the page asks for is cancelled by returning true and
			       // replaced by a reload of the list page.
			       public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    	   loadurl(webView,"file:///android_asset/getGoodDetailList.html");
			    	   return true;
		           }
	    });
		webView.setWebChromeClient(new WebChromeClient() { 
            public void onProgressChanged(WebView view, int progress) {  
                  // Full progress sends message 1, which hides the dialog that loadurl showed.
                  if(progress==100){  
                	  handler.sendEmptyMessage(1);
                  }
                  super.onProgressChanged(view, progress);  
            }  
		});
		
		this.loadurl(webView,"file:///android_asset/getGoodDetailList.html");
             
	}
	
	public void loadurl(final WebView view, final String url) {
		// Each call starts a new thread that shows the dialog through the handler and then posts
		// loadUrl on the given view to the UI thread.
		new Thread() {
			public void run() {
				// Message 0 is queued before the load runnable, so the dialog is shown before
				// loadUrl runs on the UI thread.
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
 * 读取资源文件中的URL地址
 * @param filename 资源文件名
 * @param name 键名
 * @return
 * @throws IOException 
 */	
public static String getWebUrl(String filename,String name) throws IOException{
	String url = "";	
	// A missing bundle or key throws MissingResourceException, which is unchecked, not the
	// declared IOException.
	ResourceBundle rb = ResourceBundle.getBundle(filename);
	url = rb.getString(name);
	return url;
}
	
/*****************************************Bar基本事件定义开始*******************************************************/
	/**
	 * 设置是否隐藏右侧按钮
	 * @param bSetHide 设置是否隐藏
	 */
	public void alabHideButtonRight(boolean bSetHide){
		// INVISIBLE, not GONE, keeps the button's space in the bar so the title stays in place.
		// The three methods below follow the same pattern, and a null lookup is skipped.
		Button bt = this.alabGetButtonRight();
		if(bt!=null){
			if(bSetHide){
				bt.setVisibility(View.INVISIBLE);
			}else{
				bt.setVisibility(View.VISIBLE);
			}
		}	
	}
	public void alabHideButtonLeft(boolean bSetHide){
		Button bt = this.alabGetButtonLeft();
		if(bt!=null){
			if(bSetHide){
				bt.setVisibility(View.INVISIBLE);
			}else{
				bt.setVisibility(View.VISIBLE);
			}
		}	
	}
	
	public void alabHideButtonHome(boolean bSetHide){
		Button bt = this.alabGetButtonHome();
		if(bt!=null){
			if(bSetHide){
				bt.setVisibility(View.INVISIBLE);
			}else{
				bt.setVisibility(View.VISIBLE);
			}
		}	
	}
	
	public void alabHideButtonLeftTop(boolean bSetHide){
		Button bt = this.alabGetButtonLeftTop();
		if(bt!=null){
			if(bSetHide){
				bt.setVisibility(View.INVISIBLE);
			}else{
				bt.setVisibility(View.VISIBLE);
			}
		}	
	}
		
	/**
	 * Each getter looks the view up by id on every call; the right-hand button is btRight3, while
	 * btRight2 is hidden in onCreate.
	 */
	public Button alabGetButtonLeft(){
		return (Button)this.findViewById(R.id.btLeft);
	}
	
	public Button alabGetButtonHome(){
		return (Button)this.findViewById(R.id.btHome);
	}
	
	public Button alabGetButtonLeftTop(){
		return (Button)this.findViewById(R.id.btLeftTop);
	}
	
	public Button alabGetButtonRight(){
		return (Button)this.findViewById(R.id.btRight3);
	}		
	
	/**
	 * Returns false and changes nothing if the title view is absent.
	 */
	public boolean alabSetBarTitleText(String titleText){
		TextView tv = (TextView)this.findViewById(R.id.txBarTitle1);
		boolean bRet = false;
		if(tv!=null){
			tv.setText(titleText);
			bRet = true;
		}
		return bRet;
	}
	
/*****************************************Bar基本事件定义结束*******************************************************/
	        	
		@Override
		public void run() {
		}
		public void uploadFile(File imgPath) {
		    try {
		    	// Runs on the MyThread worker, so the blocking post stays off the UI thread. Any
		    	// exception, including a network failure, is printed and the page is not told.
		    	String requestUrl = 
		    		UserInfo.getWebServiceUrl("common", "webUrl")+"uploadFileAction!uploadGoodDetailImg.do";		
		    	SharedPreferences shared = this.getApplicationContext().getSharedPreferences(UserInfo.DATA, Activity.MODE_PRIVATE);
		    	// A missing login name gives null, which is still sent as the username parameter
		    	// and written into the image path.
		    	String userName = shared.getString(UserInfo.LOGINNAME, null);	
		        Map<String, String> params = new HashMap<String, String>();
		        params.put("username", userName); // 参数
		        // A random UUID with dashes removed, 32 hex characters, names both the uploaded
		        // file and its server folder.
		        String id = UUID.randomUUID().toString().replace("-", "");
		        String fileName=imgPath.getName();
		        // Keeps the extension with its dot, so 123.JPEG gives .JPEG. A name without a dot
		        // makes substring(-1) throw, and the catch then ends the upload.
		        fileName=fileName.substring(fileName.lastIndexOf("."));
		        FormFile formfile = new FormFile(id+fileName, imgPath, "image", 
		                "application/octet-stream");				// 文件
		        FileUtil.post(requestUrl, params, formfile);
		        
		        Date date = new Date();
				SimpleDateFormat myformat = new SimpleDateFormat("yyyy");
				String yers = myformat.format(date);
				
				// The local copy is deleted once post returns, so each upload removes the re-saved
				// file.
				imgPath.delete();
		        // The client builds the path /upload/<user>/<year>/<id>/ from the device year. The
		        // page gets the s_-prefixed name as the first argument and the plain name as the
		        // second.
		        String imgURLs = "/upload/"+userName+"/"+yers+"/"+id+"/";
		        // Runs on the MyThread worker, so the page is told on the UI thread.
		        final String newImage = "javascript:loadNewImage('"+imgURLs+"s_"+id+fileName+"','"+imgURLs+id+fileName+"')";
		        handler.post(new Runnable() {
		        	public void run() {
		        		webView.loadUrl(newImage);
		        	}
		        });
		    } catch (Exception ex) {
		        ex.printStackTrace();
		    }
		}
		/**
		 * Carries one upload. It reads file when it runs, so it must start only after file is set,
		 * and it sends message 1 whether or not uploadFile succeeded.
		 */
		private class MyThread extends Thread{
			public void run() {
				uploadFile(file);
				// 上传结束，隐藏选择图片后显示的进度条
				handler.sendEmptyMessage(1);
			} 
		}
		 /**
		  * Request 1 comes from message 3 (SelectPicPopupWindow) and request 2 from message 100
		  * (CaptureActivity). resultCode is not checked; only a null data Intent is skipped.
		  */
		 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			 super.onActivityResult(requestCode, resultCode, data);
			 Bitmap bmp;
		     switch (requestCode) {
			 	case 1:
			 		if(data!=null){
			 			// The dialog stays up until MyThread finishes and sends message 1.
			 			handler.sendEmptyMessage(0);
			 			String path;
			         	Uri mImageCaptureUri = data.getData();
				         if (mImageCaptureUri != null) {
				             try {
				            	 String[] proj = { MediaStore.Images.Media.DATA };
				            	 // Maps the content Uri to a file path by reading the MediaStore
				            	 // DATA column of the first row.
				            	 Cursor cursor = managedQuery(mImageCaptureUri, proj, null, null, null);
				            	 int column_index = cursor
				            	 .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				            	 cursor.moveToFirst();
				            	 path = cursor.getString(column_index);
				            	 // Decodes a downsampled copy and re-saves it as a new JPEG, so
				            	 // the upload never touches the original gallery file.
				            	 bmp = getimage(path);
				            	 path= SavePicInLocal(bmp);
								 file = new File(path);					            	 					 
				            	 new MyThread().start();			            	                 
				             } catch (Exception e) {
				                 e.printStackTrace();
				             }
				         } else {
				         	// Without a Uri the photo is expected at SD_CARD_TEMP_PHOTO_PATH. The
				         	// source is decoded and then deleted, and only a bitmap that decoded
				         	// is re-saved and uploaded.
				         	path=SD_CARD_TEMP_PHOTO_PATH;
								bmp = getimage(path);
								file = new File(path);
								file.delete();
				            	 if(bmp !=null){
				            		 path= SavePicInLocal(bmp);
				            		 //释放资源
				            		 bmp.recycle();
									 file = new File(path);					            	 					 
					            	 new MyThread().start();			            	 
				            	 }
				         }
			 		}
			         break;
			 	case 2:
			 		if(data!=null){
	    				// The scanner's barCode extra is escaped and passed to setDimensionaCodeID
	    				// in the current page.
	    				String barCode=data.getStringExtra("barCode");
	    				webView.loadUrl("javascript:setDimensionaCodeID('"+escapeJs(barCode)+"')");
					}
			 		break;

			 	default:
			 		break;
			 	}
		     }
	/**
	 * Scales to newWidth and keeps the aspect ratio: 800x600 to 400 gives temp 0.75, newHeight 300
	 * and both scales 0.5. The input bitmap is recycled, so callers must use only the returned
	 * one.
	 */
	public Bitmap ResizeBitmap (Bitmap bitmap ,int newWidth){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
	//高宽比
		float temp=(float)height/width;
		int newHeight= (int) (newWidth*temp);
		float scaleWidth = (float)newWidth/width;
		float scaleHeight = (float)newHeight/height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0,0,width,height,matrix, true);
			bitmap.recycle();
		return resizedBitmap;
	}
	/**
	 * Stretches any image to a fixed 170x170 whatever its shape; a 340x170 image scales by 0.5
	 * across and 1.0 down.
	 */
	private BitmapDrawable getMPic(Bitmap bitmapOrg){
		// 获取这个图片的宽和高
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		// 定义预转换成的图片的宽度和高度
		  DisplayMetrics dm = new DisplayMetrics();
		  getWindowManager().getDefaultDisplay().getMetrics(dm);
		int newWidth = 170;
		int newHeight = 170;
		// 计算缩放率，新尺寸除原始尺寸
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,width, height,matrix, true);
		return new BitmapDrawable(resizedBitmap);	
	}	
	/**
	 * Encodes at JPEG quality 100 into the miaoe folder of external storage, with the file named
	 * by the current milliseconds. It returns the path once named even if writing later fails, and
	 * an empty string if encoding or folder setup throws first.
	 */
	private String SavePicInLocal(Bitmap bitmap){	
		  String strFilePath = "";
		  BufferedOutputStream bos = null;
		  FileOutputStream fos = null;
		  ByteArrayOutputStream baos = null;
		  try {
		    baos = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		    byte[] buff = baos.toByteArray();
		    String oFilePath = Environment.getExternalStorageDirectory() + "/miaoe";
		    File oFile = new File(oFilePath);
		    if (!oFile.exists()) {
		      // mkdir creates only this last folder, so the storage root must already exist.
		      oFile.mkdir();
		    }
		    strFilePath = oFilePath + "/" + System.currentTimeMillis() + ".JPEG";
		    oFile = new File(strFilePath);
		    // A leftover file with the same millisecond name is removed so the new file starts
		    // empty.
		    oFile.delete();
		    if (!oFile.exists()) {
		      oFile.createNewFile();
		    }
		    fos = new FileOutputStream(oFile);
		    bos = new BufferedOutputStream(fos);
		    bos.write(buff); 
		  }catch (Exception e) {
		    e.printStackTrace();
		  }finally{
			// Each stream is closed in its own try, so a failure closing one still lets the others
			// close.
			if(baos!=null){
				 try {
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		    if(bos!=null){
			    try {
			    	bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(fos!=null){
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		  }
		  return strFilePath;
		}
	/**
	 * Decodes in two passes. The bounds-only pass fills outWidth and outHeight without pixels, and
	 * the real pass uses a sample size that keeps the image near 800*480 = 384000 pixels. Returns
	 * null if the file cannot be decoded.
	 */
	private Bitmap getimage(String srcPath) {
		 BitmapFactory.Options newOpts = new BitmapFactory.Options();
		 newOpts.inJustDecodeBounds = true;//只读边,不读内容
		 Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		 newOpts.inJustDecodeBounds = false;
		 //按800*480像素上限计算采样率
		 newOpts.inSampleSize = computeSampleSize(newOpts, -1, 800*480);
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		return bitmap;
		}
		/**
		 * Rounds the initial factor up to a power of two while it is at most 8, and otherwise up
		 * to a multiple of 8. A 3264x2448 photo gives initial 5, rounded to 8, decoding about
		 * 408x306; an initial 12 becomes 16.
		 */
		public int computeSampleSize(BitmapFactory.Options options,
		    int minSideLength, int maxNumOfPixels) {
		  int initialSize = computeInitialSampleSize(options, minSideLength,
		        maxNumOfPixels);

		  int roundedSize;
		  if (initialSize <= 8) {
		    roundedSize = 1;
		    while (roundedSize < initialSize) {
		      roundedSize <<= 1;
		    }
		  } else {
		    roundedSize = (initialSize + 7) / 8 * 8;
		  }

		  return roundedSize;
		}

		/**
		 * -1 means no limit. lowerBound is the smallest factor that meets the pixel cap,
		 * ceil(sqrt(w*h/max)). upperBound is the largest factor that keeps both sides at least
		 * minSideLength, or 128 when unlimited.
		 */
		private int computeInitialSampleSize(BitmapFactory.Options options,
		int minSideLength, int maxNumOfPixels) {
		  double w = options.outWidth;
		  double h = options.outHeight;

		  int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
		  .sqrt(w * h / maxNumOfPixels));
		  int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
		  .floor(w / minSideLength), Math.floor(h / minSideLength));

		  if (upperBound < lowerBound) {
		   // return the larger one when there is no overlapping zone.
		  return lowerBound;
		  }

		  // With only the pixel cap set, as getimage calls it, the result is lowerBound.
		  if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
		    return 1;
		  } else if (minSideLength == -1) {
		   return lowerBound;
		  } else {
		   return upperBound;
		  }
		 }
	/**
	 * Re-encodes at JPEG quality lowered by 10 per pass until the output is at most 100 KB by
	 * integer division, meaning under 103424 bytes. It then decodes the result back into a new
	 * bitmap.
	 */
	private Bitmap compressImage(Bitmap image) {
		  

		  ByteArrayOutputStream baos = new ByteArrayOutputStream();
		  image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		  int quality = 100;
		  while ( baos.toByteArray().length / 1024>100) {   //循环判断如果压缩后图片是否大于100kb,大于继续压缩         
		    baos.reset();//重置baos即清空baos
		    image.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中
		    quality -= 10;//每次都减少10
		  }
		  ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
		  return BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
		}
	/**
	 * Builds the UI-thread handler that the workers, the WebChromeClient and the page bridge post
	 * to. Codes 0 and 1 show and hide the dialog, and 6, 9 and 99 set list, detail and edit bar
	 * modes. Codes 3 and 100 start the picture picker and scanner, whose results return in
	 * onActivityResult.
	 */
	private Handler initHandler(){
		// 初始化handler
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if(Thread.currentThread().isInterrupted()){
					return;
				}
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
					// Code 2 changes only the title, while 99 also switches the buttons and hides
					// the search bar.
					case 2://编辑苗木
						myProductListActivity.this.alabSetBarTitleText("编辑苗木");
						break;
					case 3://选择图片
						// 显示选择框
						startActivityForResult(new Intent(myProductListActivity.this,SelectPicPopupWindow.class),1);
						break;	
					case 4://标题显示“选择标准名”
						myProductListActivity.this.alabSetBarTitleText("选择标准名");
						break;
					case 6://我的苗木
						myProductListActivity.this.alabHideButtonLeft(true);
						myProductListActivity.this.alabHideButtonRight(false);
						myProductListActivity.this.alabHideButtonHome(false);
						myProductListActivity.this.alabSetBarTitleText("我的苗木");
						linearLayout1_my.setVisibility(View.VISIBLE);		
						break;
					case 9://苗木详情
						myProductListActivity.this.alabHideButtonLeft(false);
						myProductListActivity.this.alabHideButtonRight(true);
						myProductListActivity.this.alabHideButtonHome(true);
						myProductListActivity.this.alabSetBarTitleText("苗木详情");
						linearLayout1_my.setVisibility(View.GONE);	
						break;
					case 99://编辑苗木
						myProductListActivity.this.alabHideButtonLeft(false);
						myProductListActivity.this.alabHideButtonRight(true);
						myProductListActivity.this.alabHideButtonHome(true);
						myProductListActivity.this.alabSetBarTitleText("编辑苗木");
						linearLayout1_my.setVisibility(View.GONE);	
						break;	
					case 100:
		    			startActivityForResult(new Intent(myProductListActivity.this, CaptureActivity.class), 2);
						break;				
					default:
						break;
				}
				super.handleMessage(msg);
		}
	};
		
		return handler;	
	}
	@Override
    protected void onDestroy() {
		// Dismissing the dialog here releases its window together with the activity.
		super.onDestroy();
		if(pd!=null){
			pd.dismiss();
		}
	}

	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.getUrl() != null)
		{
			// On back, any page other than the list returns to the list; from the list page it
			// goes to miaoeMinActivity. Before the first load getUrl is null and Back leaves the screen.
			if(webView.getUrl().indexOf("getGoodDetailList.html")<0){
				loadurl(webView,"file:///android_asset/getGoodDetailList.html");
				this.alabHideButtonRight(false);
				this.alabHideButtonLeft(true);
				this.alabHideButtonHome(false);
				this.alabSetBarTitleText("我的苗木");
				linearLayout1_my.setVisibility(View.VISIBLE);	
				return true;
			}
			// A URL that begins with the list page name (index 0) matches neither test and falls
			// through to the default Back handling.
			if(webView.getUrl().indexOf("getGoodDetailList.html")>0){
				// Takes the same path as the home button: it opens the main screen and calls init
				// on the instance the manager returns.
				startActivity(new Intent(this, miaoeMinActivity.class));
				miaoeActivity = (miaoeMinActivity) activityManager.getActivityByClassName(miaoeMinActivity.class);
				if(miaoeActivity!=null){
					miaoeActivity.init();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
