package com.jalviria.vacroncam3.tool;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP POST helper: sends a body as given and returns the reply body as text.
 */
public class webConnect {

	/**
	 * Posts body to url and returns the reply body.
	 *
	 * @param url         address to post to
	 * @param body        request body, sent as given (no encoding is added)
	 * @param headers     extra request headers, or null for none
	 * @param contentType Content-Type of the body, or null for a form body
	 *                    ("application/x-www-form-urlencoded;charset=" + charset)
	 * @param charset     charset of the body and of the reply
	 * @return the reply body
	 * @throws IOException on a connection error or a reply other than HTTP 200
	 */
	public String doPost(String url, String body, Map<String, String> headers, String contentType, String charset)
			throws IOException {
		byte[] bytes = body.getBytes(charset);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			if (contentType == null)
				contentType = "application/x-www-form-urlencoded;charset=" + charset;
			conn.setRequestProperty("Content-Type", contentType);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			Log.v("TAG", "webConnect doPost " + url);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			int status = conn.getResponseCode();
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) > 0) {
				reply.write(buffer, 0, len);
			}
			in.close();
			return new String(reply.toByteArray(), charset);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
