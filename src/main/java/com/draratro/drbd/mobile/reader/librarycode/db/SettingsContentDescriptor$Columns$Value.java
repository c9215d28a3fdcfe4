/*
 * Declares an empty class with no fields or methods.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

public class SettingsContentDescriptor$Columns$Value
{
}
