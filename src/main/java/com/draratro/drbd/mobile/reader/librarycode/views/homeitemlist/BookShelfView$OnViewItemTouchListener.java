/*
 * Callbacks the shelf uses to report item touches and detail-link taps.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

public interface BookShelfView$OnViewItemTouchListener {

    public void onBookDetailsClicked(int item);

    public void onViewItemTouched(int reason, Object item);

}
