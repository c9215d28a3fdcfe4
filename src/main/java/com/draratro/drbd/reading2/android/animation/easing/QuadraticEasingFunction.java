/*
 * Maps progress t to t squared, so 0.5 becomes 0.25, easing in and then speeding up.
 */
package com.draratro.drbd.reading2.android.animation.easing;

import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;

public class QuadraticEasingFunction implements IEasingFunction {
    @Override
    public float compute(float value) {
        return value * value;
    }
}
