/*
 * Shows a short toast on every broadcast it receives, worded by whether ConnectivityManager
 * reports an active network. onReceive stores the context in mContext for showToast, so showToast
 * works only after a broadcast has arrived.
 */
package tension.workflow.wfactivitypackage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

public class NetworkReceiver extends BroadcastReceiver{

	protected Context mContext;
	public Handler loginHandler;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		mContext = context;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// 为NULL 则没有可用网络
		if (activeNetInfo == null) {
			showToast("提示", "网络不可用!请检查网络状态!");
		}else {
			showToast("提示", "网络恢复正常!");
		}	
	}

	/**
	 * Joins info and the text of object with a full-width colon, and shows nothing when object is
	 * null.
	 */
	public void showToast(String info,Object object) {
		if (object != null)
			Toast.makeText(mContext, info + "：" + object.toString(),
					Toast.LENGTH_SHORT).show();
	}


}
