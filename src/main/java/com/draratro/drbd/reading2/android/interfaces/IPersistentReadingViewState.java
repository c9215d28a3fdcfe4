/*
 * Two calls, destroy and detach, with no parameters or results.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface IPersistentReadingViewState {

    void destroy();

    void detach();
}
