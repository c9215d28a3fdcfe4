/*
 * Receives search results one at a time as they arrive and as a full list at the end, and supplies
 * an Android Handler.
 */
package com.draratro.drbd.reading2.android.interfaces;

import android.os.Handler;

import java.util.List;

public interface ISearchListener {
	void onSearchProgress(ISearchResultModel searchResult);
	void onSearchComplete(List<ISearchResultModel> results);
	Handler getHandler();
}
