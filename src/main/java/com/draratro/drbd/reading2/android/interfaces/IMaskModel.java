/*
 * A mask over a start-to-end location range, with an id, a color, and both its current and its
 * initial visibility.
 */
package com.draratro.drbd.reading2.android.interfaces;

import com.draratro.drbd.reading2.android.graphics.Color;

public interface IMaskModel {

    String getId();

    ILocationModel getLocationStart();

    ILocationModel getLocationEnd();

    Color getColor();

    boolean isVisible();

    boolean wasInitiallyVisible();
}
