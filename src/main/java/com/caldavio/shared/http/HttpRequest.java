/*
 * Sends GET and POST requests over HttpURLConnection and returns the whole response body as UTF-8
 * text. Each request opens a connection with timeouts, passes it to readBody, and disconnects in a
 * finally block. readBody turns any non-2xx status into an IOException. sendJSONStringPost logs
 * failures and returns null, while sendGet and the package-level post throw.
 */
package com.caldavio.shared.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
	/**
	 * In milliseconds, set separately for connecting and for each read, so a slow transfer can
	 * take longer than this in total.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Returns the body of a GET of url.
	 */
	public String sendGet(String url) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			return readBody(connection);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Posts json as the body and returns the response body, or null when the post fails.
	 */
	public String sendJSONStringPost(String url, String json) {
		try {
			return post(url, "application/json", json.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e("HttpRequest", "POST " + url + ": " + e);
			return null;
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	/**
	 * The body of a 2xx response; any other status throws.
	 */
	private static String readBody(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		// Integer division keeps only the hundreds digit: 204 / 100 is 2 and passes, while 301 /
		// 100 is 3 and throws before any body is read.
		if (status / 100 != 2)
			throw new IOException("HTTP " + status);
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			body.write(buffer, 0, n);
		in.close();
		return body.toString("UTF-8");
	}

	static String post(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			return readBody(connection);
		} finally {
			connection.disconnect();
		}
	}
}
