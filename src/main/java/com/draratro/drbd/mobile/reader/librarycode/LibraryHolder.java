/*
 * Declares an empty final class with no fields or methods.
 */
package com.draratro.drbd.mobile.reader.librarycode;

public final class LibraryHolder
{
}
