/*
 * Returns progress unchanged, so the animated value moves at a constant rate over the duration.
 */
package com.draratro.drbd.reading2.android.animation.easing;

import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;

public class LinearEasingFunction implements IEasingFunction {
    @Override
    public float compute(float value) {
        return value;
    }
}
