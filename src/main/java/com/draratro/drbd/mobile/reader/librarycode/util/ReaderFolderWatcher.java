/*
 * A FileObserver for the Reader folder alone, not its subfolders. Events for names that are not
 * book files are dropped. The rest go to BookUtils to add the book by its file name, or to
 * BookDbOperation to find the book and remove it. Events arrive on the observer's own thread, and
 * only after startWatching() has been called.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.Context;
import android.os.FileObserver;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reading2.android.ReadingEnums;

import java.io.File;
import java.util.Collections;

/**
 * Watches the Reader folder while the app runs: a book file written or moved into it is added to
 * the library, and a book file deleted or moved out of it is removed from the library.
 */
public class ReaderFolderWatcher extends FileObserver {
	private static final String TAG = ReaderFolderWatcher.class.getSimpleName();

	private final String folder;

	public ReaderFolderWatcher() {
		this(StorageUtils.getReaderDir());
	}

	private ReaderFolderWatcher(String folder) {
		// CLOSE_WRITE rather than CREATE, so a book is added only once its writer has closed it;
		// moves count as an add or a remove because the file enters or leaves the folder.
		super(folder, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.DELETE
				| FileObserver.MOVED_FROM);
		this.folder = folder;
	}

	@Override
	public void onEvent(int event, String name) {
		if (name == null
				|| ReadingEnums.DocumentType.getTypeFromFileName(name) == ReadingEnums.DocumentType.UNKNOWN) {
			return;
		}
		String fullPath = new File(folder, name).getAbsolutePath();
		Context context = SessionManager.getAppContext();
		try {
			// Masking with ALL_EVENTS drops any flag bits outside it, which would otherwise keep
			// the event from matching any case.
			switch (event & FileObserver.ALL_EVENTS) {
			case FileObserver.CLOSE_WRITE:
			case FileObserver.MOVED_TO:
				LogAdapter.verbose(TAG, "book added: " + fullPath);
				BookUtils.addBookFromFileName(context, name, fullPath, true, null);
				break;
			case FileObserver.DELETE:
			case FileObserver.MOVED_FROM:
				// The table is looked up by the path relative to the Reader folder, not by the
				// absolute path.
				Book book = BookDbOperation.getInstance().getBookByPath(FileUtil.convertPathToReaderRelative(fullPath));
				// A book the app removed itself is already gone from the table or has no path.
				if (book != null) {
					LogAdapter.verbose(TAG, "book removed: " + fullPath);
					BookUtils.doRemoveBookBatch(Collections.singleton(book.getPrimaryKey()), true);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Catching everything keeps one bad file from stopping the observer thread.
			LogAdapter.errorWithException(TAG, "onEvent " + event + ": " + fullPath, e);
		}
	}
}
