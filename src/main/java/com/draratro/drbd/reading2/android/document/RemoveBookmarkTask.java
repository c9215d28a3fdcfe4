/*
 * Removes a bookmark from every page in every page group, then notifies the view through the
 * controller. Unlike the add tasks, it runs whether or not a document is open.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.model.PageModel;

import java.util.Iterator;

class RemoveBookmarkTask implements Runnable {
	final DocumentController controller;
	final IBookmarkModel bookmark;
	final boolean notify;
	
	RemoveBookmarkTask(DocumentController controller, IBookmarkModel bookmark, boolean notify) {
		this.controller = controller;
		this.bookmark = bookmark;
		this.notify = notify;
	}
	
	@Override
	public void run() {
		// The page walk holds the state lock so page groups cannot change during the removal; the
		// notification is sent after the lock is released.
		synchronized (controller.state) {
			// Remove the bookmarks from all pages.
			for (Iterator<IPageGroupModel> i = controller.state.getPageGroupIterator(); i.hasNext();) {
				for (IPageModel page : i.next()) {
					((PageModel) page).removeBookmark(bookmark);
				}
			}
		}
		
		// Notify the view.
		DocumentController.notifyBookmarkRemoved(controller, bookmark, notify);
	}

}
