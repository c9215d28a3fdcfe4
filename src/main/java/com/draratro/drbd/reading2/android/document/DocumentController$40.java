/*
 * Delivers onBookmarkRemovedEvent with the bookmark and the user-initiated flag, both fixed at
 * construction.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IMarkupListener;

class DocumentController$40 implements Runnable {
    final IBookmarkModel bookmark;
    /**
     * Passed through as given, so the listener can tell removals the user made from others; the
     * listener itself is not null-checked.
     */
    final boolean userInitiated;
    final DocumentController controller;
    final IMarkupListener listener;

    @Override
    public void run() {
        this.listener.onBookmarkRemovedEvent(this.bookmark, this.userInitiated);
    }

    DocumentController$40(DocumentController documentController, IMarkupListener markupListener, IBookmarkModel bookmarkModel, boolean byUser) {
        this.controller = documentController;
        this.listener = markupListener;
        this.bookmark = bookmarkModel;
        this.userInitiated = byUser;
    }
}
