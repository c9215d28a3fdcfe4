/*
 * Sends Reader log messages to Android's Log with a "Reader:" tag prefix and the calling thread's
 * id, and can also append them to a per-day file in the SD card's ReaderDEBUG folder. Each level
 * first checks its own flag, then logLevel decides whether writeEventLog also runs. The flags
 * start false and only follow loggingEnabled after resetLogFlags, so callers set loggingEnabled
 * first and then reset; initialize sets the file level and creates the folder.
 */
package com.draratro.drbd.reader.android.support;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public final class LogAdapter {

	public static boolean loggingEnabled = false;

	private static boolean debugEnabled = false;
	/**
	 * These copy loggingEnabled once at class load, while it is still false; changing
	 * loggingEnabled later has no effect until resetLogFlags runs.
	 */
	private static boolean errorEnabled = loggingEnabled;
	private static boolean infoEnabled = loggingEnabled;
	private static boolean verboseEnabled = loggingEnabled;
	private static boolean warningEnabled = loggingEnabled;
	private static boolean assertEnabled = loggingEnabled;

	/**
	 * Base directory to hold debug files.
	 */
	private static final String debugDir = StorageUtils.getSdCardDir()
			+ "/ReaderDEBUG";

	/**
	 * Path prefix of the event log files.
	 */
	private static final String eventLogDir = debugDir + "/event";

	/**
	 * Logging level
	 */
	private static int logLevel;

	/**
	 * logLevel 0 keeps all output in Logcat only, 1 adds error and info lines to the file, and 2
	 * or more also adds debug, verbose and warning lines.
	 */
	public static void initialize(int logLevel) {
		LogAdapter.logLevel = logLevel;

		File dir = new File(debugDir);
		// mkdir returns false when the folder already exists or cannot be made; the message only
		// appears if errorEnabled is already set.
		if (!dir.mkdir()) {
			error("LogAdapter", "[" + dir.getPath()
					+ "] : Target directory can not be created -- "
					+ "may already be in existence.");
		}
	}

	/**
	 * Zero bytes become Ø, bytes 0x20 to 0x7E stay as characters, and the rest become hex escapes,
	 * so {0x41, 0x00, 0x0A} gives "AØ\x0A".
	 */
	public static String bytesToPrintable(byte[] bytes) {
		StringBuilder strbuf = new StringBuilder();
		for (byte c : bytes) {
			if (c == 0) {
				strbuf.append("Ø");
			} else if (0x20 <= c && c < 0x7F) {
				strbuf.append(new String(new byte[] { c }));
			} else {
				// Negative bytes format as their unsigned value, so -1 prints as \xFF.
				strbuf.append(String.format("\\x%02X", c));
			}
		}
		return strbuf.toString();
	}

	/**
	 * Must run after loggingEnabled changes; it is the only way the level flags pick up the new
	 * value, and it is also the only place debug gets enabled.
	 */
	public static void resetLogFlags() {
		debugEnabled = loggingEnabled;
		verboseEnabled = loggingEnabled;
		assertEnabled = loggingEnabled;
		infoEnabled = loggingEnabled;
		errorEnabled = loggingEnabled;
		warningEnabled = loggingEnabled;
	}

	public static void debug(String tag, String msg) {
		if (debugEnabled) {
			Log.d("Reader:" + tag, "[TID: " + Thread.currentThread().getId()
					+ "] " + msg);

			if (logLevel >= 2) {
				writeEventLog(tag, msg);
			}
		}
	}

	public static void d(String tag, String msg) {
		debug(tag, msg);
	}

	public static void error(String tag, String msg) {
		if (errorEnabled) {
			Log.e("Reader:" + tag, "[TID: " + Thread.currentThread().getId()
					+ "] " + msg);

			if (logLevel > 0) {
				writeEventLog(tag, msg);
			}
		}
	}

	public static void errorWithException(String tag, String msg, Throwable tr) {
		if (errorEnabled) {
			Log.e("Reader:" + tag, "[TID: " + Thread.currentThread().getId()
					+ "] " + msg, tr);

			if (logLevel > 0) {
				writeEventLog(tag, msg);
			}
		}
	}

	public static void dumpBytes(String tag, byte[] array, int length, int start) {
		int i;
		char bt;
		StringBuffer buf = new StringBuffer(1024);

		for (i = 0; i < start && i < length; i++) {
			bt = (char) array[i];
			// Flushes the buffer every 1024 characters so that no single logcat line grows too
			// long.
			if (i > 0 && (i % 1024) == 0) {
				verbose(tag, buf.toString());
				buf.delete(0, 1024);
			}

			// Characters outside printable ASCII 32 to 126 are shown as dots.
			if ((byte) bt < 32 || (byte) bt > 126) {
				bt = '.';
			}
			buf.append(bt);
		}

		if (buf.length() > 0) {
			verbose(tag, buf.toString());
		}
	}

	public static void info(String tag, String msg) {
		if (infoEnabled) {
			Log.i("Reader:" + tag, "[TID: " + Thread.currentThread().getId()
					+ "] " + msg);

			if (logLevel > 0) {
				writeEventLog(tag, msg);
			}
		}
	}

	public static void verbose(String tag, String msg) {
		if (verboseEnabled) {
			Log.v("Reader:" + tag, "[TID: " + Thread.currentThread().getId()
					+ "] " + msg);

			if (logLevel >= 2) {
				writeEventLog(tag, msg);
			}
		}
	}

	public static void warning(String tag, String msg) {
		if (warningEnabled) {
			Log.w("Reader:" + tag, "[TID: " + Thread.currentThread().getId()
					+ "] " + msg);

			if (logLevel >= 2) {
				writeEventLog(tag, msg);
			}
		}
	}

	/**
	 * Appends one line to ReaderDEBUG/event.MMDD.log, formatted as "MM-DD, HH:mm:ss.SSS, [tag],
	 * [TID: n] message" and ended with CRLF.
	 */
	private static void writeEventLog(String tag, String s) {

		try {

			boolean canWrite = false;

			// Calendar.MONTH counts from 0, hence the +1 to get 01 to 12.
			String path = eventLogDir + "."
					+ String.format("%02d", Calendar.getInstance().get(Calendar.MONTH) + 1)
					+ String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + ".log";

			/* Open the file for appending. */
			File file = new File(path);
			if (file.exists()) {
				if (file.isFile() && file.canWrite()) {
					canWrite = true;
				}
			} else {
				file.createNewFile();
			}

			if (canWrite) {
				// Opened in append mode so that earlier lines from the same day are kept; the file
				// is closed after each message.
				FileWriter fw = new FileWriter(file, true);

				/* Write data to the file. */
				fw.write(String.format("%02d", Calendar.getInstance().get(Calendar.MONTH) + 1) + "-"
						+ String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + ", "
						+ String.format("%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":"
						+ String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE)) + ":"
						+ String.format("%02d", Calendar.getInstance().get(Calendar.SECOND)) + "."
						+ String.format("%03d", Calendar.getInstance().get(Calendar.MILLISECOND)) + ", "
						+ "[" + tag + "], [TID: " + Thread.currentThread().getId() + "] " + s + "\r\n");

				fw.close();
			}

		} catch (IOException e) {
			// Reports straight to Log rather than through error(), which with logLevel above 0
			// would call writeEventLog again and could fail the same way.
			if (errorEnabled) {
				Log.e("Reader:LogAdapter", "[TID: " + Thread.currentThread().getId()
						+ "] can't write event log");
			}
		}
	}
}
