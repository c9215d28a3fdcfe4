/*
 * Reapplies a single search result in the open document. Its start and end locations are refreshed
 * through the reader, and it is applied to the current, next and previous page groups. No view
 * event is emitted here. If no document is open, nothing happens.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.ISearchResultModel;

class UpdateSearchResultTask implements Runnable {
	final DocumentController controller;
	final ISearchResultModel searchResult;
	
	UpdateSearchResultTask(DocumentController controller, ISearchResultModel searchResult) {
		this.controller = controller;
		this.searchResult = searchResult;
	}
	
	@Override
	public void run() {
		// Pages outside these three groups keep whatever state they had for this result.
		if (controller.state.isDocumentOpen()) {
			// Update values in the begin and end location.
			controller.state.reader.updateMarkupLocation(searchResult.getLocationStart());
			controller.state.reader.updateMarkupLocation(searchResult.getLocationEnd());

			// Apply the search result to all relevant pages.
			DocumentController.applySearchResultToPages(controller, controller.state.getPagesCurrent(), searchResult);
			DocumentController.applySearchResultToPages(controller, controller.state.getPagesNext(), searchResult);
			DocumentController.applySearchResultToPages(controller, controller.state.getPagesPrevious(), searchResult);
		}
	}

}
