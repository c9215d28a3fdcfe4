/*
 * Hands the search results to onSearchComplete. The constructor stores the list reference as
 * given, so the listener receives the same list object the caller passed, with any later changes
 * to it.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.ISearchListener;

import java.util.List;

class DocumentController$29 implements Runnable {
    final List searchResults;
    final ISearchListener listener;
    final DocumentController controller;

    @Override
    public void run() {
        this.listener.onSearchComplete(this.searchResults);
    }

    DocumentController$29(DocumentController documentController, ISearchListener searchListener, List results) {
        this.controller = documentController;
        this.listener = searchListener;
        this.searchResults = results;
    }
}
