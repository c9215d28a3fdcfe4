package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.animation.Animation;

/**
 * Fade-in listener of endOfPublicationBarContainer.
 */
class ReadingActivity$StateManager$5 implements Animation.AnimationListener {
    final ReadingActivity$StateManager stateManager;

    ReadingActivity$StateManager$5(ReadingActivity$StateManager stateManager) {
        this.stateManager = stateManager;
    }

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
