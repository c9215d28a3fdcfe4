/*
 * Maps t to 2 to the power 10(t-1), giving 1 at t=1 and forcing exactly 0 at t=0.
 */
package com.draratro.drbd.reading2.android.animation.easing;

import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;

public class ExponentialEasingFunction implements IEasingFunction {
    @Override
    public float compute(float value) {
        return value == 0.0f ? 0.0f : (float) Math.pow(2.0f, 10.0f * (value - 1.0f));
    }
}
