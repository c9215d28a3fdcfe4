/*
 * An empty class with no fields or methods, so it holds nothing at runtime.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.constants;

public class ActionBarConstants {
}
