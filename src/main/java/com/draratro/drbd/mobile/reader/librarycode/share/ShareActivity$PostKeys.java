/*
 * Declares an empty public final class that has no fields or methods.
 */
package com.draratro.drbd.mobile.reader.librarycode.share;

public final class ShareActivity$PostKeys {
}
