/*
 * Callbacks for entering and leaving a reading view mode, each passed that mode.
 */
package com.draratro.drbd.reading2.android.interfaces;

import com.draratro.drbd.reading2.android.modes.IReadingViewMode;

public interface IReadingModeListener {

    void onEnterModeEvent(IReadingViewMode mode);
    void onExitModeEvent(IReadingViewMode mode);

}
