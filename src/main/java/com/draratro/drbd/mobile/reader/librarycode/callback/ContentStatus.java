package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;

import java.util.HashMap;

/**
 * <p>Keeps a status value per book and notifies the update listeners.
 */
public final class ContentStatus {
	/**
	 * Keys are autoboxed book ids. The map is accessed through the class-locked methods.
	 */
	static HashMap statusById = new HashMap();
	/**
	 * 
	 * @param bookId unique id of the book.
	 * @return int stored status, 0 if none.
	 */
	public static synchronized int getStatus(int bookId) {
		// 0 is returned both when there is no entry and when 0 was stored.
		int status = 0;
		if (statusById.containsKey(bookId)) {
			status = ((Integer)statusById.get(bookId)).intValue();
		}
		return status;
	}
	
	/**
	 * 
	 * @param bookId unique id of the book.
	 * @param status status value.
	 */
	public static void updateStatus(int bookId, int status) {
		// The status is stored before notifying, so a listener calling getStatus sees the new
		// value. The listener call itself runs outside the class lock.
		putStatus(bookId, status);
		
		Book book = new Book();
		book.setPrimaryKey(bookId);
		book.setOpcode(4);
		book.status = status;
		DbListener dbListener = DbListener.getInstance();
		dbListener.callUpdateListener(book, 1);
	}
	
	/**
	 * 
	 * @param bookId
	 */
	public static synchronized void removeStatus(int bookId) {
		statusById.remove(bookId);
	}
	
	/**
	 * 
	 * @param bookId
	 * @param status
	 */
	private static synchronized void putStatus(int bookId, int status) {
		statusById.put(bookId, status);
	}
}
