/*
 * The width, height, DPI and font scale a document is laid out for.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface IPageLayoutModel {

    int getWidth();

    int getHeight();

    int getDPI();

    int getFontScale();
}
