/*
 * The three storage kinds used to tag each annotation column.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

public enum AnnotationDbContentDescriptor$Columns$TYPE {
    INTEGER,
    TEXT,
    BLOB
}
