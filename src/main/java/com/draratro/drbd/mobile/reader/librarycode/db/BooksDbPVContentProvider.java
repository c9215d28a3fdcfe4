/*
 * Serves the per-book settings URIs from BooksDbPVContentDescriptor on top of the books table.
 * Query and update both reduce a filepath URI to a reader-relative path matched against
 * extstorage, or an id URI to an _id match, and use the caller's own selection for any other URI.
 * Updates by path or id re-read the written row and queue an ExternalDbTask for it. When
 * request_sync is exactly "true", a query also queues a ReadPosition task before reading, and an
 * update queues one built from the stored position.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.draratro.drbd.java.util.DateUtils;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.callback.ReadPosition;
import com.draratro.drbd.mobile.reader.librarycode.callback.ReadingPositionSync;
import com.draratro.drbd.mobile.reader.librarycode.externaldb.ExternalDbTask;
import com.draratro.drbd.mobile.reader.librarycode.externaldb.ExternalDbTaskQueue;
import com.draratro.drbd.mobile.reader.librarycode.util.FileUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BooksDbPVContentProvider extends ContentProvider 
{
	@Override
	public boolean onCreate()
	{
		LogAdapter.verbose("BooksDbPVContentProvider", "onCreate()");

		return true;
	}

	/**
	 * Delete and insert are not supported and leave the table untouched.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String requestSyncParam = uri.getQueryParameter("request_sync");
		// A missing parameter, or any value other than the exact lower-case "true", means no sync.
		Boolean requestSync = (requestSyncParam != null) && requestSyncParam.equals("true");

		Cursor cursor = null;
		switch (BooksDbPVContentDescriptor.uriMatcher.match(uri)) {
		case 1: // book by file path
		{
			String path = uri.getLastPathSegment();
			// extstorage is compared against the reader-relative form of the path, so the segment
			// is converted before both the sync lookup and the query.
			path = FileUtil.convertPathToReaderRelative(path);
			if (requestSync)
			{
				queueBookInsert(BookDbOperation.getInstance().getBookByPath(path));
			}
			cursor = BookDbOperation.getInstance().queryBooks(projection, "extstorage=?", new String[] { String.valueOf(path) }, null, null, sortOrder);
			break;
		}
		case 2: // book by id
		{
			String id = uri.getLastPathSegment();
			if (requestSync)
			{
				// The sync lookup uses a null projection so the Book is built from every column,
				// regardless of the caller's projection. Its cursor is closed before the result
				// cursor is opened.
				Cursor bookCursor = BookDbOperation.getInstance().queryBooks(null, "_id=?", new String[] { id }, null, null, sortOrder);
				if (bookCursor != null)
				{
					if (bookCursor.moveToFirst())
					{
						queueBookInsert(new Book(bookCursor));
					}
					bookCursor.close();
				}
			}
			cursor = BookDbOperation.getInstance().queryBooks(projection, "_id=?", new String[] { id }, null, null, sortOrder);
			break;
		}
		// Code 0 and any URI that does not match at all land here and query with the caller's own
		// selection.
		default:
		{
			cursor = BookDbOperation.getInstance().queryBooks(projection, selection, selectionArgs, null, null, sortOrder);
			break;
		}
		}
		return cursor;
	}

	/**
	 * Wraps the book in a task with page index 0 and no location, percent or text, and hands it to
	 * a new ReadingPositionSync rather than to the scheduler used by queuePositionUpdate.
	 */
	private static void queueBookInsert(Book book)
	{
		ExternalTask task = new ExternalTask(8);
		ReadPosition payload = new ReadPosition();
		payload.setBook(book);
		payload.setPageIndex(0);
		task.setPayload(payload);
		new ReadingPositionSync(task);
	}

	/**
	 * Nothing is queued when the book has no stored position. Otherwise the task carries page
	 * index 1, the current time, the read level as the percent, and the position as text.
	 */
	private static void queuePositionUpdate(Book book)
	{
		byte[] position = book.getCurrent_pos();
		if (position != null)
		{
			ExternalTask task = new ExternalTask(8);
			ReadPosition payload = new ReadPosition();
			payload.setBook(book);
			payload.setPageIndex(1);
			payload.setText(DateUtils.nowIso8601());
			payload.setPercent((double) book.getRead_level());
			// Base64 output uses only ASCII letters, digits, '-' and '_', so it has no zero byte
			// and getPositionString returns it whole; the raw branch instead cuts the bytes at the
			// last zero.
			if (ReaderAppInfo.getReaderStoreInfo().isPositionBase64Encoded()) {
			    payload.setLocation(BooksDbPVContentDescriptor$Util.getPositionString(new String(Base64.encodeToString(position, Base64.URL_SAFE | Base64.NO_WRAP).getBytes()).getBytes()));
			} else {
                payload.setLocation(BooksDbPVContentDescriptor$Util.getPositionString(position));
			}
			task.setPayload(payload);
			ExternalTaskScheduler.getInstance().addTask(task);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Values for columns the books table does not have are dropped
		List<String> activeBookTableColumnsList = BookDbOperation.getInstance().getColumnNames("books");
		Set<Map.Entry<String, Object>> valueSet = values.valueSet();
		Iterator<Map.Entry<String, Object>> iter = valueSet.iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, Object> next = iter.next();
			String key = next.getKey();
			// Column names are compared exactly, so a key that differs only in case is removed.
			if (!activeBookTableColumnsList.contains(key))
			{
				LogAdapter.debug("BooksDbPVContentProvider", "update: removing " + key + "='" + values.get(key) + "' from values");
				iter.remove();
			}
		}
		
		String requestSyncParam = uri.getQueryParameter("request_sync");
		Boolean requestSync = (requestSyncParam != null) && requestSyncParam.equals("true");
		LogAdapter.debug("BooksDbPVContentProvider", "update: requestSync: " + requestSync + ", uri: " + uri + ", values: " + values);
		int result = 0;
		switch (BooksDbPVContentDescriptor.uriMatcher.match(uri)) {
		case 1: // book by file path
		{
			String path = uri.getLastPathSegment();
			path = FileUtil.convertPathToReaderRelative(path);
			// The row is written before it is read back, so the Book passed to the task and to the
			// sync carries the new values.
			result = BookDbOperation.getInstance().plainupdate("books", values, "extstorage=?", new String[] { String.valueOf(path) });
			Book book = BookDbOperation.getInstance().getBookByPath(path);
			// Task code 2 is queued after every filepath or id update, whether or not sync was
			// requested, with the book's storage path as its database location.
			ExternalDbTask task = new ExternalDbTask(2);
			task.setDbLocation(book.getStorage_path());
			task.resetStatus();
			task.setData(book);
			ExternalDbTaskQueue.getInstance().enqueue(task);
			if (requestSync)
			{
				queuePositionUpdate(book);
			}
			break;
		}
		case 2: // book by id
		{
			String id = uri.getLastPathSegment();
			result = BookDbOperation.getInstance().plainupdate("books", values, "_id=?", new String[] {id});
			// As in query, the re-read uses a null projection so the Book sees every column; if no
			// row has this id, nothing is queued and the update count is still returned.
			Cursor bookCursor = BookDbOperation.getInstance().queryBooks(null, "_id=?", new String[] {id}, null, null, null);
			if (bookCursor != null)
			{
				if (bookCursor.moveToFirst())
				{
					Book book = new Book(bookCursor);
					ExternalDbTask task = new ExternalDbTask(2);
					task.setDbLocation(book.getStorage_path());
					task.resetStatus();
					task.setData(book);
					ExternalDbTaskQueue.getInstance().enqueue(task);
					if (requestSync)
					{
						queuePositionUpdate(book);
					}
				}
				bookCursor.close();
			}
			break;
		}
		default:
		{
			// Updates with the caller's selection queue no external task and no sync, even when
			// request_sync is true.
			result = BookDbOperation.getInstance().plainupdate("books", values, selection, selectionArgs);
			break;
		}
		}
		// The count comes from plainupdate alone; the queued tasks do not affect it.
		return result;
	}

	@Override
    public void shutdown() {
    }
}
