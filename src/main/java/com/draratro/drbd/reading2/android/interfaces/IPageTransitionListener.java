package com.draratro.drbd.reading2.android.interfaces;

/// <summary>
/// Interface for classes implementing callback for page transition event
/// </summary>
public interface IPageTransitionListener {

    void onStartEvent();
    /**
     * isCancelled tells whether the transition was cancelled rather than completed.
     */
    void onStopEvent(boolean isCancelled);
}
