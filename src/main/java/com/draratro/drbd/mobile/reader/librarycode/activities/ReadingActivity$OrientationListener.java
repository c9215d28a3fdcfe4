/*
 * Maps raw sensor angles to quadrants. While an orientation is locked in settings, it shows the
 * change overlay when the device turns to the other axis. Only a change of quadrant triggers a
 * check, so readings within one quadrant never show the overlay again.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Context;
import android.view.OrientationEventListener;

import com.draratro.drbd.reading2.android.ReadingEnums;

/**
 * Enabled only while the screen orientation is locked (see updateOrientationIcon). When the device
 * is turned away from the locked orientation, the orientation hint is shown so the user sees how to
 * unlock it.
 */
class ReadingActivity$OrientationListener extends OrientationEventListener {
    final ReadingActivity activity;
    /**
     * Starts at -1, which no quadrant equals, so the first known reading is always checked.
     */
    private int lastQuadrant = -1;

    ReadingActivity$OrientationListener(ReadingActivity activity, Context context, int rate) {
        super(context, rate);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Readings are skipped when the angle is unknown or the settings are not yet available.
        if (orientation == ORIENTATION_UNKNOWN || this.activity.settings == null) {
            return;
        }
        // 0 and 180 degrees are portrait, 90 and 270 landscape.
        int quadrant = ((orientation + 45) / 90) % 4;
        // Example: 50 degrees gives (95 / 90) % 4 = 1, landscape; 350 gives 395 / 90 = 4, then 4 %
        // 4 = 0, portrait.
        if (quadrant == this.lastQuadrant) {
            return;
        }
        this.lastQuadrant = quadrant;
        boolean devicePortrait = quadrant == 0 || quadrant == 2;
        ReadingEnums.ScreenOrientationEnum locked = (ReadingEnums.ScreenOrientationEnum) this.activity.settings.getScreenOrientationSetting().getValue();
        boolean lockedPortrait = locked == ReadingEnums.ScreenOrientationEnum.Portrait || locked == ReadingEnums.ScreenOrientationEnum.PortraitReverse;
        boolean lockedLandscape = locked == ReadingEnums.ScreenOrientationEnum.Landscape || locked == ReadingEnums.ScreenOrientationEnum.LandscapeReverse;
        // Any other setting value leaves both flags false, so nothing is shown.
        if ((lockedPortrait && !devicePortrait) || (lockedLandscape && devicePortrait)) {
            this.activity.showOrientationChangeOverlay();
        }
    }
}
