/*
 * Storage kinds used to tag each book column in the column-type map.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

public enum BooksDbPVContentDescriptor$Columns$TYPE
{

    INTEGER, TEXT, BLOB
}
