/*
 * Drives the login screen. Saved credentials are prefilled from shared preferences, and the input
 * is validated; if needed, a dialog asks for a mobile number. The login request then runs on a
 * worker thread, which passes loginHandler to LoginData. Messages on loginHandler show or hide the
 * progress dialog, and message 4 hands the outcome to updateLoginUI, which shows an error toast
 * or, on success, restarts the push service and opens miaoeMinActivity. A second button skips
 * login by resetting the stored user keys and opening the same activity.
 */
package tension.workflow.wfactivitypackage;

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
import tension.workflow.datamanage.LoginData;
import tension.workflow.miaoyi.miaoeMinActivity;

public class WfLogginActivity extends AbstractTemplateActivity implements
		Runnable {
	private ProgressDialog progressDialog;
	/**
	 * Written by run() on the worker thread and read by updateLoginUI on the main thread.
	 */
	private String loginResult;
	private String uloginId;
	private String upassword;
	private Boolean ismemory;
	private LoginData loginData;
	public static Cookie cookie = null;
	private Thread loginThread;
	private String moblie;
	/**
	 * Time of the last back press; starting at 0 makes the first press always show the exit toast.
	 */
	private long exitTime = 0;
	SharedPreferences sp;
	/**
	 * Assigned in initLoginHandler and used as the dialog context in the login click handler.
	 */
	private Context self;
	public Handler loginHandler;

	/**
	 * Called from onCreate, so the no-argument Handler binds to the main thread's looper. Message
	 * 0 shows the progress dialog, 1 hides it, and 4 hides it and then processes the result; other
	 * codes are ignored.
	 */
	private Handler initLoginHandler() {
		self = this;
		loginHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0: {
						try {
							progressDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					case 1: {
						try {
							progressDialog.hide();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					case 4: {
						try {
							progressDialog.hide();
						} catch (Exception e) {
							e.printStackTrace();
						}
						updateLoginUI();
					}
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
		return loginHandler;
	}

	@Override
	public void run() {
		try {
			// Runs on loginThread. If an exception is swallowed here, loginResult keeps its
			// previous value, which may be null.
			loginResult = getWebServiceInRunnable();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread via message 4 and sleeps there for one second first. Each known
	 * result string gets its own toast, and only "successed" moves on; null, empty or unknown
	 * strings do nothing.
	 */
	private void updateLoginUI() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (!StringUtils.isEmptyOrNull(loginResult)) {
			if (loginResult.equals("encerrected")) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"链接服务器失败，请检查网络或询问管理员", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			if (loginResult.equals("usererror")) {
				Toast toast = Toast.makeText(getApplicationContext(), "该用户不存在。",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			if (loginResult.equals("passerror")) {
				Toast toast = Toast.makeText(getApplicationContext(), "用户密码不正确。",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			if (loginResult.equals("unliked")) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"链接服务器失败，请检查网络是否正常。", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			if (loginResult.equals("disabled")) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"该帐号已被禁用，请联系管理员。", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			// Clears XMPP user data, then reads MEMBERID, which is null if it was never stored,
			// and uses it to build the ServiceManager.
			if (loginResult.equals("successed")) {
				CommonLoginOff comLogin = new CommonLoginOff(WfLogginActivity.this);
				comLogin.removeXmppUserData();
				SharedPreferences shared = getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
				
				String id = shared.getString(UserInfo.MEMBERID, null);
				ServiceManager serviceManager = new ServiceManager(this,id);
				serviceManager.setNotificationIcon(R.drawable.logo3);
				// Stops any running instance before starting it again for the member id just read.
				serviceManager.stopService();
				serviceManager.setNotificationIcon(R.drawable.logo3);
				serviceManager.startService();
				
				try {
					// Blocks the main thread for two more seconds before leaving the screen.
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				startActivity(new Intent(WfLogginActivity.this,miaoeMinActivity.class));
				try {
					this.finish();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and finishes the activity when the managed stack holds more
		// than one entry; the rest of onCreate still executes.
		IsUserLogin();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfloggin);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Covers every thread without its own handler, including loginThread.
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(getApplicationContext()));
		final EditText loginId = (EditText) findViewById(R.id.loginId);
		final EditText password = (EditText) findViewById(R.id.password);
		final CheckBox memory = (CheckBox) findViewById(R.id.chkpass);

		sp = getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);

		// Prefill happens only when the stored flag is exactly "1"; a missing key yields "" and
		// skips it.
		String checked = sp.getString(UserInfo.ISMEMORY, "");
		if (checked.equals("1")) {
			loginId.setText(sp.getString(UserInfo.LOGINNAME, ""));
			password.setText(sp.getString(UserInfo.LOGINPASSWORD, ""));
			memory.setChecked(true);
		}

		ImageButton loginButton = (ImageButton) findViewById(R.id.wfLogginBtn);
		if (loginButton != null) {
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final CommonLoginOff comLogin = new CommonLoginOff(WfLogginActivity.this);

					// 判断用户名是否为空
					if (StringUtils.isEmptyOrNull(loginId.getText())) {
						Toast toast = Toast.makeText(getApplicationContext(),
								"用户名不能为空。", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else if (StringUtils.isEmptyOrNull(password.getText())) {
						// 判断密码是否为空
						Toast toast = Toast.makeText(getApplicationContext(),
								"密码不能为空", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else if (!comLogin.isConnectInternet()) {
						Toast toast = Toast.makeText(getApplicationContext(),
								"链接服务器失败，请检查网络是否正常。", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						try {
							// Created on each click. When the dialog is not shown, its text stays
							// empty, so the mobile value sent is "".
							final EditText moblie = new EditText(self);
							moblie.setInputType(InputType.TYPE_CLASS_PHONE);
							// Gives the field an id so the dialog listener can look it up through
							// the dialog.
							moblie.setId(R.id.moblie);
							// The phone prompt appears only when "remember" is checked and no
							// mobile number is stored yet.
							if (memory.isChecked()
									&& StringUtils.isEmptyOrNull(sp.getString(
											UserInfo.MOBLIE, null))) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										self);
								builder.setTitle("请输入手机号码");
								builder.setIcon(android.R.drawable.ic_dialog_info);
								builder.setView(moblie);
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										EditText edit = (EditText) ((AlertDialog) dialog)
												.findViewById(R.id.moblie);
										String moStr = edit.getText()
												.toString();
										// For example, "13812345678" passes, while "10812345678"
										// fails because the second digit must be 1–9.
										if (!StringUtils.isEmptyOrNull(moStr)
												&& stringFilter(moStr)) {
											// The fields are set before Thread.start, so the
											// worker sees them, and message 0 shows the spinner
											// while it runs.
											loginHandler
													.sendEmptyMessage(0);
											setUloginId(loginId.getText()
													.toString());
											setUpassword(password.getText()
													.toString());
											setMoblie(moStr);
											setIsmemory(memory.isChecked());
											clearNotify();
											loginThread = new Thread(
													WfLogginActivity.this);
											loginThread.start();
										} else {
											Toast.makeText(getApplicationContext(), "手机号码错误!", Toast.LENGTH_SHORT)
													.show();
										}
									}
								};
								builder.setPositiveButton("确定", listener);
								builder.setNegativeButton("取消", null);
								builder.show();
							} else {
								loginHandler
										.sendEmptyMessage(0);
								setUloginId(loginId.getText().toString());
								setUpassword(password.getText().toString());
								setMoblie(moblie.getText().toString());
								setIsmemory(memory.isChecked());
								clearNotify();
								loginThread = new Thread(WfLogginActivity.this);
								loginThread.start();
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

		// Guest path: sets LOGINID, ISMEMORY and MEMBERTYPE to "0" and MEMBERID to null, commits
		// synchronously, then opens the main screen.
		Button loginButton2 = (Button) findViewById(R.id.wfLogginBtn2);
		if (loginButton2 != null) {
			loginButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SharedPreferences shared = getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
					SharedPreferences.Editor sharedata = shared.edit();
					sharedata.putString(UserInfo.LOGINID, "0");
					sharedata.putString(UserInfo.ISMEMORY, "0");
					sharedata.putString(UserInfo.MEMBERTYPE, "0");
					sharedata.putString(UserInfo.MEMBERID, null);
					sharedata.commit();
					
					startActivity(new Intent(WfLogginActivity.this,miaoeMinActivity.class));
					try {
						finish();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}

		// The dialog, handler and loginData are created before onCreate returns, so they exist
		// before any click can use them.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("登录中，请稍候。");
		initLoginHandler();
		loginData = new LoginData(this);
	}

	/**
	 * Uses the shared activity stack size to close this screen when other activities are already
	 * present.
	 */
	private void IsUserLogin() {
		ActivityManager activityManager = ActivityManager.getScreenManager();
		if (activityManager.getActivityStackSize() > 1) {
			finish();
		}
	}

	private void clearNotify() {
		CommonLoginOff commonLoginOff = new CommonLoginOff(this);
		commonLoginOff.clearAllNotice();
	}

	/**
	 * Runs on the worker thread and passes loginHandler so LoginData can post messages back to the
	 * UI.
	 */
	private String getWebServiceInRunnable() {
		return loginData.getLoginInfoByWebService(loginHandler, uloginId,
				upassword, ismemory, moblie);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog that is still showing so it does not outlive the activity's window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Needs two back presses within 2000 ms. Presses at 10000 and 11500 ms differ by 1500,
			// so the second one exits; presses at 10000 and 13000 ms differ by 3000, which only
			// shows the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出苗易网手机平台",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// Ends the whole process, not just this activity.
				System.exit(0);
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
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

	/**
	 * This setter and the other credential setters are filled by the click handlers just before
	 * the login thread starts.
	 */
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

	public static boolean stringFilter(String str) {
		boolean result = false;
		try {
			// Expects 11 digits starting with 1 followed by a non-zero digit.
			String regEx = "1[1-9]\\d{9}"; // 校验手机号码格式
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(str);
			// find() accepts a match anywhere, so "0013812345678" also passes. Any thrown error,
			// such as from a null string, returns false.
			result = m.find();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
}
