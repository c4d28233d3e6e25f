/*
 * Encodes a map as an application/x-www-form-urlencoded body and posts it through
 * HttpRequest.post, which throws on I/O failure or a non-2xx status.
 */
package com.caldavio.shared.http;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils {
	/**
	 * Posts params as a form to url and returns the response body.
	 */
	public static String getUrlByPost(String url, HashMap<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// A separator goes before every pair except the first, so {a=1, b=x y} becomes
			// a=1&b=x+y, in the map's iteration order.
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return HttpRequest.post(url, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"));
	}
}
