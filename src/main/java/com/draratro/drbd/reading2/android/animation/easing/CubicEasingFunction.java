/*
 * Maps progress t to t cubed, so 0.5 becomes 0.125, starting slowly and accelerating.
 */
package com.draratro.drbd.reading2.android.animation.easing;

import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;

public class CubicEasingFunction implements IEasingFunction {
    @Override
    public float compute(float value) {
        return value * value * value;
    }
}
