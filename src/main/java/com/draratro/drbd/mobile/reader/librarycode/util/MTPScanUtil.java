/*
 * Both public methods take the same route: they ask the media scanner to scan the path, which
 * adds, updates or drops the entry to match what is on disk.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * Keeps the media store, and with it the files a computer sees over MTP, in step with the book
 * files the library adds and deletes.
 */
public class MTPScanUtil {
	private static final String TAG = MTPScanUtil.class.getSimpleName();

	/**
	 * Announces a new or changed file.
	 */
	public static void addFileP(Context context, String path) {
		scan(context, path);
	}

	/**
	 * Announces a deleted file. Scanning a path whose file is gone drops its media store entry.
	 */
	public static void removeFileP(Context context, String path) {
		scan(context, path);
	}

	private static void scan(Context context, String path) {
		// A null context or an empty path is ignored quietly, so callers need no checks of their
		// own.
		if (context == null || TextUtils.isEmpty(path)) {
			return;
		}
		LogAdapter.verbose(TAG, "scanFile: " + path);
		try {
			// Null MIME types let the scanner infer the type from the file extension.
			MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path }, null, null);
		} catch (Exception e) {
			// Failures are logged only, so adding or deleting a book never fails because of the
			// scan.
			LogAdapter.errorWithException(TAG, "scanFile: " + path, e);
		}
	}
}
