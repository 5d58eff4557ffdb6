/*
 * Drives the sign-in screen: it restores remembered credentials from shared preferences, checks
 * the fields, and runs the web-service login on a background thread that calls run on this
 * activity. The thread stores its reply string in loginResult. loginHandler, built on the main
 * thread in onCreate, shows or hides the progress dialog. On message 4 it turns that reply into a
 * toast or, on success, restarts the push service and opens miaoeMinActivity. The credential
 * fields are set through the setters before each thread starts and are read by
 * getWebServiceInRunnable. A guest button and an automatic login on startup reach the same main
 * screen.
 */
package tension.workflow.wfactivitypackage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.cookie.Cookie;
import org.ts.client.ServiceManager;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.AbstractTemplateActivity;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.activitymanager.CommonLoginOff;
import tension.workflow.common.activitymanager.DefaultExceptionHandler;
import tension.workflow.common.isnull.StringUtils;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.datamanage.CopyOfLoginData;
import tension.workflow.miaoyi.miaoeMinActivity;

/**
 * 登录窗口
 * 登录成功后，进入应用系统首页
 */

public class CopyOfWfLogginActivity extends AbstractTemplateActivity implements
		Runnable {

	/**
	 * Time of the last back press that showed the exit hint; zero means none yet, so the first
	 * press always shows the hint.
	 */
	private long exitTime = 0;
	private ActivityManager activityManager = null;
	public static Cookie cookie = null;

	/**
	 * Spinner shown while a login runs; onCreate creates it before initLoginHandler and
	 * IsUserLogin, since the handler calls show on it and auto-login may send message 0 at once.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Bound to the main thread's looper because it is created in onCreate; the background call
	 * receives this same instance.
	 */
	public Handler loginHandler;
	/**
	 * Set in initLoginHandler; the click listener uses it as the context for the phone field and
	 * the dialog.
	 */
	private Context self;
	private Thread loginThread;
	/**
	 * Written by the background thread in run and read on the main thread in updateLoginUI; it
	 * stays null, or keeps its earlier value, if the call throws.
	 */
	private String loginResult;
	/**
	 * uloginId, upassword, moblie and ismemory are filled by the setters just before each thread
	 * starts and are read only in getWebServiceInRunnable.
	 */
	private String uloginId;
	private String upassword;
	private CopyOfLoginData loginData;

	private Boolean ismemory;
	private String moblie;

	SharedPreferences sp;

	/**
	 * Creates loginHandler and returns it; onCreate ignores the return value and relies on the
	 * field.
	 */
	private Handler initLoginHandler() {
		this.self = this;
		// 定义访问network的每个窗口都将需要的远程访问handler实现
		loginHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Message codes: 0 shows the dialog, 1 hides it, 4 hides it and then evaluates
				// loginResult; other codes are ignored. This class only sends 0 itself.
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						try {
							// 显示对话框
							progressDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 1:
						try {
							// 停止显示对话框
							progressDialog.hide();
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					case 4:
						try {
							progressDialog.hide();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs on the main thread after the dialog is hidden, so loginResult must
						// already hold the thread's reply.
						updateLoginUI();
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
		return loginHandler;
	}

	/**
	 * Body of loginThread; any exception is printed and swallowed, which leaves loginResult
	 * unchanged and sends no message from here.
	 */
	public void run() {
		try {
			loginResult = getWebServiceInRunnable();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateLoginUI() {
		try {
			// Blocks the main thread for one second before reading the reply.
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Each known reply string maps to one toast; an empty or null reply, or an unknown string,
		// shows nothing and leaves the screen as it is.
		if (!StringUtils.isEmptyOrNull(loginResult)) {
			if (loginResult.equals("encerrected")) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"链接服务器失败，请检查网络或询问管理员", Toast.LENGTH_LONG);
				// 显示位置
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			if (loginResult.equals("usererror")) {
				Toast toast = Toast.makeText(getApplicationContext(), "该用户不存在。",
						Toast.LENGTH_LONG);
				// 显示位置
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			if (loginResult.equals("passerror")) {
				Toast toast = Toast.makeText(getApplicationContext(), "用户密码不正确。",
						Toast.LENGTH_LONG);
				// 显示位置
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			if (loginResult.equals("unliked")) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"链接服务器失败，请检查网络是否正常。", Toast.LENGTH_LONG);
				// 显示位置
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			if (loginResult.equals("disabled")) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"该帐号已被禁用，请联系管理员。", Toast.LENGTH_LONG);
				// 显示位置
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

			// Only the success reply leaves this screen.
			if (loginResult.equals("successed")) {
				CommonLoginOff comLogin = new CommonLoginOff(this);
				comLogin.removeXmppUserData();
				// 先登录打开服务，然后跳转到主页面 start
				SharedPreferences shared = getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
				// Read back from preferences; if no member id is stored, null is passed to
				// ServiceManager.
				String id = shared.getString(UserInfo.MEMBERID, null);
				ServiceManager serviceManager = new ServiceManager(this, id);
				serviceManager.setNotificationIcon(R.drawable.logo3);
				// Stops the service and starts it again through this manager, which was built with
				// the id just read.
				serviceManager.stopService();
				serviceManager.setNotificationIcon(R.drawable.logo3);
				serviceManager.startService();
				try {
					// Waits two seconds on the main thread after starting the service and before
					// opening the main screen.
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// 先登录打开服务，然后跳转到主页面 end
				startActivity(new Intent(this, miaoeMinActivity.class));
				try {
					this.finish();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {

		// Must come before setContentView, because window features are fixed once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfloggin);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Installs the handler for every thread in the process, loginThread included.
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(
				this.getApplicationContext()));

		final EditText loginId = (EditText) findViewById(R.id.loginId);
		final EditText password = (EditText) findViewById(R.id.password);
		final CheckBox memory = (CheckBox) findViewById(R.id.chkpass);

		// 读取在sharepreference中保存上一次的登录信息
		sp = getSharedPreferences(UserInfo.DATA, Activity.MODE_PRIVATE);
		// Only the string "1" counts as remembered; a missing key gives "" and leaves the fields
		// empty.
		if (sp.getString(UserInfo.ISMEMORY, "").equals("1")) {
			loginId.setText(sp.getString(UserInfo.LOGINNAME, ""));
			password.setText(sp.getString(UserInfo.LOGINPASSWORD, ""));
			memory.setChecked(true);
		}

		// 2.设置登录按钮的动作
		ImageButton loginButton = (ImageButton) this
				.findViewById(R.id.wfLogginBtn);
		if (loginButton != null) {
			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {// 登录方法

					CommonLoginOff comLogin = new CommonLoginOff(
							CopyOfWfLogginActivity.this);

					// Checks run in order: empty id, empty password, then no network. Each one
					// stops with its own toast before any thread starts.
					if (StringUtils.isEmptyOrNull(loginId.getText())) {
						Toast toast = Toast.makeText(getApplicationContext(),
								"用户名不能为空。", Toast.LENGTH_LONG);
						// 显示位置
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else if (StringUtils.isEmptyOrNull(password.getText())) {
						Toast toast = Toast.makeText(getApplicationContext(),
								"密码不能为空", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);// 显示位置
						toast.show();
					} else if (!comLogin.isConnectInternet()) {
						Toast toast = Toast.makeText(getApplicationContext(),
								"链接服务器失败，请检查网络是否正常。", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);// 显示位置
						toast.show();
					} else {
						try {
							final EditText moblie = new EditText(self);
							moblie.setInputType(InputType.TYPE_CLASS_PHONE);
							// The id lets the dialog's OK handler find this field again through
							// the dialog.
							moblie.setId(R.id.editText2);
							// 选中记住密码时，手机号码不记住则提示手机，否则直接进行登录
							if (memory.isChecked()
									&& StringUtils.isEmptyOrNull(sp.getString(
											UserInfo.MOBLIE, null))) {
								// The phone prompt appears only when remember is checked and no
								// phone number is stored yet; otherwise login starts at once.
								AlertDialog.Builder builder = new AlertDialog.Builder(self);
								builder.setTitle("请输入手机号码");
								builder.setIcon(android.R.drawable.ic_dialog_info);
								builder.setView(moblie);
								builder.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												EditText mobileEdit = (EditText) ((AlertDialog) dialog)
														.findViewById(R.id.editText2);
												String mStr = mobileEdit.getText()
														.toString();
												// Starts the login only for a non-empty number that
												// passes stringFilter; otherwise a short toast is
												// shown and the dialog closes without logging in.
												if (!StringUtils
														.isEmptyOrNull(mStr)
														&& stringFilter(mStr)) {
													// beforehandler
													loginHandler
															.sendEmptyMessage(0);
													// loginThread过程中要传递的相关参数
													setUloginId(loginId
															.getText()
															.toString());
													setUpassword(password
															.getText()
															.toString());
													setMoblie(mStr);
													setIsmemory(memory
															.isChecked());
													// 清除所有通知
													clearNotify();
													// 启动异步顺序线程
													loginThread = new Thread(
															CopyOfWfLogginActivity.this);
													loginThread.start();
												} else {
													Toast.makeText(
															getApplicationContext(),
															"手机号码错误!",
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										});
								builder.setNegativeButton("取消", null);
								builder.show();
							} else {
								// beforehandler
								loginHandler
										.sendEmptyMessage(0);
								// loginThread过程中要传递的相关参数
								setUloginId(loginId.getText().toString());
								setUpassword(password.getText().toString());
								// This phone field was never shown, so the phone passed on is its
								// empty text.
								setMoblie(moblie.getText().toString());
								setIsmemory(memory.isChecked());
								// 清除所有通知
								clearNotify();
								// 启动异步顺序线程
								loginThread = new Thread(
										CopyOfWfLogginActivity.this);
								loginThread.start();
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}

					}
				}
			});
		}

		Button loginButton2 = (Button) this.findViewById(R.id.wfLogginBtn2);
		if (loginButton2 != null) {
			loginButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// 访客登录，不传参数
					SharedPreferences.Editor sharedata = getSharedPreferences(
							UserInfo.DATA, Context.MODE_PRIVATE).edit();// 获取编辑器
					// Guest login stores fixed "0" values and clears the member id; ISMEMORY "0"
					// means the next start neither restores the fields nor logs in automatically.
					sharedata.putString(UserInfo.LOGINID, "0");
					sharedata.putString(UserInfo.ISMEMORY, "0");
					sharedata.putString(UserInfo.MEMBERTYPE, "0");
					sharedata.putString(UserInfo.MEMBERID, null);
					// commit writes synchronously, so the values are saved before the main screen
					// starts.
					sharedata.commit();

					startActivity(new Intent(CopyOfWfLogginActivity.this,
							miaoeMinActivity.class));
					try {
						CopyOfWfLogginActivity.this.finish();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}

		// 3.プログレスダイアログの生成と初期化
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("登录中，请稍候。");
		// 4.远程访问的Handler生成
		initLoginHandler();
		// 4.远程数据的组装类
		loginData = new CopyOfLoginData(this);
		// 5.启动自动登录功能
		IsUserLogin();
	}

	private void IsUserLogin() {
		// 进行activity数量堆栈判断，当activity大于1时，说明系统已经运行
		ActivityManager activityManager = ActivityManager.getScreenManager();
		// More than one activity on the stack means the app is already running, so this screen
		// closes instead of logging in again.
		if (activityManager.getActivityStackSize() > 1) {
			finish();
		} else {
			sp = getSharedPreferences(UserInfo.DATA,
					Activity.MODE_PRIVATE);
			// Auto-login needs all three: remember flag "1", a logout flag other than "true", and
			// a stored member id. It reuses the saved name, password and phone.
			if (sp.getString(UserInfo.ISMEMORY, "").equals("1")&&!"true".equals(sp.getString(UserInfo.ISLOGINOFF, null))
					&& !StringUtils.isEmptyOrNull(sp.getString(
							UserInfo.MEMBERID, null))) {
				// beforehandler
				loginHandler.sendEmptyMessage(0);
				// loginThread过程中要传递的相关参数
				setUloginId(sp.getString(UserInfo.LOGINNAME, ""));
				setUpassword(sp.getString(UserInfo.LOGINPASSWORD, ""));
				setMoblie(sp.getString(UserInfo.MOBLIE, ""));
				setIsmemory(true);
				// 清除所有通知
				clearNotify();
				// 启动异步顺序线程
				loginThread = new Thread(CopyOfWfLogginActivity.this);
				loginThread.start();
			}
		}
	}

	/**
	 * 清除所有的通知
	 */
	private void clearNotify() {
		CommonLoginOff commonLoginOff = new CommonLoginOff(
				CopyOfWfLogginActivity.this);
		commonLoginOff.clearAllNotice();// 清除所有的通知
	}

	/**
	 * Runs on loginThread; the handler is passed together with the four fields set before the
	 * thread started.
	 */
	private String getWebServiceInRunnable() {
		// 也可以认为是专门用来访问network的函数。每个窗口可以有自己的名字和相关实现来区别。
		// 实际是访问网络的操作的地方。
		return this.loginData.getLoginInfoByWebService(this.loginHandler, this.uloginId,
				this.upassword, this.ismemory, this.moblie);
	}

	protected void onDestroy() {
		super.onDestroy();
		// 删除对话框
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// 系统规定在每次点击返回键时都会触发此事件
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Two presses within 2000 ms exit. A press at 10,000 ms shows the hint and stores that
			// time; a second press at 11,500 ms (1,500 apart) finishes and ends the process, while
			// one at 12,500 ms shows the hint again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(
						getApplicationContext(),
						"再按一次退出示例网手机平台", Toast.LENGTH_SHORT)
						.show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			// Back is consumed in both branches; other keys go to the default handling.
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public String getLoginResult() {
		return loginResult;
	}

	public void setLoginResult(String loginResult) {
		this.loginResult = loginResult;
	}

	public String getUloginId() {
		return uloginId;
	}

	public void setUloginId(String uloginId) {
		this.uloginId = uloginId;
	}

	public String getUpassword() {
		return upassword;
	}

	public void setUpassword(String upassword) {
		this.upassword = upassword;
	}

	public Boolean getIsmemory() {
		return ismemory;
	}

	public void setIsmemory(Boolean ismemory) {
		this.ismemory = ismemory;
	}

	public String getMoblie() {
		return moblie;
	}

	public void setMoblie(String moblie) {
		this.moblie = moblie;
	}

	/**
	 * 手机号码正则表达式验证
	 */
	public static boolean stringFilter(String str) {
		boolean flag = false;
		try {
			// Eleven digits: a 1, a digit from 1 to 9, then nine more. find accepts a match
			// anywhere, so "13812345678" and "a13812345678" pass, while "10123456789" and "12345"
			// fail.
			String regEx = "1[1-9]\\d{9}";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(str);
			flag = m.find();
		} catch (Throwable e) {
			// A null input throws inside matcher and is caught here, so the result stays false.
			e.printStackTrace();
		}
		return flag;
	}
}
