package com.draratro.drbd.reading2.android.renderables;

/**
 * Enum specifying whether the text flows left-to-right or top-to-bottom
 */
public enum TextSelectionRenderable$SelectionOrientation {
    /**
     * New selection renderables start out Horizontal.
     */
    Horizontal,
    Vertical
}
