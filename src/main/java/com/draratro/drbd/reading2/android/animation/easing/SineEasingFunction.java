/*
 * Maps t to sin(t·π/2), so 0.5 becomes about 0.707 and 1 stays 1, fast early and slow late.
 */
package com.draratro.drbd.reading2.android.animation.easing;

import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;

public class SineEasingFunction implements IEasingFunction {
    @Override
    public float compute(float value) {
        return (float) Math.sin((double) value * (Math.PI / 2));
    }
}
