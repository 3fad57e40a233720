/*
 * Collects form fields as an ordered list of name and value pairs, taken from a servlet request or
 * added one at a time, and renders them as the body that HttpConnection.sendPost writes. Repeated
 * names are kept, each as its own pair.
 */
package com.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HttpParameter {

	private final List<String[]> pairs = new ArrayList<String[]>();

	/**
	 * Copies every value of every request parameter, so a name sent twice with different values
	 * yields two pairs.
	 */
	public HttpParameter add(HttpServletRequest req) {
		for (Map.Entry<String, String[]> entry : req.getParameterMap().entrySet()) {
			for (String value : entry.getValue()) {
				add(entry.getKey(), value);
			}
		}
		return this;
	}

	public HttpParameter add(String name, String value) {
		pairs.add(new String[] {name, value});
		return this;
	}

	/** the pairs as an application/x-www-form-urlencoded UTF-8 body */
	public String toQueryString() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String[] pair : pairs) {
			if (sb.length() > 0) sb.append("&");
			// Both name and value are encoded, so ("user pw", "a&b") becomes user+pw=a%26b. A null
			// name or value makes URLEncoder throw a NullPointerException.
			sb.append(URLEncoder.encode(pair[0], "UTF-8")).append("=").append(URLEncoder.encode(pair[1], "UTF-8"));
		}
		return sb.toString();
	}
}
