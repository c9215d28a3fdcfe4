/*
 * Callbacks for highlights and bookmarks being added or removed, each carrying the model and a
 * singleMode flag.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface IMarkupListener {

    void onHighlightAddedEvent(IHighlightModel highlightModel, boolean singleMode);
    void onHighlightRemovedEvent(IHighlightModel highlightModel, boolean singleMode);
    void onBookmarkAddedEvent(IBookmarkModel bookmarkModel, boolean singleMode);
    void onBookmarkRemovedEvent(IBookmarkModel bookmarkModel, boolean singleMode);
}
