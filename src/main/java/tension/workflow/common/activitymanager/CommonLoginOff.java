/*
 * Clears notifications, login state and saved push credentials, and closes all activities through
 * ActivityManager. Notification tags are kept as a comma-separated list under
 * UserInfo.NOTIFICATIONIDS, which clearOneNotice edits and clearAllNotice removes.
 */
package tension.workflow.common.activitymanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import tension.workflow.common.isnull.StringUtils;
import tension.workflow.common.websessionmanage.UserInfo;

/**
 * 注销、退出及通知清理
 */
public class CommonLoginOff {
	public static final String XMPP_USERNAME = "XMPP_USERNAME";
	public static final String XMPP_PASSWORD = "XMPP_PASSWORD";
	private Context context;

	public CommonLoginOff(Context context) {
		this.context = context;
	}

	/**
	 * 清除所有通知及保存的通知标识
	 */
	public void clearAllNotice() {
		getNotificationManager().cancelAll();
		context.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE).edit()
				.remove(UserInfo.NOTIFICATIONIDS).commit();
	}

	/**
	 * 清除标识（bpmc|n|id）以该id结尾的通知
	 */
	public void clearOneNotice(String id) {
		if (StringUtils.isEmptyOrNull(id)) {
			return;
		}
		SharedPreferences shared = context.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		String tags = shared.getString(UserInfo.NOTIFICATIONIDS, "");
		StringBuilder kept = new StringBuilder();
		// Example: with tags ",bpmc|5|42,bpmc|6|43" and id "42", the notification with tag
		// "bpmc|5|42" and id 5 is cancelled and ",bpmc|6|43" is kept. The empty piece before the
		// first comma is skipped.
		for (String tag : tags.split(",")) {
			if (tag.length() == 0) {
				continue;
			}
			// A limit of -1 keeps trailing empty parts, so a tag like "a|1|" still has three
			// parts.
			String[] parts = tag.split("\\|", -1);
			if (parts.length == 3 && parts[2].equals(id)) {
				getNotificationManager().cancel(tag, Integer.parseInt(parts[1]));
			} else {
				kept.append(",").append(tag);
			}
		}
		// The rebuilt list starts with a comma, which the empty-piece check tolerates on the next
		// call.
		shared.edit().putString(UserInfo.NOTIFICATIONIDS, kept.toString()).commit();
	}

	/**
	 * 退出程序，关闭所有界面
	 */
	public void exit() {
		ActivityManager.getScreenManager().popAllActivity();
	}

	/**
	 * 被迫下线：清除登录状态并关闭所有界面
	 */
	public void forceOut() {
		context.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE).edit()
				.putString(UserInfo.ISLOGOIN, "0").putString(UserInfo.ISLOGINOFF, "true").commit();
		exit();
	}

	/**
	 * 删除保存的推送帐号
	 */
	public void removeXmppUserData() {
		// Without these keys, NotificationService registers a new account on its next connect.
		context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit()
				.remove(XMPP_USERNAME).remove(XMPP_PASSWORD).commit();
	}

	public boolean isConnectInternet() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
