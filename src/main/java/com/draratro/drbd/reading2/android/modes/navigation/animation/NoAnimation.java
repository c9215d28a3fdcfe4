package com.draratro.drbd.reading2.android.modes.navigation.animation;

import android.view.MotionEvent;

import com.draratro.drbd.reading2.android.ReadingState;
import com.draratro.drbd.reading2.android.modes.GestureHandler;

/**
 * Implements the "no animation" page transition effect. This type of animation
 * will take place immediately and just replaces the page with another one of
 * the book pipeline.
 */
public class NoAnimation extends PageTransitionAnimation {
    /** Gesture handler for this animation */
    private final GestureHandler gestureHandler = new GestureHandler() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A velocityX of zero or less, including zero, turns forward; a positive one turns
            // backward.
            return velocityX <= 0 ? nextPage() : previousPage();
        }
    };

    /**
     * Instantiates a new no animation.
     * 
     * @param state
     *            The activity state
     */
    public NoAnimation(ReadingState state) {
        super(state);
    }

    @Override
    public GestureHandler getGestureHandler() {
        return gestureHandler;
    }

    @Override
    public boolean nextPage() {
        if (!state.documentController.canTurnForward()) {
            return false;
        }
        // The turn happens at once, with no frames in between, and is reported as done right away.
        notifyStartEvent();
        state.documentController.turnPage(true);
        stopTransition(true);
        return true;
    }

    @Override
    public boolean previousPage() {
        if (!state.documentController.canTurnBackward()) {
            return false;
        }
        notifyStartEvent();
        state.documentController.turnPage(false);
        stopTransition(true);
        return true;
    }
}
