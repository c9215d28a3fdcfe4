/*
 * Encodes strings as UTF-8 with URLEncoder, then adjusts three characters so that only letters,
 * digits and "-._~" stay literal.
 */
package com.draratro.drbd.java.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding of strings as UTF-8, percent-encoding all but the unreserved characters
 * (letters, digits, '-', '.', '_', '~'), so the result also serves in signature base strings.
 */
public final class UrlEncoder {
	private UrlEncoder() {
	}

	/**
	 * Example: "a b*~" becomes "a%20b%2A~".
	 */
	public static String encode(String s) {
		try {
			// URLEncoder writes a space as '+', leaves '*' literal and escapes '~'; the three
			// replacements reverse those. A literal '+' in the input has already become "%2B", so
			// only spaces change.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new AssertionError(e);
		}
	}
}
