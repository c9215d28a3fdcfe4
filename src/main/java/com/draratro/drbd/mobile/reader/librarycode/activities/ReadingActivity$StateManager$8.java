/*
 * Sets searchResultPanelContainer to GONE at the end of its fade-out animation; the start and
 * repeat callbacks are empty.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.View;
import android.view.animation.Animation;

/**
 * Fade-out listener of searchResultPanelContainer: the panel is hidden once it has faded out.
 */
class ReadingActivity$StateManager$8 implements Animation.AnimationListener {
    final ReadingActivity$StateManager stateManager;

    ReadingActivity$StateManager$8(ReadingActivity$StateManager stateManager) {
        this.stateManager = stateManager;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The panel is hidden only after the fade has finished, so it stays visible while fading;
        // GONE also removes it from layout and touches.
        stateManager.activity.searchResultPanelContainer.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
