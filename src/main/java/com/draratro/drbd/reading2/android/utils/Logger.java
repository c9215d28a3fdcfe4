/*
 * Static wrappers around android.util.Log that drop every message unless logging has been switched
 * on, and prefix each message with the calling thread's id.
 */
package com.draratro.drbd.reading2.android.utils;

import android.util.Log;

public class Logger {
	
	/**
	 * Starts false, so nothing is logged until setLoggingEnabled(true) is called.
	 */
	private static boolean enabled = false;

	public static void d(String tag, String message) {
		if (enabled) {
			// The prefix has no trailing space, so thread 5 with message "x" logs "[rvTID: 5]x".
			Log.d(tag, "[rvTID: " + Thread.currentThread().getId() + "]" + message);
		}
	}

	public static void e(String tag, String message) {
		if (enabled) {
			Log.e(tag, "[rvTID: " + Thread.currentThread().getId() + "]" + message);
		}
	}

	public static void i(String tag, String message) {
		if (enabled) {
			Log.i(tag, "[rvTID: " + Thread.currentThread().getId() + "]" + message);
		}
	}

	public static void setLoggingEnabled(boolean value) {
		enabled = value;
	}

	public static void v(String tag, String message) {
		if (enabled) {
			Log.v(tag, "[rvTID: " + Thread.currentThread().getId() + "]" + message);
		}
	}

	public static void w(String tag, String message) {
		if (enabled) {
			Log.w(tag, "[rvTID: " + Thread.currentThread().getId() + "]" + message);
		}
	}

}
