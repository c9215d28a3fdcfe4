/*
 * Normalizes text taken from documents in three layers. trimUnicodeWhitespace cuts a wider set of
 * blanks than String.trim(). cleanForInternal builds on it, turning controls and blank runs into
 * single spaces. cleanForExternal starts from that result and also drops private-use characters.
 * isUnicodeWhitespace is the one test of what counts as a blank for all of them.
 */
package com.draratro.drbd.reading2.android.utils;

import com.draratro.drbd.reading2.android.ReadingEnums;

/**
 * Text helpers for text taken from documents: selections, search matches and titles.
 */
public class StringUtils {

	/**
	 * True for null, "" or text made only of whitespace, Unicode spaces included.
	 */
	public static boolean isNullOrEmptyOrWhitespace(String text) {
		// Null is tested first because trimUnicodeWhitespace calls length() and so cannot take
		// null.
		return text == null || trimUnicodeWhitespace(text).length() == 0;
	}

	/**
	 * Removes leading and trailing whitespace, including Unicode spaces such as U+00A0 and the
	 * ideographic space U+3000, which String.trim() keeps.
	 */
	public static String trimUnicodeWhitespace(String text) {
		int start = 0;
		int end = text.length();
		// Moves start past leading blanks, then end back past trailing ones. For U+00A0, space, a,
		// b, U+3000 this gives start 2 and end 4, so the result is "ab". All-blank text ends with
		// start == end and gives "".
		while (start < end && isUnicodeWhitespace(text.charAt(start))) {
			start++;
		}
		while (end > start && isUnicodeWhitespace(text.charAt(end - 1))) {
			end--;
		}
		return text.substring(start, end);
	}

	/**
	 * Text as the document engine searches it: line breaks, tabs and other control characters
	 * become spaces, runs of whitespace one space, and the ends are trimmed. The same rules apply
	 * to every document type. Null stays null.
	 */
	public static String cleanForInternal(ReadingEnums.DocumentType documentType, String text) {
		if (text == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(text.length());
		// Collapses runs: for "a\r\n\tb" the three controls give one space, so the result is "a
		// b".
		boolean lastWasSpace = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// ISO controls include \n, \r and \t, which the blank test also covers, and others
			// such as U+0000, which it does not.
			if (Character.isISOControl(c) || isUnicodeWhitespace(c)) {
				if (!lastWasSpace) {
					result.append(' ');
				}
				lastWasSpace = true;
			} else {
				result.append(c);
				lastWasSpace = false;
			}
		}
		// A leading or trailing run still leaves one space at that end, and this trim removes it,
		// so "  x " gives "x".
		return trimUnicodeWhitespace(result.toString());
	}

	/**
	 * Text for other applications (web search, sharing, lists): as cleanForInternal, and
	 * private-use characters, which only the document's own fonts can show, are dropped.
	 */
	public static String cleanForExternal(ReadingEnums.DocumentType documentType, String text) {
		String cleaned = cleanForInternal(documentType, text);
		if (cleaned == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(cleaned.length());
		for (int i = 0; i < cleaned.length(); i++) {
			char c = cleaned.charAt(i);
			// Tests each UTF-16 unit on its own, so U+E000 is dropped. A character outside the BMP
			// is seen as two SURROGATE units and is kept.
			if (Character.getType(c) != Character.PRIVATE_USE) {
				result.append(c);
			}
		}
		// Trimmed again because dropping a private-use character at an end can uncover a space:
		// U+E000, space, a becomes " a", then "a".
		return trimUnicodeWhitespace(result.toString());
	}

	/**
	 * Union of two tests. isWhitespace misses no-break spaces such as U+00A0, and isSpaceChar
	 * misses \t and \n.
	 */
	private static boolean isUnicodeWhitespace(char c) {
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}
}
