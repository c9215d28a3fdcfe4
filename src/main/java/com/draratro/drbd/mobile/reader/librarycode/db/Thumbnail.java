/*
 * Holds one cover thumbnail record: its database key, sonyId and entitlementId identifiers, a
 * storage path and the cover image bytes. Records come from a cursor row, from a Book, or from an
 * older-format row that keeps the image in a frontcover column. serializeValues writes the key and
 * text fields, but not the image, into ContentValues, and toString gives a compact log form. A
 * primaryKey of -1 marks a record not yet tied to a database row.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.draratro.drbd.reader.android.support.LogAdapter;

public class Thumbnail
{

    private String entitlementId;
    private byte frontcover[];
    private String path;
    private int primaryKey;
    private String sonyId;

    public Thumbnail()
    {
        // A key of -1 means there is no database row yet, so serializeValues leaves _id out.
        primaryKey = -1;
    }

    /**
     * Reads the key, identifiers and path from the cursor's current row. If any step throws, the
     * exception is printed and the fields already read are kept.
     */
    public Thumbnail(Cursor cursor)
    {
        try
        {
            primaryKey = cursor.getInt(cursor.getColumnIndex("_id"));
            sonyId = cursor.getString(cursor.getColumnIndex("sony_id"));
            entitlementId = cursor.getString(cursor.getColumnIndex("entitlement_id"));
            path = cursor.getString(cursor.getColumnIndex("path"));
            // Depends on primaryKey being read first, because the image is fetched through
            // ThumbnailDbOperation by that key rather than read from this cursor.
            frontcover = ThumbnailDbOperation.getThumbnail(primaryKey);
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public Thumbnail(Book book)
    {
        // A record built from a Book has no row yet, so its key starts at -1, and the cover bytes
        // are taken from the book as they are.
        primaryKey = -1;
        sonyId = book.getBookid();
        entitlementId = book.getEntitlement_book_id();
        path = book.getStorage_path();
        frontcover = book.getFrontcover();
    }

    /**
     * Unlike the cursor constructor, this reads the image straight from the row's frontcover blob.
     * On failure it logs and returns the record with whatever fields were set, starting from key
     * -1.
     */
    public static Thumbnail getThumbnailFromCursorWithOlderFormat(Cursor cursor)
    {
        Thumbnail thumbnail = new Thumbnail();
        try
        {
            thumbnail.primaryKey = cursor.getInt(cursor.getColumnIndex("_id"));
            thumbnail.sonyId = cursor.getString(cursor.getColumnIndex("sony_id"));
            thumbnail.entitlementId = cursor.getString(cursor.getColumnIndex("entitlement_id"));
            thumbnail.path = cursor.getString(cursor.getColumnIndex("path"));
            thumbnail.frontcover = cursor.getBlob(cursor.getColumnIndex("frontcover"));
            return thumbnail;
        }
        catch(Exception exception)
        {
            LogAdapter.errorWithException("Thumbnail", "Error while creating thumbnail from cursor with older application format.", exception);
        }
        return thumbnail;
    }

    public String getEntitlementId()
    {
        return entitlementId;
    }

    public byte[] getFrontcover()
    {
        return frontcover;
    }

    public String getPath()
    {
        return path;
    }

    public int getPrimaryKey()
    {
        return primaryKey;
    }

    public String getSonyId()
    {
        return sonyId;
    }

    public void serializeValues(ContentValues values)
    {
        // A key of 0 or more is written as _id, while -1 omits it. The frontcover bytes are never
        // put into values.
        if(primaryKey >= 0)
            values.put("_id", Integer.valueOf(primaryKey));
        values.put("sony_id", getSonyId());
        values.put("entitlement_id", getEntitlementId());
        values.put("path", getPath());
    }

    public void setEntitlementId(String entitlementId)
    {
        this.entitlementId = entitlementId;
    }

    public void setFrontcover(byte frontcover[])
    {
        this.frontcover = frontcover;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setPrimaryKey(int primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public void setSonyId(String sonyId)
    {
        this.sonyId = sonyId;
    }

    @Override
    public String toString()
    {
        StringBuilder fields = new StringBuilder();
        // Only fields that are set are listed, separated by commas, so key 5 and path "/a" give
        // "Thumbnail(dbKey: 5, path: /a)".
        if(primaryKey != -1)
            fields.append((new StringBuilder("dbKey: ")).append(primaryKey).toString());
        if(!TextUtils.isEmpty(sonyId))
        {
            if(fields.length() > 0)
                fields.append(", ");
            fields.append((new StringBuilder("sonyId: ")).append(sonyId).toString());
        }
        if(!TextUtils.isEmpty(entitlementId))
        {
            if(fields.length() > 0)
                fields.append(", ");
            fields.append((new StringBuilder("entitlementId: ")).append(entitlementId).toString());
        }
        if(!TextUtils.isEmpty(path))
        {
            if(fields.length() > 0)
                fields.append(", ");
            fields.append((new StringBuilder("path: ")).append(path).toString());
        }
        // The image appears only as its length, such as "frontcover: 2048 bytes", so the bytes
        // themselves never reach the log.
        if(frontcover != null && frontcover.length > 0)
        {
            if(fields.length() > 0)
                fields.append(", ");
            fields.append((new StringBuilder("frontcover: ")).append(frontcover.length).append(" bytes").toString());
        }
        return (new StringBuilder("Thumbnail(")).append(fields.toString()).append(")").toString();
    }
}
