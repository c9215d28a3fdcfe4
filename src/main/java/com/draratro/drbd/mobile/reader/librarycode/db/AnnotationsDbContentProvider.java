/*
 * Exposes the annotations table through Android's ContentProvider interface. Each URI is routed by
 * AnnotationDbContentDescriptor.uriMatcher: code 1 addresses all annotations of one book by its
 * path, code 2 addresses one annotation by id, and anything else falls back to the caller's
 * selection. Every read and write goes through the shared AnnotationDbOperation instance. When the
 * URI carries request_sync=true, insert and delete wrap each affected annotation and its Book in a
 * MarkupRequest and queue it on ExternalTaskScheduler, and a book query passes a type 0 request to
 * a new BookmarkSyncHandler before it reads. Updates write nothing and report zero rows.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.draratro.drbd.mobile.reader.librarycode.callback.BookmarkSyncHandler;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.callback.MarkupRequest;
import com.draratro.drbd.mobile.reader.librarycode.util.FileUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Content Provider for Annotations DB
 * 
 * A SQL Like interface to the Annotations DB
 * 
 */
public class AnnotationsDbContentProvider extends ContentProvider
{

	/**
	 * Deletes one row at a time instead of running a single statement, so that each annotation can
	 * be queued for sync before its row is removed. Returns the summed count, or 0 when nothing
	 * matched. The first negative plainDelete result is returned at once, and rows deleted before
	 * it stay deleted.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// read request_sync URL parameters...
		Boolean requestSync = false;
		// Only the exact lowercase string "true" enables sync; "TRUE", "1" or a missing parameter
		// all leave it off.
		String requestSync_value = uri.getQueryParameter("request_sync");
		if (requestSync_value != null && requestSync_value.equals("true"))
			requestSync = true;

		LogAdapter.debug("AnnotationsDbContentProvider", "delete: requestSync: " + requestSync + ", "
				+ uri + ", " + selection + ", "
				+ Arrays.toString(selectionArgs));
		int result;

		List<Annotation> annList = null;

		// Matching annotations are loaded as objects first, so the sync requests below can carry
		// their full data after the rows are gone.
		switch (AnnotationDbContentDescriptor.uriMatcher.match(uri))
		{
			case 1: // annotations of one book
				// The last path segment is the book path, passed through the same
				// FileUtil.convertPathToReaderRelative conversion that insert and query use for
				// bookpath.
				String bookName = uri.getLastPathSegment();
				String convertedBookpath = FileUtil
						.convertPathToReaderRelative(bookName);
				annList = AnnotationDbOperation.getInstance().getAnnList(
						"SELECT * from annotations WHERE bookpath=?",
						new String[] { convertedBookpath });
				break;
			case 2: // single annotation by id
				String annId = uri.getLastPathSegment();
				annList = AnnotationDbOperation.getInstance().getAnnList(
						"SELECT * from annotations WHERE _id=?", new String[] { annId });
				break;
			default:
				// With no selection every annotation is loaded, so an unmatched URI without a
				// selection deletes the whole table.
				if (selection != null)
				{
					annList = AnnotationDbOperation.getInstance().getAnnList(
							"SELECT * FROM annotations WHERE " + selection, selectionArgs);
				} else
				{
					annList = AnnotationDbOperation.getInstance().getAnnList(
							"SELECT * FROM annotations", null);
				}
		}

		if (annList != null)
		{
			result = 0;

			Iterator<Annotation> iter = annList.iterator();
			Book book;
			while (iter.hasNext())
			{
				Annotation ann = iter.next();
				int deleteResult;

				// The request holds the Annotation object itself, so its data outlives the row
				// deleted just below; sync_status is changed only on that object.
				if (requestSync)
				{
					//get book info
					book = BookDbOperation.getInstance().getBookByPath(ann.getBookpath());
					
					//set sync status
					ann.setSync_status("true");
					
					//schedule request
					MarkupRequest request = new MarkupRequest();
					request.setAnnotation(ann);
					request.setDbOperation(AnnotationDbOperation.getInstance());
					// Type 3 is what delete sends, where insert sends 1 and query sends 0.
					request.setType(3);
					request.setBook(book);
					ExternalTask task = new ExternalTask(2);
					task.setPayload(request);
					ExternalTaskScheduler.getInstance().addTask(task);
				}
				
				// perform deletion in any case
				deleteResult = AnnotationDbOperation.getInstance().plainDelete(
						"annotations",
						"_id=?",
						new String[] { Integer.toString(ann.getPrimaryKey()) });
				// A negative plainDelete result is treated as failure and ends the loop.
				if (deleteResult < 0)
				{
					return deleteResult;
				}
				
				result += deleteResult;
			}
			return result;
		} else
		{
			return 0;
		}
	}

	@Override
	public String getType(Uri uri)
	{
		// no type information for annotations
		return null;
	}

	/**
	 * Adds bookpath (code 1) or _id (code 2) from the URI to the caller's values, changing that
	 * object, and then inserts. For example, a book URI whose last segment is a path stores the
	 * converted path in bookpath.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		//handle URI parameters
		switch (AnnotationDbContentDescriptor.uriMatcher.match(uri))
		{
			case 1: // annotations of one book
				String bookName = uri.getLastPathSegment();
				String convertedBookpath = FileUtil
						.convertPathToReaderRelative(bookName);
				values.put("bookpath", convertedBookpath);
				break;
			case 2: // single annotation by id
				String annotationId = uri.getLastPathSegment();
				// Integer.valueOf throws NumberFormatException when the last segment is not a
				// decimal number, before anything is inserted.
				values.put("_id", Integer.valueOf(annotationId));
		}

		//insert into DB
		long result = AnnotationDbOperation.getInstance().plainInsert(
				"annotations", null, values);

		//read request_sync parameter
		Boolean requestSync = false;
		String requestSync_value = uri.getQueryParameter("request_sync");
		if (requestSync_value != null && requestSync_value.equals("true"))
			requestSync = true;
		
		LogAdapter.debug("AnnotationsDbContentProvider", "insert: requestSync: " + requestSync + ", "
				+ uri + ", values: " + values);

		// plainInsert returns -1 on failure, so sync is only requested for a row that was really
		// stored.
		if (-1 != result && requestSync)
		{
			// The stored row is read back so the request carries the database-assigned _id and any
			// column defaults, not just the caller's values.
			Cursor annCursor = AnnotationDbOperation.getInstance().plainQuery(
					"annotations", null, "_id=?",
					new String[] { Integer.toString((int) result) }, null,
					null, null);
			
			if (annCursor != null && annCursor.moveToFirst())
			{
				//get ann info
				Annotation ann = new Annotation(annCursor);
				Book book = BookDbOperation.getInstance().getBookByPath(ann.getBookpath());
				annCursor.close();
				
				// Only the scheduling is guarded: an exception here is logged, and the insert
				// result is still returned.
				try
				{
					ann.setSync_status("true");
					
					//schedule remote request
					MarkupRequest request = new MarkupRequest();
					request.setAnnotation(ann);
					request.setDbOperation(AnnotationDbOperation.getInstance());
					request.setType(1);
					request.setBook(book);
					ExternalTask task = new ExternalTask(2);
					task.setPayload(request);
					ExternalTaskScheduler.getInstance().addTask(task);
					
				} catch (RuntimeException e)
				{
					LogAdapter.verbose(
							"ReadingActivity BackgroundTask: ", "exception: " + e.toString());

				}
			}
		}
		// Builds the returned URI from the row id cast to int; for example, a new row 42 gives the
		// URI for annotation 42.
		return AnnotationDbContentDescriptor.getURI((int) result, false);
	}

	@Override
	public boolean onCreate()
	{
		LogAdapter.verbose("AnnotationsDbContentProvider", "onCreate()");
		return true;
	}

	/**
	 * Code 1 can first start a sync for the book and then reads its rows by converted bookpath;
	 * code 2 reads by _id; any other URI passes the caller's selection through unchanged.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		Cursor result;
		
		//check what we've been asked for...
		switch (AnnotationDbContentDescriptor.uriMatcher.match(uri))
		{
		case 1: // annotations of one book
			//read book path
			String bookPath = uri.getLastPathSegment();
			String convertedBookPath = FileUtil
					.convertPathToReaderRelative(bookPath);
			Boolean doRequestSync = false;
			String reqSyncVal = uri.getQueryParameter("request_sync");
			
			//read status of request_sync URI parameter...
			if (reqSyncVal != null && reqSyncVal.equals("true"))
				doRequestSync = true;
			
			if (doRequestSync)
			{
				Book book = BookDbOperation.getInstance().getBookByPath(convertedBookPath);
				
				MarkupRequest request = new MarkupRequest();
				request.setBook(book);
				request.setType(0);
				ExternalTask task = new ExternalTask(2);
				task.setPayload(request);
				// The handler is not kept; building it with the task is the only call made before
				// the rows are read.
				new BookmarkSyncHandler(task);
			}
			
			//query up to date data from DB
			result = AnnotationDbOperation.getInstance().plainQuery(
					"annotations", projection,
					"bookpath=?", new String[] { convertedBookPath },
					null, null, sortOrder);
			break;
		case 2: // single annotation by id
			String id = uri.getLastPathSegment();
			result = AnnotationDbOperation.getInstance().plainQuery(
					"annotations", projection,
					"_id=?", new String[] { id },
					null, null, sortOrder);
			break;
		// A null selection here returns every annotation.
		default:
			result = AnnotationDbOperation.getInstance().plainQuery(
					"annotations", projection,
					selection, selectionArgs,
					null, null, sortOrder);
			break;
		}
		
		return result;
	}

	@Override
	public void shutdown()
	{
		// not implemented
	}

	/**
	 * Always returns 0 without touching the database, so callers see no rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		// updates are not supported
		return 0;
	}

}
