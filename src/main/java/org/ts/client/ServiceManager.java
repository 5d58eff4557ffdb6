/*
 * Writes the push settings and member ID that NotificationService reads into client_preferences,
 * then starts or stops that service. The constructor reads apiKey, xmppHost and xmppPort from the
 * raw androidpn properties resource, falling back to defaults. It commits them together with the
 * member ID, so it must run before startService.
 */
package org.ts.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

import tension.miaoyiclient.backlog.R;

/**
 * 推送服务管理：把推送服务器配置(R.raw.androidpn)和登录会员写入client_preferences，启动、停止推送服务
 */
public class ServiceManager {

	private static final String LOGTAG = LogUtil.makeLogTag(ServiceManager.class);

	public static final String API_KEY = "API_KEY";
	public static final String XMPP_HOST = "XMPP_HOST";
	public static final String XMPP_PORT = "XMPP_PORT";
	public static final String MEMBER_ID = "MEMBER_ID";
	public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";

	private Context context;

	private SharedPreferences sharedPrefs;

	public ServiceManager(Context context, String memberId) {
		this.context = context;
		Properties props = loadProperties();
		String apiKey = props.getProperty("apiKey", "");
		String xmppHost = props.getProperty("xmppHost", "127.0.0.1");
		String xmppPort = props.getProperty("xmppPort", "5222");
		Log.i(LOGTAG, "apiKey=" + apiKey + " xmppHost=" + xmppHost + " xmppPort=" + xmppPort);

		sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		editor.putString(API_KEY, apiKey);
		editor.putString(XMPP_HOST, xmppHost);
		// A non-numeric xmppPort makes Integer.parseInt throw out of the constructor before
		// commit, so nothing is saved.
		editor.putInt(XMPP_PORT, Integer.parseInt(xmppPort));
		editor.putString(MEMBER_ID, memberId);
		editor.commit();
	}

	/**
	 * 通知栏图标，Notifier读取
	 */
	public void setNotificationIcon(int iconId) {
		// commit writes synchronously, so the value is stored before this method returns.
		sharedPrefs.edit().putInt(NOTIFICATION_ICON, iconId).commit();
	}

	public void startService() {
		context.startService(new Intent(context, NotificationService.class));
	}

	public void stopService() {
		context.stopService(new Intent(context, NotificationService.class));
	}

	private Properties loadProperties() {
		Properties props = new Properties();
		try {
			InputStream in = context.getResources().openRawResource(R.raw.androidpn);
			props.load(in);
			in.close();
		} catch (Exception e) {
			// On failure the empty Properties makes every getProperty call in the constructor use
			// its default.
			Log.e(LOGTAG, "Could not find the properties file.", e);
		}
		return props;
	}
}
