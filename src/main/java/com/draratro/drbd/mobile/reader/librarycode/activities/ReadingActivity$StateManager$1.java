/*
 * Animation listener whose callbacks are all empty, used where a fade-in needs no follow-up step.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.animation.Animation;

/**
 * Fade-in listener of the settings, navigation, end-of-publication and search panels: nothing
 * happens when a panel has faded in.
 */
class ReadingActivity$StateManager$1 implements Animation.AnimationListener {
    final ReadingActivity$StateManager stateManager;

    ReadingActivity$StateManager$1(ReadingActivity$StateManager stateManager) {
        this.stateManager = stateManager;
    }

    /**
     * Unlike the fade-out listeners, nothing changes visibility at the end, so the panel keeps the
     * visibility it had when the fade started.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
