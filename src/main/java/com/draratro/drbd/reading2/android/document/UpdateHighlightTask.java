/*
 * Reapplies a changed highlight in the open document. Both end locations are refreshed through the
 * reader, the highlight is applied to the current, next and previous page groups, and then the
 * controller emits a highlight-changed event with the notify flag. If no document is open, nothing
 * happens.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;

class UpdateHighlightTask implements Runnable {
	final DocumentController controller;
	final IHighlightModel highlight;
	final boolean notify;
	
	UpdateHighlightTask(DocumentController controller, IHighlightModel highlight, boolean notify) {
		this.controller = controller;
		this.highlight = highlight;
		this.notify = notify;
	}
	
	@Override
	public void run() {
		// The locations are refreshed before applying, because page matching depends on the
		// updated location values.
		if (controller.state.isDocumentOpen()) {
			// Update values in the begin and end location.
			controller.state.reader.updateMarkupLocation(highlight.getLocationStart());
			controller.state.reader.updateMarkupLocation(highlight.getLocationEnd());

			// Apply the highlight to all relevant pages.
			DocumentController.applyHighlightToPages(controller, controller.state.getPagesCurrent(), highlight);
			DocumentController.applyHighlightToPages(controller, controller.state.getPagesNext(), highlight);
			DocumentController.applyHighlightToPages(controller, controller.state.getPagesPrevious(), highlight);

			// Notify the view.
			DocumentController.emitHighlightChanged(controller, highlight, notify);
		}
	}

}
