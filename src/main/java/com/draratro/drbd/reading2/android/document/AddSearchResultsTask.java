/*
 * Adds a batch of search results to the open document. For each result, the start and end
 * locations are refreshed through the reader and the result is applied to the current, next and
 * previous page groups through the controller's shared helper. One search-results-changed event is
 * emitted after the loop. If no document is open, nothing happens.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.ISearchResultModel;

import java.util.Iterator;
import java.util.List;

class AddSearchResultsTask implements Runnable {
	final DocumentController controller;
	final List searchResults;
	
	AddSearchResultsTask(DocumentController controller, List searchResults) {
		this.controller = controller;
		this.searchResults = searchResults;
	}
	
	@Override
	public void run() {
		if (controller.state.isDocumentOpen()) {
			// Elements are cast to ISearchResultModel, so the list must hold only that type.
			for (Iterator i = searchResults.iterator(); i.hasNext();) {
				ISearchResultModel searchResult = (ISearchResultModel) i.next();

				// Update values in the begin and end location of all search results.
				controller.state.reader.updateMarkupLocation(searchResult.getLocationStart());
				controller.state.reader.updateMarkupLocation(searchResult.getLocationEnd());

				// Apply the search results to all relevant pages.
				DocumentController.applySearchResultToPages(controller, controller.state.getPagesCurrent(), searchResult);
				DocumentController.applySearchResultToPages(controller, controller.state.getPagesNext(), searchResult);
				DocumentController.applySearchResultToPages(controller, controller.state.getPagesPrevious(), searchResult);
			}
			
			// Notify the view.
			controller.state.getMarkupManager().emitSearchResultsChanged();
		}
	}

}
