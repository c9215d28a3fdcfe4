/*
 * Pair of saved scroll positions: primary for the book list or grid, secondary for the group grid,
 * as BookShelfView.getScrollPositions fills them.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

public class BookShelfView$BookshelfViewScrollPosition {

    public int primaryPosition;

    public int secondaryPosition;

    public BookShelfView$BookshelfViewScrollPosition(int primary, int secondary) {
        primaryPosition = primary;
        secondaryPosition = secondary;
    }

    public void reset() {
        primaryPosition = secondaryPosition = 0;
    }
}
