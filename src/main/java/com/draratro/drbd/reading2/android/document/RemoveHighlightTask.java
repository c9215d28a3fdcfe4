/*
 * Removes a highlight from every page in every page group, then notifies the view through the
 * controller with the notify flag. It runs without checking whether a document is open.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.model.PageModel;

import java.util.Iterator;

class RemoveHighlightTask implements Runnable {
	final DocumentController controller;
	final IHighlightModel highlight;
	final boolean notify;
	
	RemoveHighlightTask(DocumentController controller, IHighlightModel highlight, boolean notify) {
		this.controller = controller;
		this.highlight = highlight;
		this.notify = notify;
	}
	
	@Override
	public void run() {
		// The state lock is held only for the page walk; the removal notification is sent outside
		// it.
		synchronized(controller.state) {
			// Remove the highlights from all pages.
			for (Iterator<IPageGroupModel> i = controller.state.getPageGroupIterator(); i.hasNext();) {
				for (IPageModel page : i.next()) {
					((PageModel) page).removeHighlight(highlight);
				}
			}
		}
		
		// Notify the view.
		DocumentController.notifyHighlightRemoved(controller, highlight, notify);
	}

}
