/*
 * Adds a batch of bookmarks to the open document in one pass. For each bookmark, the task
 * refreshes its stored location through the document, then attaches it to every page of every page
 * group that the controller reports it falls on. A single bookmarks-changed event is emitted after
 * the whole list is processed. If no document is open, nothing happens.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.model.PageModel;

import java.util.Iterator;
import java.util.List;

class AddBookmarksTask implements Runnable {
	final DocumentController controller;
	/**
	 * Raw list; each element is cast to IBookmarkModel in run, so any other element type throws
	 * ClassCastException.
	 */
	final List bookmarks;
	
	AddBookmarksTask(DocumentController controller, List bookmarks) {
		this.controller = controller;
		this.bookmarks = bookmarks;
	}
	
	@Override
	public void run() {
		if (controller.state.isDocumentOpen()) {
			for (Iterator bookmarkIterator = bookmarks.iterator(); bookmarkIterator.hasNext();) {
				IBookmarkModel bookmark = (IBookmarkModel) bookmarkIterator.next();

				// Update values in the bookmark location of all bookmarks.
				controller.state.document.updateMarkupLocation(bookmark.getLocation());

				// Apply the bookmark to the pages.
				for (Iterator<IPageGroupModel> groupIterator = controller.state.getPageGroupIterator(); groupIterator.hasNext();) {
					for (IPageModel page : groupIterator.next()) {
						// Pages that are not yet populated are skipped, so only pages with content
						// receive the bookmark here.
						if (
							page.isPopulated() &&
							controller.isBookmarkOnPage(page, bookmark)
						) {
							((PageModel) page).addBookmark(bookmark);
						}
					}
				}
			}
			
			// Notify the view.
			controller.state.getMarkupManager().emitBookmarksChanged();
		}
	}

}
