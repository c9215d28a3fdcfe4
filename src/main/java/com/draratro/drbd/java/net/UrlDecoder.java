/*
 * Decodes URL-encoded strings as UTF-8 through URLDecoder and wraps the checked encoding
 * exception, so callers need not handle it.
 */
package com.draratro.drbd.java.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Decoding of URL-encoded UTF-8 strings.
 */
public final class UrlDecoder {
	private UrlDecoder() {
	}

	/**
	 * Example: "http%3A%2F%2Fa%20b" becomes "http://a b"; '+' becomes a space.
	 */
	public static String decode(String s) {
		try {
			// Malformed escapes, such as a lone '%', make URLDecoder throw
			// IllegalArgumentException.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new AssertionError(e);
		}
	}
}
