/*
 * Storage types for settings columns, looked up by column name.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

public enum SettingsContentDescriptor$Columns$TYPE
{
    INTEGER,
    TEXT,
    BLOB
}
