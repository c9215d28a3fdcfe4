/*
 * A single function from one float r to another float.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface IEasingFunction {

    float compute(float r);
}
