/*
 * A scan is one constructor call: it resets the stop flag, raises scanningFiles, walks depth-first
 * from rootDir and always lowers scanningFiles at the end. The flags are static and volatile, so
 * other threads can poll isScanningFiles() and ask for a stop with setStopScanState(true). The
 * exclude list is static too. processSDScanExcludeList() loads it and every folder reads it, which
 * is why both take its lock.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reading2.android.ReadingEnums;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Walks a folder and its subfolders for book files and hands each one to BookUtils, which adds
 * new books to the library through the thumbnail service. The constructor does the whole scan on
 * the calling thread.
 */
public class SDScanUtil {
	private static final String TAG = SDScanUtil.class.getSimpleName();

	/**
	 * Asset listing folders the scan leaves out, one per line, relative to the Reader folder.
	 * Empty lines and lines starting with '#' are ignored.
	 */
	private static final String EXCLUDE_LIST_ASSET = "sdscan_exclude_list.txt";

	/**
	 * Absolute paths; a folder is skipped only when its path matches one of them exactly.
	 */
	private static final Set<String> excludedDirs = new HashSet<String>();
	private static volatile boolean scanningFiles = false;
	private static volatile boolean stopScan = false;

	private final Context context;

	/**
	 * Told when a scan of the Reader folder has finished (see SDScanManager).
	 */
	public interface ScanCompleteListener {
		void afterScan();
	}

	public SDScanUtil(Context context, String rootDir) {
		this.context = context;
		// Cleared at the start, so a stop requested before the scan began has no effect.
		stopScan = false;
		scanningFiles = true;
		LogAdapter.info(TAG, "scan started: " + rootDir);
		try {
			scanDirectory(new File(rootDir));
		} catch (Exception e) {
			LogAdapter.errorWithException(TAG, "scan of " + rootDir, e);
		} finally {
			// Runs even when the walk throws, so isScanningFiles() never stays true after a scan.
			scanningFiles = false;
			LogAdapter.info(TAG, "scan finished: " + rootDir + (stopScan ? " (stopped)" : ""));
		}
	}

	public static boolean isScanningFiles() {
		return scanningFiles;
	}

	/**
	 * true asks a running scan to stop before the next file.
	 */
	public static void setStopScanState(boolean stop) {
		stopScan = stop;
	}

	/**
	 * Reads the exclude list from the assets. A missing asset leaves the list empty.
	 */
	public static void processSDScanExcludeList(AssetManager assets) {
		synchronized (excludedDirs) {
			// Clearing first makes a reload replace the list rather than add to it; an unreadable
			// asset leaves it empty.
			excludedDirs.clear();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(assets.open(EXCLUDE_LIST_ASSET), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("#")) {
						// Example: the line "Samples" becomes the absolute path of Samples inside
						// the Reader folder.
						excludedDirs.add(new File(StorageUtils.getReaderDir(), line).getAbsolutePath());
					}
				}
			} catch (IOException e) {
				LogAdapter.verbose(TAG, "no scan exclude list: " + e.getMessage());
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						// nothing more to read
					}
				}
			}
		}
	}

	private static boolean isExcluded(File dir) {
		synchronized (excludedDirs) {
			return excludedDirs.contains(dir.getAbsolutePath());
		}
	}

	/**
	 * Hidden entries and excluded folders are skipped, and so are files whose extension names
	 * no document type.
	 */
	private void scanDirectory(File dir) {
		// listFiles() gives null for an unreadable path or one that is not a folder.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		// Sorted by path, so books are found in the same order on every scan.
		Arrays.sort(files);
		for (File file : files) {
			// Checked for each entry, and again by each caller's loop after a nested return, so a
			// stop unwinds the whole walk.
			if (stopScan) {
				return;
			}
			String name = file.getName();
			if (name.startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				// Subfolders of an excluded folder are never entered, so they are excluded along
				// with it.
				if (!isExcluded(file)) {
					scanDirectory(file);
				}
			} else if (file.isFile()
					&& ReadingEnums.DocumentType.getTypeFromFileName(name) != ReadingEnums.DocumentType.UNKNOWN) {
				String path = file.getAbsolutePath();
				if (!TextUtils.isEmpty(path)) {
					BookUtils.addBookFromFileName(context, name, path, true, null);
				}
			}
		}
	}
}
