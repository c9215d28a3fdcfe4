/*
 * Adds a batch of highlights to the open document. For each highlight, both end locations are
 * refreshed through the document and the highlight is applied to the current, next and previous
 * page groups. One highlights-changed event follows the whole batch. If no document is open,
 * nothing happens.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;

import java.util.Iterator;
import java.util.List;

class AddHighlightsTask implements Runnable {
	final DocumentController controller;
	final List highlights;
	
	AddHighlightsTask(DocumentController controller, List highlights) {
		this.controller = controller;
		this.highlights = highlights;
	}
	
	@Override
	public void run() {
		if (controller.state.isDocumentOpen()) {
			// Elements are cast to IHighlightModel; any other type throws ClassCastException.
			for (Iterator i = highlights.iterator(); i.hasNext();) {
				IHighlightModel highlight = (IHighlightModel) i.next();

				// Update values in the begin and end location of all highlights.
				controller.state.document.updateMarkupLocation(highlight.getLocationStart());
				controller.state.document.updateMarkupLocation(highlight.getLocationEnd());

				// Apply the highlights to all pages.
				controller.addHighlightToPageGroup(controller.state.getPagesCurrent(), highlight);
				controller.addHighlightToPageGroup(controller.state.getPagesNext(), highlight);
				controller.addHighlightToPageGroup(controller.state.getPagesPrevious(), highlight);
			}
			
			// Notify the view.
			controller.state.getMarkupManager().emitHighlightsChanged();
		}
	}

}
