/*
 * Maps progress t to its fourth power, so 0.5 becomes 0.0625, a sharper start than cubic.
 */
package com.draratro.drbd.reading2.android.animation.easing;

import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;

public class QuarticEasingFunction implements IEasingFunction {
    @Override
    public float compute(float value) {
        return value * value * value * value;
    }
}
