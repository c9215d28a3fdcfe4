/*
 * Animates the target's alpha from startValue to endValue over duration milliseconds of uptime,
 * with the easing function shaping progress. start sets the start alpha and records the time, each
 * tick sets the eased alpha, and stop jumps to the end alpha.
 */
package com.draratro.drbd.reading2.android.animation;

import android.os.SystemClock;

import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;
import com.draratro.drbd.reading2.android.interfaces.IRenderable;

public class OpacityAnimation extends RenderableAnimation {
    public OpacityAnimation(IEasingFunction easingFunction) {
        setEasingFunction(easingFunction);
    }

    @Override
    public void start(IRenderable target) {
        this.target = target;
        this.startTime = SystemClock.uptimeMillis();
        this.target.setAlpha(this.startValue);
        this.target.invalidate();
    }

    @Override
    public void stop() {
        if (this.target != null) {
            this.target.setAlpha(endValue);
            this.target.invalidate();
        }
    }

    @Override
    public boolean tick() {
        long curTime = SystemClock.uptimeMillis() - startTime;
        // Once the elapsed time passes duration, alpha is pinned to endValue and false signals
        // that the animation has finished.
        if (curTime > duration) {
            target.setAlpha(endValue);
            target.invalidate();
            return false;
        } else {
            // With duration 400 and 100 ms elapsed this is 0.25, so start 0, end 1 and linear
            // easing give alpha 0.25.
            float elapsedDelta = (float) curTime / duration;
            float transitionDelta = easingFunction.compute(elapsedDelta);
            float curValue = startValue + (transitionDelta * (endValue - startValue));
            target.setAlpha(curValue);
            target.invalidate();

            return true;
        }
    }
}
