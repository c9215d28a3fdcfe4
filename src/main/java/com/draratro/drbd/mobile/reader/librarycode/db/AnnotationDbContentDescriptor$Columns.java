/*
 * Maps each annotation column name to its storage kind in a static HashMap that is filled when the
 * class loads. The sixteen keys are the names Annotation reads and writes, and each kind matches
 * the SQL type given in AnnotationColumns.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import java.util.HashMap;
import java.util.Map;

public class AnnotationDbContentDescriptor$Columns {
    /**
     * A raw, package-private map that is read through AnnotationDbContentDescriptor$Util.getType;
     * it has no synchronization.
     */
    static final Map columnTypes = new HashMap<>();

    static {
        columnTypes.put("_id", AnnotationDbContentDescriptor$Columns$TYPE.INTEGER);
        columnTypes.put("markupid", AnnotationDbContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("markuptitle", AnnotationDbContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("markupcomment", AnnotationDbContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("markupetag", AnnotationDbContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("markupurl", AnnotationDbContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("anno_type", AnnotationDbContentDescriptor$Columns$TYPE.INTEGER);
        // The begin and end positions are opaque byte arrays, so they are stored as BLOB and not
        // as TEXT.
        columnTypes.put("begin_pos", AnnotationDbContentDescriptor$Columns$TYPE.BLOB);
        columnTypes.put("end_pos", AnnotationDbContentDescriptor$Columns$TYPE.BLOB);

        columnTypes.put("memo", AnnotationDbContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("page_number", AnnotationDbContentDescriptor$Columns$TYPE.INTEGER);
        // The timestamps are INTEGER because Annotation stores them as the long millisecond values
        // from Timestamp.getTime.
        columnTypes.put("created", AnnotationDbContentDescriptor$Columns$TYPE.INTEGER);
        columnTypes.put("updated", AnnotationDbContentDescriptor$Columns$TYPE.INTEGER);
        columnTypes.put("sync_status", AnnotationDbContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("to_be_posted", AnnotationDbContentDescriptor$Columns$TYPE.TEXT);
        columnTypes.put("bookpath", AnnotationDbContentDescriptor$Columns$TYPE.TEXT);

    }
}
