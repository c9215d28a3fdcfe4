/*
 * Gathers integer ids under fixed names. Four are given as literal values and six are theme style
 * ids taken from the style constants, so other code refers to them only through these names.
 */
package com.draratro.drbd.mobile.reader.librarycode;

public final class ResourceIdConstants {
    public static final int resIdA = 2131034191;
    public static final int resIdB = 2131034198;
    public static final int resIdC = 2131034200;
    public static final int resIdD = 2131034203;
    public static final int appTheme = R.style.appTheme;
    public static final int defaultTheme = R.style.defaultTheme;
    public static final int smallScreenTheme = R.style.smallScreenTheme;
    public static final int sdCardInsertTheme = R.style.sdCardInsertTheme;
    public static final int signInDialogTheme = R.style.signInDialogTheme;
    public static final int upgradeTheme = R.style.upgradeTheme;
}
