/*
 * Plays a list of RenderableAnimation steps one after another on a single target, driven by
 * repeated tick calls. start begins the first step. tick advances the current step and, when that
 * step finishes, starts the next one, wrapping to the first step when repeating is set. stop hands
 * the target to the last step, which puts the target in that step's end state.
 */
package com.draratro.drbd.reading2.android.animation;

import com.draratro.drbd.reading2.android.interfaces.IRenderable;

import java.util.ArrayList;
import java.util.List;

public class AnimationSequence extends RenderableAnimation {
    private int currentIndex = 0;
    private boolean running = false;
    private boolean repeating = false;

    /**
     * Raw list of RenderableAnimation steps in play order; each get casts the element back to that
     * type.
     */
    private List animations = new ArrayList();

    public void append(RenderableAnimation animation) {
        animations.add(animation);
    }

    public boolean getRepeating() {
        return repeating;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void prepend(RenderableAnimation animation) {
        animations.add(0, animation);
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    @Override
    public void start(IRenderable target) {
        this.target = target;

        // Calling start while the sequence is already running only replaces the target; the
        // current step keeps playing.
        if (!running && animations.size() > 0) {
            currentIndex = 0;
            running = true;
            ((RenderableAnimation) animations.get(0)).start(target);
        }
    }

    @Override
    public void stop() {
        if (running) {
            if (animations.size() > 0) {
                ((RenderableAnimation) animations.get(animations.size() - 1)).attachAndStop(target);
            }

            running = false;
        }
    }

    @Override
    public boolean tick() {
        boolean result = true;
        if (running) {
            if (animations.size() > 0) {
                // Tick the current animation.
                // Have it return false if it's finished.
                if (!((RenderableAnimation) animations.get(currentIndex)).tick()) {
                    // With three steps and repeating off, the third step finishing moves
                    // currentIndex to 3, which ends the sequence and returns false without
                    // starting another step.
                    if (++currentIndex >= animations.size()) {
                        if (!repeating) {
                            running = false;
                            return false;
                        } else {
                            currentIndex = 0;
                        }
                    }
                    ((RenderableAnimation) animations.get(currentIndex)).start(target);
                }
            }
        } else {
            running = false;
            result = false;
        }
        return result;
    }
}
