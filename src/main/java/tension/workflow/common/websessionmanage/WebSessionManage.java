/*
 * Logs in by posting the login id and password as a UTF-8 form to the webloginUrl from the common
 * bundle, then saves the cookies the server set into the DATA preferences, where WebViewManager
 * reads them back to seed the WebView. A new HTTP client is made per call, and finally shuts down
 * its connections whether the request worked or threw.
 */
package tension.workflow.common.websessionmanage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 登录服务器并保存返回的Cookie，供WebView会话使用
 * 
 */
public class WebSessionManage {

	//登录
	public static void getWebSession(Context context, String loginId, String password) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(UserInfo.getWebServiceUrl("common", "webloginUrl"));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("loginId", loginId.trim()));
			params.add(new BasicNameValuePair("password", password.trim()));
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpclient.execute(httpPost);
			// Only the cookies gathered in the client's cookie store are used; when none came back
			// nothing is written, so earlier stored values stay.
			if (!httpclient.getCookieStore().getCookies().isEmpty()) {
				List<Cookie> clist = httpclient.getCookieStore().getCookies();
				String cookies = "";
		         for(Cookie sessionCookie : clist){    //将返回的Cookie保存到本地
		        	 	String cookieString = sessionCookie.getName() + "=" + sessionCookie.getValue()+ "; domain=" + sessionCookie.getDomain();
		        	 	// Each cookie adds one line, so two cookies give "A=1; domain=d\nB=2;
		        	 	// domain=d\n"; the trailing newline leaves no empty entry when
		        	 	// WebViewManager splits on \n.
		        	 	cookies += cookieString + "\n";
		            // 将sessionid保存到本地（每行一个Cookie），在需要的时候使用
		      		SharedPreferences sharedata = context.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
		      		SharedPreferences.Editor sharedata_editor = sharedata.edit();
		      		// Because this commit runs inside the loop, COOKIE ends up holding every
		      		// accumulated line, while DOMAIN ends up as the last cookie's domain.
		      		sharedata_editor.putString(UserInfo.COOKIE, cookies);
		      		sharedata_editor.putString(UserInfo.DOMAIN, sessionCookie.getDomain());
		      		sharedata_editor.commit();
		        }
			} 
		} catch (ClientProtocolException e) {
			// Failures are only printed; the caller gets no signal and goes on with whatever
			// cookies are already stored.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
