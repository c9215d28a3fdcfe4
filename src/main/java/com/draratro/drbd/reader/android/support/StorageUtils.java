/*
 * Builds the Reader storage paths from the SD card root reported by SDCard, and checks free space
 * with StatFs. Every folder path is built by appending to getSdCardDir, so the Reader, cache,
 * preload and downloads folders all share one root. The space checks log sizes through
 * LogAdapter.verbose before they return.
 */
package com.draratro.drbd.reader.android.support;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.draratro.drbd.android.hardware.sdcard.SDCard;

import java.io.FileNotFoundException;

public class StorageUtils {

	private static final String tag = StorageUtils.class.getSimpleName();

	/**
	 * With a root of /sdcard this gives /sdcard/Reader; cache, preload and downloads each add one
	 * more level.
	 */
	public static String getReaderDir() {
		return getSdCardDir() + "/Reader";
	}

	public static String getCacheDir() {
		return getReaderDir() + "/cache";
	}

	public static String getPreloadDir() {
		return getReaderDir() + "/preload";
	}

	public static String getDownloadsDir() {
		return getReaderDir() + "/downloads";
	}

	/**
	 * Returns an empty string when the card cannot be found, so derived paths fall back to the
	 * filesystem root, such as /Reader/cache.
	 */
	public static String getSdCardDir() {
		String sdcard = "";

		try {
			sdcard = SDCard.getSDCardDir();
		} catch (FileNotFoundException e) {
			LogAdapter.errorWithException(tag, "Caught Exception: "
					+ e.toString(), e);
		}

		return sdcard;
	}

	/**
	 * Uses the same fallback, returning an empty string on FileNotFoundException.
	 */
	public static String getSdCardCacheDir(Context context) {
		String sdcard_cache = "";

		try {
			sdcard_cache = SDCard.getSDCardCacheDir(context);
		} catch (FileNotFoundException e) {
			LogAdapter.errorWithException(tag, "Caught Exception: "
					+ e.toString(), e);
		}

		return sdcard_cache;

	}

	public static boolean isInternalSpaceAvailable(Context context) {
		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = statFs.getBlockSize();
		// blockSize is a long, so the product is computed as a long and cannot overflow int.
		long availSize = statFs.getAvailableBlocks() * blockSize;
		String sizeStr = Formatter.formatFileSize(context, availSize);

		LogAdapter.verbose(
				tag,
				"isInternalSpaceAvailable(): " + sizeStr);
		// Only logged; a missing books.db reports length 0 and does not affect the result.
		sizeStr = Formatter.formatFileSize(context,
				context.getDatabasePath("books.db").length());
		LogAdapter
				.verbose(tag, "isInternalSpaceAvailable() db size is : "
						+ sizeStr);

		// The threshold is 5 MiB, 5,242,880 bytes; 1000 free blocks of 4096 bytes make 4,096,000,
		// so the result is false.
		return availSize > 5 * 1024 * 1024;
	}

	/**
	 * Logs the free space of the data partition.
	 */
	public static void logInternalStorage(Context context) {
		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		long availSize = statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
		LogAdapter.verbose(tag, "logInternalStorage(): " + Formatter.formatFileSize(context, availSize));
	}

	/**
	 * Logs the free space of the external storage.
	 */
	public static void logExternalStorage(Context context) {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long availSize = statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
		LogAdapter.verbose(tag, "logExternalStorage(): " + Formatter.formatFileSize(context, availSize));
	}

	public static boolean hasExternalSpace(Context context) {
		StatFs statFs = new StatFs(Environment
				.getExternalStorageDirectory().getPath());
		long blockSize = statFs.getBlockSize();
		long availSize = statFs.getAvailableBlocks() * blockSize;
		String sizeStr = Formatter.formatFileSize(context, availSize);

		LogAdapter.verbose(
				tag,
				"getHasExternalSpace(): " + sizeStr);

		// The external threshold is 2 MiB, 2,097,152 bytes; the check is strictly greater, so
		// exactly 2 MiB returns false.
		return availSize > 2 * 1024 * 1024;
	}
}
