/*
 * Callbacks for a single bookmark being added or removed, or for a wider change.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface IBookmarkEventListener {

    void onBookmarkAdded(IBookmarkModel bookmark);
    
    void onBookmarkRemoved(IBookmarkModel bookmark);
    
    void onBookmarksChanged();
}
