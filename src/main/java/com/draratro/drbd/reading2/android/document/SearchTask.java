/*
 * Runs a text search of up to maxResults matches from a start location, in either direction. The
 * searching flag is set first, and each reader result is reported to the listener as soon as it is
 * found. The search stops early when the reader returns null or when the flag has been cleared
 * elsewhere. The finished callback with the full list is sent only if the search was not
 * cancelled.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.ReadingEnums.TextType;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.ISearchListener;
import com.draratro.drbd.reading2.android.model.SearchResultModel;

import java.util.ArrayList;
import java.util.List;

class SearchTask implements Runnable {
	final DocumentController controller;
	final ILocationModel startLocation;
	final int maxResults;
	final String text;
	final boolean searchForward;
	final TextType textType;
	final int textOffset;
	final int textLength;
	final ISearchListener listener;
	
	SearchTask(
		DocumentController controller, 
		ILocationModel startLocation, 
		int maxResults, 
		String text, 
		boolean searchForward, 
		TextType textType, 
		int textOffset, 
		int textLength, 
		ISearchListener listener
	) {
		this.controller = controller;
		this.startLocation = startLocation;
		this.maxResults = maxResults;
		this.text = text;
		this.searchForward = searchForward;
		this.textType = textType;
		this.textOffset = textOffset;
		this.textLength = textLength;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		// Indicate that a search is currently in progress.
		synchronized (controller.state) {
			controller.state.setSearching(true);
		}
		
		// Perform the requested search.
		List resultList = new ArrayList();
		ILocationModel location = startLocation;
		// If maxResults is zero or negative, no search runs and an empty list is reported as
		// finished.
		for (int i = 0; i < maxResults; i++) {
			SearchResultModel searchResult = controller.state.reader.search(
				text, 
				searchForward, 
				location, 
				textType, 
				textOffset, 
				textLength
			);
			// A null result means no further match. A cleared searching flag means another thread
			// cancelled the search, and the current result is dropped.
			if (searchResult == null || !controller.state.isSearching()) {
				break;
			}

			// Continue from the result, add it to the result list and notify progress to the client.
			if (searchForward) {
				location = searchResult.getLocationEnd();
			} else {
				location = searchResult.getLocationStart();
			}
			resultList.add(searchResult);
			DocumentController.notifySearchResult(controller, listener, searchResult);
		}
		
		// After cancellation, the flag is already false, so no finished callback is sent and the
		// collected results are discarded.
		if (controller.state.isSearching()) {
			// Indicate that the search has finished.
			synchronized (controller.state) {
				controller.state.setSearching(false);
			}
			
			// Notify the client that the search has finished.
			DocumentController.notifySearchResultsFinished(controller, listener, resultList);
		}
	}

}
