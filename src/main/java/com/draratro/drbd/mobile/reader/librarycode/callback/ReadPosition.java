/*
 * Holds one reading position of a book for syncing: percent read, page index, text, location and
 * the listener that gets the result.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;

public final class ReadPosition 
{
	double percent = 0;
	int pageIndex = 0;
	private SyncResultListener listener = null;
	String text = null;
	String location = null;
	private Book book = null;
	
	public void setPercent(double percent) 
	{
		// Out-of-range values are clamped, so -5 stores 0 and 150 stores 100; NaN fails both
		// comparisons and is stored unchanged.
		if (percent < 0.0d) 
		{
			this.percent = 0.0d;
		} 
		else if (percent > 100.0d) 
		{
			this.percent = 100.0d;
		} 
		else 
		{
			this.percent = percent;  // in 0 to 100
		}
	}
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	public SyncResultListener getListener() {
		return listener;
	}
	public void setListener(SyncResultListener listener) {
		this.listener = listener;
	}
	public void setText(String _text) {
		this.text = _text;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public Book getBook() {
		return book;
	}
	public void setBook(Book book) {
		this.book = book;
	}
}
