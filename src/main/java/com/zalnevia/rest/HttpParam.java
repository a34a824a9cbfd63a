/*
 * Builds one URL query pair from a key and a value, percent-encoding each half as UTF-8.
 */
package com.zalnevia.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One query parameter of a REST call.
 */
public class HttpParam {

	private final String mKey;
	private final String mValue;

	public HttpParam(String key, String value) {
		mKey = key;
		mValue = value;
	}

	/**
	 * Returns "key=value" with both parts URL-encoded as UTF-8.
	 */
	public String getForUrl() {
		try {
			return URLEncoder.encode(mKey, "UTF-8") + "=" + URLEncoder.encode(mValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The JVM always supports UTF-8, so this branch only satisfies the checked exception.
			throw new RuntimeException(e);
		}
	}
}
