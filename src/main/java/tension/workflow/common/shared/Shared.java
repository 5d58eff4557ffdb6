/*
 * Writes and reads string settings in the private preferences file named by UserInfo.DATA, so
 * other code opening that file sees the same values. Because it is an Activity, it needs an
 * attached context before either call works.
 */
package tension.workflow.common.shared;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import tension.workflow.common.websessionmanage.UserInfo;

public class Shared extends Activity {
	public void putShared(String key, String value) {
		SharedPreferences sharedata = getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedata_edit = sharedata.edit();
		sharedata_edit.putString(key, value);
		sharedata_edit.commit();
	}

	public String getShared(String key, String value) {
		SharedPreferences sharedata = getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		// The second argument is the default returned when the key is absent.
		String data = sharedata.getString(key, value);
		Log.v("cola", "data = " + data);
		return data;
	}
}
