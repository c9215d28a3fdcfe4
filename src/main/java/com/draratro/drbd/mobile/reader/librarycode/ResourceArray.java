/*
 * Gives ReaderApp a single named handle on the font size array resource, read from R.array.
 */
package com.draratro.drbd.mobile.reader.librarycode;

/**
 * Arrays ReaderApp reads; fontSizes is the font size list of ArrayRes.font_sizes.
 */
public final class ResourceArray {
    public static final int fontSizes = R.array.font_sizes;
}
