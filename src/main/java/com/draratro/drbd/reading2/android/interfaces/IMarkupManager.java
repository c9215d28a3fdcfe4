/*
 * A store of four kinds of markup items: highlights, bookmarks, table of contents items and search
 * results. Each kind has add, remove and has methods, plus a register and unregister pair for its
 * listener. Register takes an Android Handler alongside the listener, while unregister takes only
 * the listener.
 */
package com.draratro.drbd.reading2.android.interfaces;

import android.os.Handler;

public interface IMarkupManager {

    void addHighlight(IHighlightModel item);
    void removeHighlight(IHighlightModel item);
    boolean hasHighlight(IHighlightModel highlight);

    void addBookmark(IBookmarkModel book);
    void removeBookmark(IBookmarkModel book);
    boolean hasBookmark(IBookmarkModel bookmark);
    
    void addTableOfContentsItem(ITocItem item);
    void removeTableOfContentsItem(ITocItem item);
    boolean hasTableOfContentsItem(ITocItem item);

    void addSearchResult(ISearchResultModel item);
    void removeSearchResult(ISearchResultModel item);
    boolean hasSearchResult(ISearchResultModel item);

    void registerListener(IBookmarkEventListener bookmarkEventListener, Handler handler);
    void unregisterListener(IBookmarkEventListener bookmarkEventListener);
    void registerListener(IHighlightEventListener highlightEventListener, Handler handler);
    void unregisterListener(IHighlightEventListener highlightEventListener);
    void registerListener(ITableOfContentsEventListener tocListener, Handler handler);
    void unregisterListener(ITableOfContentsEventListener tocListener);
    void registerListener(ISearchResultEventListener searchEventListener, Handler handler);
    void unregisterListener(ISearchResultEventListener searchEventListener);
}
