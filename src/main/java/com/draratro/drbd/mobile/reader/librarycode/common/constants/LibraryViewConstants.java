/*
 * Holds two shared statics: a raw list that starts empty, and a string value that is set once when
 * the class loads.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.constants;

import java.util.ArrayList;

public class LibraryViewConstants {
    public static final ArrayList items = new ArrayList<>();
    public static final Object groupTypeColumn;

    static {
        groupTypeColumn = "groupTypeColumn";
    }
}
