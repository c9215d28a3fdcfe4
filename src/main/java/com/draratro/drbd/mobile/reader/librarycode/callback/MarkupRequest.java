package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;

/**
 * <p>Wrapper class for BookmarkSync related calls.
 */
public final class MarkupRequest 
{
	// attributes
	int type = 0;
	Book book = null;
	Annotation annotation = null;
	AnnotationDbOperation dbOperation = null;
	/**
	 * For paged pulls, count holds the start index of the page to request. processPull sets it to
	 * the next page's start before creating a new request.
	 */
	int count = 1;
	private SyncResultListener listener = null;
	
	/**
	 * 
	 * @return result listener.
	 */
	public SyncResultListener getListener() 
	{
		return listener;
	}
	/**
	 * 
	 * @param type type of the request.
	 */
	public void setType(int type) 
	{
		this.type = type;
	}
	/**
	 * 
	 * @param listener result listener.
	 */
	public void setListener(SyncResultListener listener) {
		this.listener = listener;
	}
	/**
	 * 
	 * @param annotation annotation object.
	 */
	public void setAnnotation(Annotation annotation) {
		this.annotation = annotation;
	}
	/**
	 * 
	 * @param dbOperation dbOperation object of annotation.
	 */
	public void setDbOperation(AnnotationDbOperation dbOperation) {
		this.dbOperation = dbOperation;
	}
	/**
	 * 
	 * @param book book object.
	 */
	public void setBook(Book book) {
		this.book = book;
	}
	
}
