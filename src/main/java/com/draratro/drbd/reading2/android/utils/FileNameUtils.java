/*
 * Splits a '/'-separated path into its last segment and that segment's extension.
 */
package com.draratro.drbd.reading2.android.utils;

/**
 * Utility class to handle File Name
 */
public class FileNameUtils {

	public static String getFileExtension(String fileName) {
		String name = getFileName(fileName);
		// Only the last segment is searched, so "a.b/c" yields "" rather than "b/c".
		int index = name.lastIndexOf(".");
		return (index == -1) ? "" : name.substring(index + 1);
	}

	public static String getFileName(String fullFileName) {
		int index = fullFileName.lastIndexOf('/');
		return (index == -1) ? fullFileName : fullFileName.substring(index + 1);
	}

}
