/*
 * Sends one HTTP POST as multipart/form-data, holding the text parameters followed by a single
 * file part, and returns the response body read as UTF-8.
 */
package tension.workflow.pic;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 以multipart/form-data方式上传参数及文件
 */
public class FileUtil {

	/**
	 * 提交参数和文件，返回服务器的应答文本
	 */
	public static String post(String url, Map<String, String> params, FormFile formFile) throws IOException {
		// The boundary includes the current time in milliseconds; the body must not contain that
		// string.
		String boundary = "---------" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// A null value is sent as an empty part.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"\r\n\r\n" + (entry.getValue() == null ? "" : entry.getValue()) + "\r\n").getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + formFile.getParameterName()
				+ "\"; filename=\"" + formFile.getFileName() + "\"\r\nContent-Type: " + formFile.getContentType()
				+ "\r\n\r\n").getBytes("UTF-8"));
		InputStream file = new FileInputStream(formFile.getFile());
		byte[] buffer = new byte[4096];
		int len;
		while ((len = file.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		file.close();
		// The closing delimiter is the boundary with two dashes on each side, after a line break
		// that ends the file data.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.flush();
		out.close();
		// Codes of 400 or more read the error stream instead, so the server's error text is
		// returned; when that stream is null the loop is skipped and the result is an empty
		// string.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		while (in != null && (len = in.read(buffer)) != -1) {
			reply.write(buffer, 0, len);
		}
		conn.disconnect();
		return reply.toString("UTF-8");
	}
}
