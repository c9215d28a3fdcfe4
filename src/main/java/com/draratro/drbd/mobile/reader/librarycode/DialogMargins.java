/*
 * Immutable value holding four float margins, set once in the constructor.
 */
package com.draratro.drbd.mobile.reader.librarycode;

/**
 * Margins, one per edge, that DialogUtils.applyMargins keeps between a dialog-style activity window
 * and the display.
 */
public final class DialogMargins {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    /**
     * Arguments run left, top, right, bottom, in that order.
     */
    public DialogMargins(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
