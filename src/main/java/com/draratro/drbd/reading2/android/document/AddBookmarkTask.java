package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.ReadingEnums.DocumentType;
import com.draratro.drbd.reading2.android.ReadingEnums.TextType;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.model.PageModel;

import java.util.Iterator;

/**
 * Refreshes the bookmark location, titles it from the text at that location, and attaches it to
 * every page in every group that contains it. Does nothing unless a document is open.
 */
class AddBookmarkTask implements Runnable {
	final DocumentController controller;
	final IBookmarkModel bookmark;
	final boolean notify;
	
	AddBookmarkTask(DocumentController controller, IBookmarkModel bookmark, boolean notify) {
		this.controller = controller;
		this.bookmark = bookmark;
		this.notify = notify;
	}
	
	@Override
	public void run() {
		if (controller.state.isDocumentOpen()) {
			// Update values in the bookmark location.
			controller.state.document.updateMarkupLocation(bookmark.getLocation());

			// Get the first part of the page for the bookmark title.
			// Use a length of 20, or 50 for DOTBOOK and XMDF documents.
			int textCharacters = 20;
			// DOTBOOK and XMDF use 50 characters for the title instead of 20.
			if (
				controller.state.getDocumentType() == DocumentType.DOTBOOK ||
				controller.state.getDocumentType() == DocumentType.XMDF
			) {
				textCharacters = 50;
			}
			String name = controller.state.document.getText(
				bookmark.getLocation(), 
				true, 
				TextType.Word, 
				0, 
				textCharacters
			);
			// Null text gives an empty title; otherwise surrounding whitespace is trimmed.
			bookmark.setTitle(name != null ? name.trim() : "");

			// Apply the bookmark to the pages.
			for (Iterator<IPageGroupModel> i = controller.state.getPageGroupIterator(); i.hasNext();) {
				for (IPageModel page : i.next()) {
					// Unlike AddBookmarksTask, unpopulated pages are checked here too.
					if (controller.isBookmarkOnPage(page, bookmark)) {
						((PageModel) page).addBookmark(bookmark);
					}
				}
			}

			// Notify the view.
			controller.emitBookmarkAdded(bookmark, notify);
		}
	}

}
