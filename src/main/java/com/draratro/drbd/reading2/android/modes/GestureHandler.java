/*
 * Gives reading modes a gesture listener that declines every event: each boolean callback returns
 * false and the void ones do nothing, so a subclass overrides only the gestures it handles. onUp
 * adds a hook for the up event, which GestureDetector does not report, so whoever owns the
 * detector must call it.
 */
package com.draratro.drbd.reading2.android.modes;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        // NavigationMode accepts a drag only when onDown returns true, so this default declines
        // drag entry.
        return false;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Extra callback for the up event, which the base listener lacks.
     * 
     * @param e
     * @return true if consumed
     */
    public boolean onUp(MotionEvent e) {
        return false;
    }
}
