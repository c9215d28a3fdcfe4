/*
 * Runs on the thread started by DeleteBooksClickListener and passes the dialog's book list,
 * reached through the listener's owner, to BookUtils for deletion.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils;

final class DeleteExternalBooksRunnable implements Runnable {
	
	private final DeleteBooksClickListener owner;
	
	DeleteExternalBooksRunnable(final DeleteBooksClickListener clickListener) {
		this.owner = clickListener;
	}
	
	@Override
	public final void run() {
		BookUtils.deleteExternalBooks(owner.owner.books);
	}
	
}
