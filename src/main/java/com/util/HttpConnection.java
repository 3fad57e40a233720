/*
 * Sends a form as a UTF-8 URL-encoded POST and reads the whole answer back as UTF-8 text. Any
 * IOException, whether from connecting, writing, an HTTP status of 400 or more, or reading, comes
 * back as a fixed JSON failure with code Z00.1, so callers get a string instead of an I/O
 * exception.
 */
package com.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {

	/** posts the form and returns the answer's body, or a JSON error text when there is none */
	public String sendPost(String url, HttpParameter params) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(params.toQueryString().getBytes("UTF-8"));
			out.close();
			// A status of 400 or more becomes an IOException whose message is only "HTTP " and the
			// code, for example "HTTP 404". The catch below then reports it in the same form as a
			// refused connection.
			if (con.getResponseCode() >= 400) {
				throw new IOException(new StringBuilder("HTTP ").append(con.getResponseCode()).toString());
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads 4096-byte chunks until read gives -1. Decoding happens once at the end, so a
			// multi-byte UTF-8 character split across two chunks stays whole.
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			return new StringBuilder("{\"result\":false, \"code\":\"Z00.1\",\"msg\":\"Unknown Server Error:").append(e.getMessage()).append("\"}").toString();
		}
	}
}
