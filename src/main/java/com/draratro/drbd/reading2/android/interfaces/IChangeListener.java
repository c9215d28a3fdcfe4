/*
 * A single callback that signals that something has changed.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface IChangeListener {

    void onChangedEvent();
}
