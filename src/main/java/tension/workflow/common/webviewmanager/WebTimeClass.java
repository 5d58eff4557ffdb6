/*
 * Exposes methods that page scripts call, since WebViewManager registers an instance as overtime:
 * a date picker that writes the chosen date back into the page, asset navigation, login id and
 * server URL lookups, and calls that only forward a numeric code to the supplied handler.
 * Forwarding posts a Runnable that then sends an empty message, so codes reach the handler's
 * thread in call order. With the handler WebViewManager supplies, only codes 0 (show progress) and
 * 1 (hide progress) have an effect.
 */
package tension.workflow.common.webviewmanager;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import tension.workflow.common.websessionmanage.UserInfo;

/**
 * 供页面调用的日期控件及界面控制接口
 */
public class WebTimeClass {
	private Handler handler = null;
	private WebView webView = null;
	private Context context=null;
	String date;
	String json_date;
	// DatePickerDialog用于设置日期的弹出框
	DatePickerDialog pickerDialog;

	public WebTimeClass(WebView wv, Handler hd, Context context) {
		this.webView = wv;
		this.handler = hd;
		this.context=context;
	}

	public void getDateTime(final String controlId) {
		handler.post(new Runnable() {
			public void run() {
				// The picker opens on the device's current date.
				Calendar cd = Calendar.getInstance();
				pickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						try {
							// monthOfYear is zero-based, hence the +1, and no part is zero-padded:
							// monthOfYear 2 with day 5 gives "<year>-3-5".
							date = String.valueOf(year) + "-" + String.valueOf((monthOfYear + 1)) + "-"
									+ String.valueOf(dayOfMonth);
							JSONObject map = new JSONObject();
							map.put("date", date);
							json_date = map.toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// date holds only digits and hyphens, so it is quoted directly, while
						// controlId comes from the page and goes through toJsString.
						webView.loadUrl("javascript:setDateTime('"+date+"',"+toJsString(controlId)+")");
					}
				}, cd.get(Calendar.YEAR), cd.get(Calendar.MONTH), cd.get(Calendar.DAY_OF_MONTH));
				pickerDialog.show();   //显示dialog 
			}
		});
	}

	// 生成单引号JS字符串字面量，字母数字以外的字符均以\\uXXXX形式转义
	private static String toJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}

	//显示顶部右上角操作按钮
	public void showTopBtn() {
		handler.post(new Runnable() {
			
			public void run() {
				handler.sendEmptyMessage(9);
			}
		});
	}
	
	//显示顶部左上角按钮
	public void showTopLeftBtn() {
		handler.post(new Runnable() {
			
			public void run() {
				
				handler.sendEmptyMessage(2);
			}
		});
	}
	/**
	 * 隐藏顶部左上角按钮
	 */
	public void hideTopLeftBtn() {
		handler.post(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(4);
			}
		});
	}
	
	/**
	 * 隐藏顶部右上角按钮
	 */
	public void hidenTopBtn() {
		handler.post(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(6);
			}
		});
	}
	
	/**
	 * 新增成功，关闭窗口
	 */
	public void addSuccessAndClose() {
		handler.post(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(8);
			}
		});
	}
	/**
	 * 新增出错
	 */
	public void addError() {
		handler.post(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(7);
			}
		});
	}

	/**
	 * 隐藏弹框
	 */
	public void hidenAlt() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		});
	}
	
	/**
	 * 提示框
	 * 
	 * @param msg
	 *            提示信息
	 */
	public void showAlert(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 选择图片
	 */
	public void selImg() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(3);
			}
		});
	}
	
	/**
	 * android直接跳转到具体页面
	 * @param url
	 */
	public void locationUrl(String url){
		// The path is relative to the app's assets folder, e.g. "form/a.html" loads that asset.
		String urlStr = "file:///android_asset/"+url;
		webView.loadUrl(urlStr);
	}
	
	/**
	 * 将页面传入的消息号发送给handler
	 */
	public void changHref(final int msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Any code passes through unchanged, so a page can also send 0 or 1 to show or
				// hide the progress dialog.
				handler.sendEmptyMessage(msg);
			}
		});
	}

	/**
	 * 当前登录帐号（LOGINID，游客为"0"），本地页面用它向服务器查询本人的数据
	 */
	public String getLoginId() {
		// Returns "" when the key was never stored.
		return context.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE).getString(UserInfo.LOGINID, "");
	}

	/**
	 * 服务器地址（common.properties的webUrl），本地页面向它请求数据
	 */
	public String getWebUrl() throws IOException {
		// Throws MissingResourceException when the common bundle or its webUrl key is missing.
		return UserInfo.getWebServiceUrl("common", "webUrl");
	}

	public void showTopBtn2() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(99);
			}
		});
		
	}
	
	public void showSDCodeID() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(100);
			}
		});
		
	}
}
