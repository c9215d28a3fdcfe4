/*
 * Copies byte arrays and searches them for zero bytes. Copies go to java.util.Arrays on
 * Gingerbread and later and to ByteArrayCompat before it, with both paths giving the same results
 * and exceptions.
 */
package com.draratro.drbd.java.util;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Arrays;

/**
 * <p>Utility methods for byte[]</p>
 * 
 */
@TargetApi(9)
public final class ByteArrays {
    private static final int UUIDLength = 48;

    public static byte[] copyOf(byte[] original, int newLength) {
        byte[] ret;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            // Checked here because copyOfRange would see from 0 above a negative to and throw
            // IllegalArgumentException instead of NegativeArraySizeException.
            if (newLength < 0) {
                throw new NegativeArraySizeException(Integer.toString(newLength));
            }
            ret = ByteArrayCompat.copyOfRange(original, 0, newLength);
        }
        else {
            ret = Arrays.copyOf(original, newLength);
        }
        return ret;
    }

    public static byte[] copyOfRange(byte[] original, int from, int to) {
        byte[] ret;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            ret = ByteArrayCompat.copyOfRange(original, from, to);
        }
        else {
            ret = Arrays.copyOfRange(original, from, to);
        }
        return ret;
    }

    /**
     * Returns the bytes that follow the first 48 bytes of src.
     */
    public static byte[] copy(byte[] src) {
        // An array shorter than 48 bytes makes from exceed to and throws IllegalArgumentException;
        // exactly 48 bytes gives an empty array.
        return ByteArrays.copyOfRange(src, UUIDLength, src.length);
    }

    /**
     * Scans the half-open range [start, end) and returns the first index holding 0, or -1 when
     * none does or the range is empty.
     */
    private static int indexOfNull(byte[] array, int start, int end) {
        if (end < start) {
            throw new IllegalArgumentException();
        }

        if (start < 0 || end > array.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        for (int i = start; i < end; i++) {
            if (array[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfNull(byte[] array) {
        return indexOfNull(array, 0, array.length);
    }

    public static int indexOfNull(byte[] array, int start) {
        return indexOfNull(array, start, array.length);
    }
}
