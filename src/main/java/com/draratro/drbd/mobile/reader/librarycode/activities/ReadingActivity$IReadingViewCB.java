/*
 * Implementers get no arguments and return nothing, so any state they need must be held by the
 * implementing object.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

/**
 * Callbacks registered through setStartReadingViewCB / setEndReadingViewCB, called when the reading
 * view starts and ends.
 */
public interface ReadingActivity$IReadingViewCB {
    void startedReadingViewCB();

    void endedReadingViewCB();
}
