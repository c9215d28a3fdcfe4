/*
 * Runs on the thread started by CopyBooksClickListener and passes the dialog's book list, reached
 * through the listener's owner, to BookUtils for copying.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils;

final class CopyExternalBooksRunnable implements Runnable {
	
	private final CopyBooksClickListener owner;
	
	CopyExternalBooksRunnable(final CopyBooksClickListener clickListener) {
		this.owner = clickListener;            		
	}
	
	@Override
	public final void run() {
		BookUtils.copyExternalBooks(owner.owner.books);
	}
	
}
