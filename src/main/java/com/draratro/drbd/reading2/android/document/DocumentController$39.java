/*
 * Delivers onBookmarkAddedEvent with the bookmark and the user-initiated flag, both fixed at
 * construction.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IMarkupListener;

class DocumentController$39 implements Runnable {
    /**
     * Passed through as given, which lets the listener tell bookmarks the user added from other
     * additions on the same event.
     */
    final boolean userInitiated;
    final IMarkupListener listener;
    final IBookmarkModel bookmark;
    final DocumentController controller;

    @Override
    public void run() {
        this.listener.onBookmarkAddedEvent(this.bookmark, this.userInitiated);
    }

    DocumentController$39(DocumentController documentController, IMarkupListener markupListener, IBookmarkModel bookmarkModel, boolean byUser) {
        this.controller = documentController;
        this.listener = markupListener;
        this.bookmark = bookmarkModel;
        this.userInitiated = byUser;
    }
}
