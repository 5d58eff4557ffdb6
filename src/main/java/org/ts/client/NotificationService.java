/*
 * Keeps one XMPP connection to the push server in the background. onCreate registers
 * NotificationIQProvider so that incoming notification IQs are parsed. onStartCommand runs connect
 * on a worker thread when no connection exists. connect builds the connection, installs the IQ
 * handler, connects, registers an account the first time, then logs in with the stored
 * credentials. Each notification received is acknowledged and shown through Notifier on the main
 * thread.
 */
package org.ts.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler.Mode;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;

import tension.workflow.common.activitymanager.CommonLoginOff;

/**
 * 推送服务：以会员ID为帐号与推送服务器保持一个XMPP连接，没有保存的帐号时先注册；
 * 收到的通知IQ回复后交给Notifier显示。
 */
public class NotificationService extends Service {

	private static final String LOGTAG = LogUtil.makeLogTag(NotificationService.class);

	private static final String XMPP_RESOURCE_NAME = "AndroidpnClient";

	private SharedPreferences sharedPrefs;

	private Handler handler;

	/**
	 * Written by the connect thread and read on the main thread; volatile makes the new value
	 * visible across those threads.
	 */
	private volatile XMPPTCPConnection connection;

	@Override
	public void onCreate() {
		Log.d(LOGTAG, "onCreate()...");
		sharedPrefs = getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		handler = new Handler();
		// Registered globally with Smack, so the handler installed in connect receives
		// NotificationIQ objects it can cast.
		ProviderManager.addIQProvider(NotificationIQ.ELEMENT, NotificationIQ.NAMESPACE,
				new NotificationIQProvider());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOGTAG, "onStartCommand()...");
		if (connection == null) {
			new Thread() {
				public void run() {
					connect();
				}
			}.start();
		}
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(LOGTAG, "onDestroy()...");
		// Copied to a final local for the thread, which keeps the network shutdown off the main
		// thread.
		final XMPPTCPConnection oldConnection = connection;
		if (oldConnection != null) {
			new Thread() {
				public void run() {
					oldConnection.disconnect();
				}
			}.start();
		}
	}

	/**
	 * 连接推送服务器，未注册时注册帐号，然后登录
	 */
	private synchronized void connect() {
		// These defaults apply when ServiceManager has not yet written client_preferences.
		String xmppHost = sharedPrefs.getString(ServiceManager.XMPP_HOST, "localhost");
		int xmppPort = sharedPrefs.getInt(ServiceManager.XMPP_PORT, 5222);
		try {
			// The XMPP domain is the host name itself, and with security disabled the stream is
			// plain TCP.
			XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
					.setXmppDomain(xmppHost)
					.setHost(xmppHost)
					.setPort(xmppPort)
					.setSecurityMode(SecurityMode.disabled)
					.setResource(XMPP_RESOURCE_NAME)
					.build();
			connection = new XMPPTCPConnection(config);
			// Async mode lets Smack run this off its reader thread; set-type IQs with this element
			// and namespace come here.
			connection.registerIQRequestHandler(new AbstractIqRequestHandler(NotificationIQ.ELEMENT,
					NotificationIQ.NAMESPACE, IQ.Type.set, Mode.async) {
				@Override
				public IQ handleIQRequest(IQ iqRequest) {
					final NotificationIQ notification = (NotificationIQ) iqRequest;
					// Posted to the handler made in onCreate, so Notifier runs on the main thread.
					handler.post(new Runnable() {
						public void run() {
							new Notifier(NotificationService.this).notify(notification.getId(),
									notification.getApiKey(), notification.getTitle(),
									notification.getMessage(), notification.getUri());
						}
					});
					// The empty result IQ acknowledges the set request to the server.
					return IQ.createResultIQ(iqRequest);
				}
			});
			connection.connect();
			Log.i(LOGTAG, "XMPP connected successfully");

			// Registration runs only when either saved key is missing, for example after
			// removeXmppUserData.
			if (!isRegistered()) {
				// 帐号为会员ID，密码随机生成后保存
				String newUsername = sharedPrefs.getString(ServiceManager.MEMBER_ID, null);
				// A random UUID with its dashes removed, giving 32 hex characters.
				String newPassword = UUID.randomUUID().toString().replaceAll("-", "");
				AccountManager accountManager = AccountManager.getInstance(connection);
				// 推送服务器不使用TLS
				accountManager.sensitiveOperationOverInsecureConnection(true);
				accountManager.createAccount(Localpart.from(newUsername), newPassword);
				Log.i(LOGTAG, "Account registered successfully");
				// Saved only after createAccount returns, so a failed registration is retried on
				// the next connect.
				sharedPrefs.edit()
						.putString(CommonLoginOff.XMPP_USERNAME, newUsername)
						.putString(CommonLoginOff.XMPP_PASSWORD, newPassword)
						.commit();
			}

			// Uses the saved credentials, whether they were just registered or come from an
			// earlier run.
			connection.login(sharedPrefs.getString(CommonLoginOff.XMPP_USERNAME, ""),
					sharedPrefs.getString(CommonLoginOff.XMPP_PASSWORD, ""));
			Log.i(LOGTAG, "Logged in successfully");
		} catch (Exception e) {
			Log.e(LOGTAG, "XMPP connection failed", e);
		}
	}

	private boolean isRegistered() {
		return sharedPrefs.contains(CommonLoginOff.XMPP_USERNAME)
				&& sharedPrefs.contains(CommonLoginOff.XMPP_PASSWORD);
	}
}
