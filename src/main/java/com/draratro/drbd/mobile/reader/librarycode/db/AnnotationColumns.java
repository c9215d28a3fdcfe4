/*
 * Describes the annotation table as two parallel arrays of sixteen entries each: columnNames[i]
 * has the SQL type columnDefinitions[i], with _id as the integer primary key.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.provider.BaseColumns;

public class AnnotationColumns implements BaseColumns {
    public static final String[] columnNames = new String[] {
            BaseColumns._ID, "markupid", "markuptitle", "markupcomment", "markupetag",
            "markupurl", "anno_type", "begin_pos", "end_pos", "memo",
            "page_number", "created", "updated", "sync_status", "to_be_posted", "bookpath" };

    /**
     * Order must stay in step with columnNames; memo is the only column that sorts with localized
     * collation.
     */
    public static final String[] columnDefinitions = new String[] {
            "INTEGER PRIMARY KEY", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
            "INTEGER", "BLOB", "BLOB", "TEXT COLLATE LOCALIZED", "INTEGER",
            "INTEGER", "INTEGER", "TEXT", "TEXT", "TEXT" };
}
