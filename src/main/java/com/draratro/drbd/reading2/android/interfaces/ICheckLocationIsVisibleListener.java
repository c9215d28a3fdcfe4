/*
 * Reports whether a location is visible, whether the check succeeded, and an error location.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface ICheckLocationIsVisibleListener {

    void onChecked(boolean isVisible, boolean success, byte[] errorLocation);
}
