/*
 * Notifications that one search result was added or removed, or that the results changed as a
 * whole.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface ISearchResultEventListener {
	void onSearchResultAdded(ISearchResultModel searchResult);
	void onSearchResultRemoved(ISearchResultModel searchResult);
	void onSearchResultsChanged();
}
