/*
 * Maps progress t to its fifth power, so 0.5 becomes 0.03125, the sharpest start of these power
 * curves.
 */
package com.draratro.drbd.reading2.android.animation.easing;

import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;

public class QuinticEasingFunction implements IEasingFunction {
    @Override
    public float compute(float value) {
        return value * value * value * value * value;
    }
}
