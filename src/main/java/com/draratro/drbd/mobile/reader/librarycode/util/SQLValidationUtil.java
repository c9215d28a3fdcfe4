/*
 * One case-insensitive pattern is searched for anywhere in the value, and any hit flags it.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import java.util.regex.Pattern;

/**
 * Screens a value before it is used in a query.
 */
public class SQLValidationUtil {

	/**
	 * A quote that closes a string and goes on with a condition or a comment, a statement
	 * separator followed by another statement, a UNION SELECT, or a block comment.
	 */
	private static final Pattern INJECTION = Pattern.compile(
			"(['\"]\\s*(or|and)\\s)"
			+ "|(['\"]\\s*--)"
			+ "|(;\\s*(select|insert|update|delete|drop|create|alter|attach|detach|pragma|replace)\\b)"
			+ "|(\\bunion\\s+(all\\s+)?select\\b)"
			+ "|(/\\*)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Returns true when the value looks like SQL injection; the callers then skip the query. A
	 * null value is not flagged.
	 */
	public static boolean checkSQLInjection(String value) {
		// Example: "x' OR 1=1" matches the quote-then-OR branch, while "O'Brien" does not, since
		// no or, and, or comment follows the quote.
		return value != null && INJECTION.matcher(value).find();
	}
}
