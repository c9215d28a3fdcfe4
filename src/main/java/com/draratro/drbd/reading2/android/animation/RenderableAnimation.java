/*
 * Base for animations that move one float value from startValue to endValue over duration
 * milliseconds against an IRenderable target. Subclasses implement start, stop and tick, where
 * tick returns false once the animation has finished, and they read the protected fields directly.
 */
package com.draratro.drbd.reading2.android.animation;

import android.os.SystemClock;

import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;
import com.draratro.drbd.reading2.android.interfaces.IRenderable;

public abstract class RenderableAnimation {
    protected float startValue;
    protected float endValue;
    protected long duration;
    protected long startTime;

    protected IEasingFunction easingFunction;
    protected IRenderable target;

    /**
     * Sets the target before stopping, so a step that was never started still has a target to
     * apply its end state to, as AnimationSequence.stop requires.
     */
    protected final void attachAndStop(IRenderable target) {
        this.target = target;
        stop();
    }

    public long getDuration() {
        return this.duration;
    }

    public IEasingFunction getEasingFunction() {
        return this.easingFunction;
    }

    public float getEndValue() {
        return this.endValue;
    }

    /**
     * Compares against the uptime clock; with startTime 1000 and duration 300 this stays true up
     * to and including 1300.
     */
    public boolean isRunning() {
        return SystemClock.uptimeMillis() <= (this.startTime + this.duration);
    }

    public float getStartValue() {
        return this.startValue;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEasingFunction(IEasingFunction easingFunction) {
        this.easingFunction = easingFunction;
    }

    public void setEndValue(float endValue) {
        this.endValue = endValue;
    }

    public void setStartValue(float startValue) {
        this.startValue = startValue;
    }

    public abstract void start(IRenderable target);

    public abstract void stop();

    public abstract boolean tick();
}
