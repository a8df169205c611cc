package com.zalnezo.wallite.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds the query part of a URL: the pairs in the order added, name=value joined by &amp;, both
 * URL-encoded as UTF-8. A null value, from a setting or -D property not given, is sent empty.
 */
public class QueryString {

	private StringBuilder query = new StringBuilder();

	public void add(String name, String value) {
		if (query.length() > 0) {
			query.append("&");
		}
		query.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append("=").append(
				URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
	}

	public String toString() {
		return query.toString();
	}
}
