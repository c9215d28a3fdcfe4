/*
 * Callbacks for a single highlight being added or removed, or for a wider change.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface IHighlightEventListener {

    void onHighlightAdded(IHighlightModel highlight);
    
    void onHighlightRemoved(IHighlightModel highlight);
    
    void onHighlightsChanged();
}
