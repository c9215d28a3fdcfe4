/*
 * A group of pages that can be iterated as IPageModel and reached by index, as lower or higher,
 * and as left or right. It has start and end locations, flags for what it contains, a page layout
 * setter and page listeners.
 */
package com.draratro.drbd.reading2.android.interfaces;

import android.os.Handler;

public interface IPageGroupModel extends Iterable<IPageModel> {

    boolean hasPopulated();

    boolean hasLink();

    boolean hasHighlight();

    boolean hasBookmark();

    boolean hasCentered();

    boolean canPrev();

    boolean canNext();

    IPageModel getLowerPage();

    IPageModel getHigherPage();

    int count();

    IPageModel get(int value);

    IPageModel getLeftPage();

    IPageModel getRightPage();

    ILocationModel getStartLocation();

    ILocationModel getEndLocation();

    void setPageLayout(IPageLayoutModel pageLayout);

    /// <summary>
    /// Checks if this page is inside the group
    /// </summary>
    boolean hasPage(IPageModel page);

    boolean updatePage(IPageModel page);

    void registerPageListener(IPageModelListener listener, Handler handler);

    void unregisterPageListener(IPageModelListener listener);
}
