package org.ts.client;

import android.content.Context;

public class ServiceManager {
	public ServiceManager(Context context, String memberId) {
	}

	public void setNotificationIcon(int iconId) {
	}

	public void startService() {
	}

	public void stopService() {
	}
}
