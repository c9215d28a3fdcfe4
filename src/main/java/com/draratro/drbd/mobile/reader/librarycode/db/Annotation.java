/*
 * Carries one reader annotation between a database row and a ContentValues container. The Cursor
 * constructor reads each column by name, and serializeValues writes the same column names back.
 * The other constructors build an unsaved record whose primaryKey is -1 and whose creation and
 * update times come from the clock. Several getters replace a null or empty value with a default
 * (the current time, or "false") and store it in the field, so serializing a record can also
 * change it.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.draratro.drbd.reader.android.support.LogAdapter;

import java.sql.Timestamp;
import java.util.Date;

public class Annotation {
    /**
     * A value of -1 marks a record that has not been stored yet, and serializeValues leaves out
     * _id for any negative value.
     */
    private int primaryKey;
    private byte[] startPos;
    private Timestamp createdTime;
    private String bookmarkId;
    private String bookmarkTitle;
    private String bookmarkComment;
    private String bookmarkEtag;
    private String bookmarkUrl;
    public byte[] endPos;
    /**
     * Public and 0 by default, so callers may read or write it without the setter.
     */
    public int intrinsicPage = 0;
    private Timestamp updatedTime;
    private String syncStatus;
    private int annoType;
    /**
     * Starts as "" for new records, but the Cursor constructor replaces it with whatever the memo
     * column holds, which may be null.
     */
    private String memo = "";
    private String localId;
    private String toBePosted;
    private String bookpath;

    private static final String TAG = Annotation.class.getSimpleName();

    /**
     * Default constructor
     * @param startPos
     * @param bookpath
     */
    public Annotation(byte[] startPos, String bookpath) {
        // Marks the record as unsaved, so an insert built from serializeValues carries no _id.
        primaryKey = -1;
        try {
            // The constructors have no other clock source; both timestamps use getCurrentTimeUTC,
            // read one after the other.
            createdTime = new Timestamp(getCurrentTimeUTC());
        } catch (Exception e) {
        }

        try {
            updatedTime = new Timestamp(getCurrentTimeUTC());
        } catch (Exception e) {

        }

        // Date.toString has only second resolution, so two annotations created within the same
        // second get the same localId and starting bookmarkId.
        localId = new Date().toString();
        bookmarkId = localId;
        this.startPos = startPos;
        this.bookpath = bookpath;
    }

    /**
     * @param startPos
     * @param intrinsicPage
     * @param annoType
     * @param bookpath
     */
    public Annotation(byte[] startPos, int intrinsicPage, int annoType, String bookpath) {
        // The base constructor already sets startPos, bookpath, localId and both times; this one
        // then adds the page number and annotation type.
        this (startPos, bookpath);
        this.setIntrinsicPage(intrinsicPage);
        this.setAnno_type(annoType);
        this.bookpath = bookpath;

        try {
            // The times are taken again after the chained constructor, so they reflect this later
            // reading of the clock.
            createdTime = new Timestamp(getCurrentTimeUTC());
        } catch (Exception e) {
        }

        try {
            updatedTime = new Timestamp(getCurrentTimeUTC());
        } catch (Exception e) {
            // Of the timestamp steps in these constructors, this is the only one that logs a
            // failure; the others discard the exception silently.
            LogAdapter.errorWithException(TAG, "Annotation Constructor", e);
        }

    }

    /**
     * @param startPos
     * @param endPos
     * @param intrinsicPage
     * @param annoType
     * @param bookpath
     */
    public Annotation(byte[] startPos, byte[] endPos, int intrinsicPage, int annoType, String bookpath) {

        // Same chain as the four-argument constructor, but it also records endPos, so the
        // annotation covers a range instead of a single position.
        this(startPos, bookpath);

        this.setEnd_pos(endPos);
        this.setIntrinsicPage(intrinsicPage);
        this.setAnno_type(annoType);
        this.bookpath = bookpath;

        try {
            createdTime = new Timestamp(getCurrentTimeUTC());
        } catch (Exception e) {
        }

        try {
            updatedTime = new Timestamp(getCurrentTimeUTC());
        } catch (Exception e) {
        }

    }

    /**
     * Date.getTime returns milliseconds since the epoch, which does not depend on the device time
     * zone, so the value is UTC-based as the name says.
     */
    public static long getCurrentTimeUTC() {
        Date date = new Date();
        long millis = date.getTime();
        return millis;
    }

    /**
     * The cursor must already be positioned on a row and must include every column read here,
     * because getColumnIndex returns -1 for a column that is missing from the projection.
     */
    public Annotation(Cursor c) {
        // initialize from database
        primaryKey = c.getInt(c.getColumnIndex("_id"));
        startPos = c.getBlob(c.getColumnIndex("begin_pos"));

        int createdIndex = c.getColumnIndex("created");
        // The created and updated columns hold epoch milliseconds as INTEGER, which is the same
        // form serializeValues writes with getTime().
        createdTime = new Timestamp(c.getLong(createdIndex));
        bookmarkId = c.getString(c.getColumnIndex("markupid"));
        bookmarkTitle = c.getString(c.getColumnIndex("markuptitle"));
        bookmarkComment = c.getString(c.getColumnIndex("markupcomment"));
        intrinsicPage = c.getInt(c.getColumnIndex("page_number"));
        bookmarkEtag = c.getString(c.getColumnIndex("markupetag"));

        bookmarkUrl = c.getString(c.getColumnIndex("markupurl"));
        endPos = c.getBlob(c.getColumnIndex("end_pos"));

        int updatedIndex = c.getColumnIndex("updated");
        updatedTime = new Timestamp(c.getLong(updatedIndex));

        syncStatus = c.getString(c.getColumnIndex("sync_status"));
        toBePosted = c.getString(c.getColumnIndex("to_be_posted"));

        annoType = c.getInt(c.getColumnIndex("anno_type"));

        // A NULL memo in the row becomes a null field here, replacing the "" default.
        memo = c.getString(c.getColumnIndex("memo"));
        bookpath = c.getString(c.getColumnIndex("bookpath"));
    }

    public int getAnno_type() {
        return annoType;
    }

    public String getBookmark_comment() {
        return bookmarkComment;
    }

    public String getBookmark_etag() {
        return bookmarkEtag;
    }

    public String getBookmark_id() {
        return bookmarkId;
    }

    public String getBookmark_title() {
        return bookmarkTitle;
    }

    public String getBookmark_url() {
        return bookmarkUrl;
    }

    public String getBookpath() {
        return bookpath;
    }

    public Timestamp getCreatedTime() {
        return createdTime;
    }

    /**
     * Unlike getCreatedTime, this getter fills a null with the current time and stores it, so
     * later calls return the same value.
     */
    public Timestamp getCreated_time() {
        if (createdTime == null) {
            createdTime = new Timestamp(getCurrentTimeUTC());
        }
        return createdTime;
    }

    public byte[] getEnd_pos() {
        return endPos;
    }

    public int getIntrinsicPage() {
        return intrinsicPage;
    }

    public String getLocal_id() {
        return localId;
    }

    public String getMemo() {
        return memo;
    }

    public int getPrimaryKey() {
        return primaryKey;
    }

    public byte[] getStartPos() {
        return startPos;
    }

    /**
     * A null or "" value becomes "false" and is kept, so a stored empty status is written back as
     * "false".
     */
    public String getSync_status() {
        if (TextUtils.isEmpty(syncStatus)) {
            syncStatus = "false";
        }
        return syncStatus;
    }

    public String getTo_be_posted() {
        if (TextUtils.isEmpty(toBePosted)) {
            toBePosted = "false";
        }
        return toBePosted;
    }

    public Timestamp getUpdated_time() {
        if (updatedTime == null) {
            updatedTime = new Timestamp(getCurrentTimeUTC());
        }
        return updatedTime;
    }

    /**
     * Put results in the supplied ContentValues container
     * @param contentValues
     */
    public void serializeValues(ContentValues contentValues) {
        // Example: a new record with key -1 omits _id so the insert assigns one, while a record
        // loaded with key 7 writes _id 7.
        if (primaryKey >= 0)
            contentValues.put("_id", primaryKey);
        contentValues.put("anno_type", getAnno_type());
        contentValues.put("begin_pos", getStartPos());

        // The created column is read with getCreatedTime, which leaves a null in place, while
        // updated uses getUpdated_time, which fills in the clock time.
        contentValues.put("created", getCreatedTime().getTime());
        contentValues.put("markupid", getBookmark_id());
        contentValues.put("markuptitle", getBookmark_title());
        contentValues.put("markupcomment", getBookmark_comment());
        contentValues.put("page_number", getIntrinsicPage());
        contentValues.put("markupetag", getBookmark_etag());
        contentValues.put("markupurl", getBookmark_url());
        contentValues.put("end_pos", getEnd_pos());
        contentValues.put("updated", getUpdated_time().getTime());
        contentValues.put("sync_status", getSync_status());
        contentValues.put("memo", getMemo());

        contentValues.put("to_be_posted", getTo_be_posted());
        contentValues.put("bookpath", getBookpath());

    }

    public void setAnno_type(int annoType) {
        this.annoType = annoType;
    }

    public void setBookmark_comment(String bookmarkComment) {
        this.bookmarkComment = bookmarkComment;
    }

    public void setBookmark_etag(String bookmarkEtag) {
        this.bookmarkEtag = bookmarkEtag;
    }

    public void setBookmark_id(String bookmarkId) {
        this.bookmarkId = bookmarkId;
    }

    /**
     * Titles longer than 100 characters are cut to their first 100; for a 150-character title,
     * characters 0 to 99 are kept. Null or empty titles are stored unchanged.
     */
    public void setBookmark_title(String bookmarkTitle) {
        this.bookmarkTitle = bookmarkTitle;
        if (!TextUtils.isEmpty(bookmarkTitle)) {
            if (bookmarkTitle.length() > 100) {
                try {
                    this.bookmarkTitle = bookmarkTitle.substring(0, 100);

                } catch (Exception e) {

                }
            }
        }
    }

    public void setBookmark_url(String bookmarkUrl) {
        this.bookmarkUrl = bookmarkUrl;
    }

    public void setBookpath(String bookpath) {
        this.bookpath = bookpath;
    }

    public void setCreated_time(Timestamp createdTime) {
        this.createdTime = createdTime;
    }

    public void setEnd_pos(byte[] endPos) {
        this.endPos = endPos;
    }

    public void setIntrinsicPage(int intrinsicPage) {
        this.intrinsicPage = intrinsicPage;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setPrimaryKey(int primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setStartPos(byte[] startPos) {
        this.startPos = startPos;
    }

    public void setSync_status(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setTo_be_posted(String toBePosted) {
        this.toBePosted = toBePosted;
    }

    public void setUpdated_time(Timestamp updatedTime) {
        this.updatedTime = updatedTime;
    }

    @Override
    public String toString() {
        // Shows the database key, the bookmark id, the local id and the title, which makes it easy
        // to tell an unsaved record (key -1) from a stored one.
        return "Annotation: " + getPrimaryKey() + ": " + getBookmark_id() + ", " + getLocal_id() + ", " + getBookmark_title();
    }
}
