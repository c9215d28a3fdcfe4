/*
 * Passes each error from the ErrorLogger interface straight to LogAdapter.errorWithException,
 * keeping the category as the tag.
 */
package com.draratro.drbd.reader.android.logging;

import com.draratro.drbd.java.util.log.ErrorLogger;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class ReaderLogBridge implements ErrorLogger {

	@Override
	public final void logError(String category, String detailed, Throwable tr) {
		LogAdapter.errorWithException(category, detailed, tr);
	}
}
