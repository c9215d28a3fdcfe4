/*
 * Callbacks, each passed the page that changed, for its rendering, highlights, search results,
 * bookmarks and masks.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface IPageModelListener {

    void onRenderingChangedEvent(IPageModel pageModel);

    void onHighlightChangedEvent(IPageModel pageModel);

    void onSearchResultsChangedEvent(IPageModel pageModel);

    void onBookmarkChangedEvent(IPageModel pageModel);

    void onMaskChangedEvent(IPageModel pageModel);

}
