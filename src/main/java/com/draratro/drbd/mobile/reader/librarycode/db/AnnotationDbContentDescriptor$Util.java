package com.draratro.drbd.mobile.reader.librarycode.db;

/**
 * Looks up a column's storage kind and returns null for a null or unknown name instead of
 * throwing.
 */
public class AnnotationDbContentDescriptor$Util {
    public static java.lang.Enum getType(java.lang.String pColumnKey)
    {
        java.lang.Enum type = null;
        if (pColumnKey != null && 
            AnnotationDbContentDescriptor$Columns.columnTypes.containsKey(pColumnKey))
        {
            type = (java.lang.Enum) AnnotationDbContentDescriptor$Columns.columnTypes.get(pColumnKey);
        }
        return type;
    }
}
