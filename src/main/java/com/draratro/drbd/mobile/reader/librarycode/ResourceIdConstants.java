package com.draratro.drbd.mobile.reader.librarycode;

/**
 * These are compile-time constants, so callers hold copies and must be recompiled after a change.
 */
public final class ResourceIdConstants {
    public static final int resIdA = 2131034191;
    public static final int resIdB = 2131034198;
    public static final int resIdC = 2131034200;
    public static final int resIdD = 2131034203;
}
