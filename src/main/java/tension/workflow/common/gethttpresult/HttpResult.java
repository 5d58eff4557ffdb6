/*
 * Sends a form POST and returns the response body as UTF-8 text, or null on a non-200 status or
 * any exception.
 */
package tension.workflow.common.gethttpresult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 向服务器发送请求并取得返回内容
 */
public class HttpResult {

	/**
	 * POST请求该地址，返回UTF-8文本；请求失败返回null
	 */
	public static String posturl(String url) {
		// Sends an empty request body.
		return posturl(url, "");
	}

	/**
	 * POST请求该地址，params（如 a=1&b=2，已编码）作为表单内容放在请求体中，不出现在地址里
	 */
	public static String posturl(String url, String params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Waits up to 10 s to connect and 30 s for each read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(params.getBytes("UTF-8"));
			os.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole body is collected as bytes before decoding, so multibyte characters split
			// across 4096-byte chunks still decode correctly.
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early returns.
				conn.disconnect();
			}
		}
	}
}
