/*
 * Holds a sync count, its book and a text; the constructor starts with empty text, no book and a
 * count of 0.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;

/**
 * <p>Data transfer object for sync states.
 */
public final class SyncState {
	public SyncState() {
		super();
		text = ""; //$NON-NLS-1$
		book = null;
		count = 0;
	}

	int count;
	/**
	 * Restores the count to the constructor's starting value without touching the book or the
	 * text.
	 */
	public void resetCount() {
		this.count = 0;
	}
	
	Book book;
	String text;
	public void setText(String text) {
		this.text = text;
	}
}
