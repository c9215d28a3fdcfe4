/*
 * Exposes the ids of seven array resources of this package's R class as int constants, so library
 * code can reference them through this class.
 */
package com.draratro.drbd.mobile.reader.librarycode;

/**
 * Arrays the library code reads; each constant is the R id of the array of the same name.
 */
public final class ArrayRes {
    public static final int eulaFileNames = R.array.eulaFileNames;
    public static final int eulaLocales = R.array.eulaLocales;
    public static final int eulaUrlSuffixes = R.array.eulaUrlSuffixes;
    public static final int font_scales = R.array.font_scales;
    public static final int font_sizes = R.array.font_sizes;
    public static final int line_heights_alternate = R.array.line_heights_alternate;
    public static final int page_transitions_with_fade = R.array.page_transitions_with_fade;
}
