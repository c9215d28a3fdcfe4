/*
 * A plain record pairing a sonyid string with a file path, as stored in one database row. Rows are
 * read through the cursor constructor or getListFromCursor and written back through
 * serializeValues. Both directions use the column names "sonyid" and "path", so a row read here
 * can be written back unchanged.
 */
package com.draratro.drbd.mobile.reader.librarycode.db.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.draratro.drbd.mobile.reader.librarycode.util.FileUtil;

import java.util.ArrayList;

public class DuplicateBook {
    private String sonyId = null;
    private String path = null;

    public DuplicateBook() {
    }

    /**
     * Reads from the cursor's current row; the caller must have positioned the cursor first.
     */
    public DuplicateBook(Cursor cursor) {
        int indexSonyId = cursor.getColumnIndex("sonyid");
        sonyId = cursor.getString(indexSonyId);

        int indexPath = cursor.getColumnIndex("path");
        path = cursor.getString(indexPath);
    }

    public DuplicateBook(String sonyId, String path) {
        this.sonyId = sonyId;
        this.path = path;
    }

    /**
     * Returns an empty list for a null or empty cursor. Otherwise it moves to the first row and
     * builds one entry per row until moveToNext fails. The cursor is left open and positioned past
     * the last row.
     */
    public static ArrayList getListFromCursor(Cursor cursor) {
        ArrayList list = new ArrayList();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(new DuplicateBook(cursor));
                } while (cursor.moveToNext());
            }
        }
        return list;
    }

    public String getDBRowRepresentation() {
        return getSonyid() + " | " + getPath();
    }

    /**
     * The path must be non-null, since startsWith is called on it directly. Only values with the
     * exact prefix "Reader/" are converted.
     */
    public String getMountPath() {
        if (getPath().startsWith("Reader/")) {
            // path is relative to the Reader file system
            return (FileUtil.convertReaderRelativeToAbsolute(getPath()));
        } else {
            // path is already absolute
            return getPath();
        }
    }

    public String getPath() {
        return path;
    }

    public String getSonyid() {
        return sonyId;
    }

    /**
     * Writes the same keys the cursor constructor reads, so the values can be inserted or updated
     * as a row.
     */
    public void serializeValues(ContentValues cValues) {
        cValues.put("sonyid", sonyId);
        cValues.put("path", path);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSonyid(String sonyId) {
        this.sonyId = sonyId;
    }

    @Override
    public String toString() {
        return "SonyId(" + sonyId + ") path(" + path + ")";
    }
}
