/*
 * Copies a byte range with the checks and zero padding of Arrays.copyOfRange, for use before
 * Gingerbread.
 */
package com.draratro.drbd.java.util;

import android.annotation.TargetApi;

@TargetApi(8)
final class ByteArrayCompat {
    public static byte[] copyOfRange(byte[] original, int from, int to) {
        if (from > to) {
            throw new IllegalArgumentException();
        }
        int originalLength = original.length;
        if (from < 0 || from > originalLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int newLength = to - from;
        // When to runs past the end, length 4 with from 2 and to 6 copies two bytes and leaves two
        // zeros.
        int copyLength = Math.min(newLength, originalLength - from);
        byte[] carr = new byte[newLength];
        System.arraycopy(original, from, carr, 0, copyLength);
        return carr;
    }
}
