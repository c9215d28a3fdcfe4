/*
 * Passes one search result to onSearchProgress. The stored reference is the object given at
 * construction, so the listener sees whatever state it holds when run executes; the listener is
 * not null-checked.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.ISearchListener;
import com.draratro.drbd.reading2.android.model.SearchResultModel;

class DocumentController$28 implements Runnable {
    final SearchResultModel searchResult;
    final DocumentController controller;
    final ISearchListener listener;

    @Override
    public void run() {
        this.listener.onSearchProgress(this.searchResult);
    }

    DocumentController$28(DocumentController documentController, ISearchListener searchListener, SearchResultModel searchResultModel) {
        this.controller = documentController;
        this.listener = searchListener;
        this.searchResult = searchResultModel;
    }
}
