/*
 * Exposes dimension resource ids of this package's R class as int constants for library code,
 * covering sizes such as padding, insets, margins and text sizes.
 */
package com.draratro.drbd.mobile.reader.librarycode;

/**
 * Dimensions the library code reads; each constant is the R id of the dimension of the same name.
 */
public final class DimenRes {
    /**
     * Constants are in alphabetical order ignoring case, so related values such as the three
     * insets are not adjacent. Each holds an id, so the size itself must be read from resources.
     */
    public static final int basePadding = R.dimen.basePadding;
    public static final int borderWidth = R.dimen.borderWidth;
    public static final int bottomInset = R.dimen.bottomInset;
    public static final int cellSpacing = R.dimen.cellSpacing;
    public static final int cornerRadius = R.dimen.cornerRadius;
    public static final int endInset = R.dimen.endInset;
    /**
     * One margin per edge for the EULA screen: bottom, left, right and top.
     */
    public static final int eulaMarginBottom = R.dimen.eulaMarginBottom;
    public static final int eulaMarginLeft = R.dimen.eulaMarginLeft;
    public static final int eulaMarginRight = R.dimen.eulaMarginRight;
    public static final int eulaMarginTop = R.dimen.eulaMarginTop;
    public static final int gutterWidth = R.dimen.gutterWidth;
    public static final int list_item_text_size = R.dimen.list_item_text_size;
    public static final int pageIndicatorTextSize = R.dimen.pageIndicatorTextSize;
    public static final int popup_content_width = R.dimen.popup_content_width;
    public static final int startInset = R.dimen.startInset;
    public static final int strokeWidth = R.dimen.strokeWidth;
}
