/*
 * Exposes the contextual action bar menus as plain int constants, so library code can name each
 * menu through one class. Every value is copied straight from its generated R.menu field; nothing
 * here is computed or chosen at run time.
 */
package com.draratro.drbd.mobile.reader.librarycode;

/**
 * Menus the library code inflates; each constant is the R id of the menu file of the same name.
 */
public final class MenuRes {
    public static final int cab_section15_multiple = R.menu.cab_section15_multiple;
    public static final int cab_section15_single = R.menu.cab_section15_single;
    public static final int cab_section17_entitled = R.menu.cab_section17_entitled;
    public static final int cab_section17_multiple = R.menu.cab_section17_multiple;
    public static final int cab_section17_single = R.menu.cab_section17_single;
    public static final int cab_section1_multiple = R.menu.cab_section1_multiple;
    public static final int cab_section1_single = R.menu.cab_section1_single;
    public static final int cab_section20_multiple = R.menu.cab_section20_multiple;
    public static final int cab_section20_single = R.menu.cab_section20_single;
}
