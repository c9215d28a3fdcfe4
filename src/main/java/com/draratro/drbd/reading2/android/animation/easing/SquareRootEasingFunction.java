/*
 * Maps progress t to its square root through FloatMath, so 0.25 becomes 0.5, rising quickly at
 * first and flattening toward 1.
 */
package com.draratro.drbd.reading2.android.animation.easing;

import android.util.FloatMath;

import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;

public class SquareRootEasingFunction implements IEasingFunction {
    @Override
    public float compute(float value) {
        return FloatMath.sqrt(value);
    }
}
