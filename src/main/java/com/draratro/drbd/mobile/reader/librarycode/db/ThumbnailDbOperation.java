/*
 * Keeps book cover thumbnails as rows in a SQLite table of identifiers, with each cover image
 * stored as a separate file on disk named by the row's _id under the reader directory's
 * _book_thumbnails folder. One shared instance comes from getInstance, and initThumbnailDB must
 * open the database before the other instance methods run, because most of them use the database
 * field without checking it. closeThumbnailDB closes the database and drops the instance, so the
 * next getInstance returns a new object that must be opened again. Rows are matched to books
 * through three identifiers tried in a fixed order: the first id, then the entitlement id, then
 * the path. These map to the books table columns bookid, entitlementbookid and extstorage.
 * addThumbnails updates or inserts rows, writes the cover bytes to disk, and can then notify
 * DbListener with the matching Book loaded through BookDbOperation.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;

import com.draratro.drbd.java.util.DateUtils;
import com.draratro.drbd.mobile.reader.librarycode.activities.UpgradeActivity;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.util.FileUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.ThumbnailUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton holder for the thumbnail database; the private constructor and the clone override keep
 * callers on the one instance from getInstance.
 */
public class ThumbnailDbOperation {
    /**
     * File name of the database that initThumbnailDB opens or creates inside
     * StorageUtils.getReaderDir().
     */
    private static final String THUMBNAIL_DB_NAME = "thumbnails.db";
    /**
     * Null until initThumbnailDB opens the database; cleanUpDB and closeThumbnailDB also use this
     * object as their lock.
     */
    private SQLiteDatabase database = null;
    /**
     * Reset to null by closeThumbnailDB, so the next getInstance builds a new, unopened object.
     */
    private static ThumbnailDbOperation instance = null;

    // disabling direct constructor call
    private ThumbnailDbOperation() {
    }

    /**
     * Builds the file path for row key k and creates the directory on every call (mkdirs does
     * nothing if it already exists). For example, k = 42 gives "<readerDir>/_book_thumbnails/42".
     * A negative k, such as the -1 from a failed lookup in getThumbnail(String, String, String),
     * yields null instead of a path.
     */
    private static String getThumbnailPath(int k) {
        File file = new File(StorageUtils.getReaderDir() + "/_book_thumbnails");
        file.mkdirs();
        String s = file.getPath();
        if (!TextUtils.isEmpty(s) && k >= 0) {
            s = (new StringBuilder()).append(s).append("/").append(k).toString();
        } else {
            s = null;
        }
        return s;
    }

    /**
     * Writes one cover to the file named after the row key; the keys passed in come from the _id
     * column of thumbnail rows.
     */
    private static void writeThumbnailToDisk2(int i, byte data[]) {
        LogAdapter.verbose("ThumbnailDbOperation", "writeThumbnailToDisk(int primaryKey, byte[] data)");
        String s = getThumbnailPath(i);
        ThumbnailUtil.writeFile(s, data);
    }

    /**
     * Logs a failure to close instead of throwing it, so a call from a finally block cannot
     * replace an exception that is already propagating.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception exception) {
                LogAdapter.errorWithException("ThumbnailDbOperation", (new StringBuilder()).append("closing cursor: caught exception: ").append(exception.toString()).toString(), exception);
            }
        }
    }

    /**
     * Guard used by cleanUpDB and getStringALRepresentation; it reports false only while
     * initThumbnailDB has not set the database.
     */
    private boolean isDatabaseOpen() {
        boolean flag;
        if (database == null) {
            LogAdapter.verbose("ThumbnailDbOperation", "db is null, DBOperation failed, doing nothing.");
            flag = false;
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * Notifies DbListener with an otherwise empty Book whose only field set here is opcode 256,
     * rather than a specific book; it passes the same second argument, 1, that addThumbnails uses.
     */
    public static void fireDbListener() {
        LogAdapter.verbose("ThumbnailDbOperation", "fireDbListener");
        Book book;
        book = new Book();
        book.setOpcode(256);
        DbListener.getInstance().callUpdateListener(book, 1);
    }

    /**
     * Lazily creates the shared object under the class lock; this opens no database, so
     * initThumbnailDB is still needed afterwards.
     */
    public static synchronized ThumbnailDbOperation getInstance() {
        if (instance == null) {
            instance = new ThumbnailDbOperation();
        }
        return instance;
    }

    /**
     * Reads cover bytes straight from the file for a row key, without querying the table.
     */
    public static byte[] getThumbnail(int bookId) {
        String thumbnailPath = getThumbnailPath(bookId);
        return ThumbnailUtil.readFile(thumbnailPath);
    }

    /**
     * Wraps a single thumbnail in a list so it goes through the same transaction and listener path
     * as a batch.
     */
    public boolean addThumbnail(Thumbnail thumbnail, boolean fireListener) {
        List<Thumbnail> thumbnailList = new ArrayList<Thumbnail>();

        thumbnailList.add(thumbnail);

        return addThumbnails(thumbnailList, fireListener);
    }

    /**
     * Processes every item inside one transaction. Existing rows that match any of the item's
     * non-empty identifiers get their files rewritten and are updated; if no row matches, a new
     * row is inserted and its file is written under the new _id. Any exception ends the
     * transaction without commit, returns false, and skips the listener pass. Cover files already
     * written for earlier items are not removed in that case.
     */
    public boolean addThumbnails(List<Thumbnail> thumbnails, boolean fireListener) {

        Thumbnail current = null;
        // Uptime taken only to log how long the batch took.
        long timeMillis = SystemClock.uptimeMillis();

        try {
            // The row changes commit only if setTransactionSuccessful is reached after the whole
            // loop.
            database.beginTransaction();
            for (int i = 0; i < thumbnails.size(); i++) {
                current = thumbnails.get(i);

                ContentValues values = new ContentValues();
                current.serializeValues(values);

                List<String> whereArgs = new ArrayList<String>();

                StringBuilder whereClause = new StringBuilder();

                // Identifiers are OR'd, and each non-empty one adds its condition and its argument
                // in the same branch, so placeholders and params stay in the same order. For
                // example, an item with an id and a path but no entitlement id yields two
                // conditions joined by " or " and two args in that order.
                if (!TextUtils.isEmpty(current.getSonyId())) {
                    whereClause.append("sony_id = ?");
                    whereArgs.add(current.getSonyId());
                }
                if (!TextUtils.isEmpty(current.getEntitlementId())) {
                    if (whereClause.length() > 0) {
                        whereClause.append(" or ");
                    }
                    whereClause.append("entitlement_id = ?");
                    whereArgs.add(current.getEntitlementId());
                }
                if (!TextUtils.isEmpty(current.getPath())) {
                    if (whereClause.length() > 0) {
                        whereClause.append(" or ");
                    }
                    whereClause.append("path = ?");
                    whereArgs.add(current.getPath());
                }

                String[] params = whereArgs.toArray(new String[0]);
                String whereClauseString = whereClause.toString();
                String query = "select _id, sony_id from thumbnails where " + whereClauseString;

                // Several rows can match, because a row sharing any single identifier with the
                // item is selected.
                Cursor cursor = database.rawQuery(query, params);

                try {
                    // Updating existing thumbnail entries

                    if (cursor != null && cursor.moveToNext()) {
                        // Every matching row's file is overwritten with this item's cover, so rows
                        // matched through different identifiers end up holding the same image.
                        do {
                            int primaryKey = cursor.getInt(0);

                            try {
                                writeThumbnailToDisk2(primaryKey, current.getFrontcover());
                            } catch (Exception e) {
                                LogAdapter.errorWithException("ThumbnailDbOperation", "Exception while updating thumbnail to file", e);
                            }
                        } while (cursor.moveToNext());
                        // One update call with the same clause and params writes the serialized
                        // values to all matched rows at once.
                        database.update("thumbnails", values, whereClauseString, params);
                    } else {
                        LogAdapter.verbose("ThumbnailDbOperation", "addThumbnails: inserting thumbnail: " + current);
                        // SQLiteDatabase.insert returns -1 on failure; the check below against a
                        // positive key then skips the file write for that item.
                        int dbkey = (int) database.insert("thumbnails", null, values);
                        current.setPrimaryKey(dbkey);

                        if (current.getPrimaryKey() > 0) {
                            LogAdapter.verbose("ThumbnailDbOperation", "writeThumbnailToDisk(Thumbnail thumbnail)");
                            if (current != null) {
                                writeThumbnailToDisk2(current.getPrimaryKey(), current.getFrontcover());
                            }
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Cleared after each item so the catch block logs only an item whose processing
                // was in progress when the error occurred.
                current = null;
            }

            // Mark as successful
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogAdapter.errorWithException("ThumbnailDbOperation",
                    "addThumbnails: Exception on thumbnail [0] " + current, e);
            return false;
        } finally {
            try {
                // endTransaction commits when setTransactionSuccessful was called and rolls back
                // otherwise. Checking inTransaction avoids ending a transaction that
                // beginTransaction never started.
                if (database.inTransaction()) {
                    database.endTransaction();
                }

                long timeDiff = SystemClock.uptimeMillis() - timeMillis;
                LogAdapter.verbose("ThumbnailDbOperation", "addThumbnails: saved " + thumbnails.size()
                        + " thumbnails [" + DateUtils.formatSeconds(timeDiff) + " seconds]");
            } catch (Exception e) {
                LogAdapter.errorWithException("ThumbnailDbOperation",
                        "addThumbnails: Exception thrown from SQLiteDatabase.endTransaction()", e);
                // A return inside finally overrides the try and catch results, so a failing
                // endTransaction makes the whole call report false.
                return false;
            }
        }

        // Runs only after the transaction has finished. For each thumbnail it picks one identifier
        // in the same priority order, maps it to the matching books column, and loads that book.
        // Thumbnails with no identifier or no matching book are skipped without a notification.
        if (fireListener) {
            for (Thumbnail t : thumbnails) {
                // Fire update listener
                Book book = null;

                String whereParam = t.getSonyId();
                String columnName = null;

                if (!TextUtils.isEmpty(whereParam)) {
                    columnName = "bookid";
                } else {
                    whereParam = t.getEntitlementId();

                    if (!TextUtils.isEmpty(whereParam)) {
                        columnName = "entitlementbookid";
                    } else {
                        whereParam = t.getPath();

                        if (!TextUtils.isEmpty(whereParam)) {
                            columnName = "extstorage";
                        }
                    }
                }

                if (columnName != null) {

                    String sql = "select * from books where " + columnName + " = ?";

                    book = BookDbOperation.getInstance().getBook(sql, whereParam);
                }

                if (book != null) {
                    // Tags the loaded book with opcode 3 before the update callback, unlike the
                    // placeholder book with opcode 256 in fireDbListener.
                    book.setOpcode(3);
                    DbListener.getInstance().callUpdateListener(book, 1);
                }
            }
        }
        return true;
    }

    /**
     * Deletes every row in the table but leaves the cover files on disk. It locks on the database
     * object, the same lock closeThumbnailDB takes around close.
     */
    public void cleanUpDB() {
        synchronized (database) {
            LogAdapter.verbose("ThumbnailDbOperation", "cleanUpDB() ");
            if (isDatabaseOpen()) {
                try {
                    database.delete("thumbnails", null, null);
                } catch (Exception exception) {
                    LogAdapter.errorWithException("ThumbnailDbOperation", (new StringBuilder(" cleanUpDB Exception ")).append(exception.toString()).toString(), exception);
                }
            }
        }
    }

    /**
     * Refuses cloning so no second instance can exist alongside the singleton.
     */
    public Object clone()
            throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Acts only if a database was opened: it closes the database under its lock and clears the
     * singleton. Anyone still holding the old reference keeps an object whose database is closed.
     */
    public synchronized void closeThumbnailDB() {
        try {
            if (database != null) {
                synchronized (database) {
                    try {
                        database.close();
                    } catch (Exception exception) {
                        LogAdapter.errorWithException("ThumbnailDbOperation", (new StringBuilder()).append("closing database: caught exception: ").append(exception.toString()).toString(), exception);
                    }
                }
                instance = null;
            }
        } catch (Exception ex) {
            LogAdapter.errorWithException("ThumbnailDbOperation", ex.toString(), ex);
        }
        return;
    }

    /**
     * Passing "1" as the where clause makes SQLiteDatabase.delete return the number of rows
     * removed; the rows go, but the files stay.
     */
    public void deleteAll() {
        try {
            int num = database.delete("thumbnails", "1", null);
            LogAdapter.debug("ThumbnailDbOperation", "deleteAll: deleted " + num + " thumbnails");
        } catch (Exception e) {
            LogAdapter.error("ThumbnailDbOperation", "Exception: "
                    + e.getMessage());
        }
    }

    /**
     * Fix made for updating book path from absolute to relative
     *
     * @param context     Upgrade activity
     * @param pd          progress dialog
     * @param msgTemplate message
     */
    public void fixBookPaths(final UpgradeActivity context, final ProgressDialog pd,
                             final String msgTemplate) {
        // Paths are collected first so the cursor is closed before any update runs against the
        // same table.
        ArrayList<String> paths = new ArrayList<String>();
        Cursor cursor = database.query("thumbnails", new String[]{"path"}, null, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(0);
                    if (!TextUtils.isEmpty(path)) {
                        paths.add(path);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        int c = 0;
        // Converts and updates each path separately; a failure is logged and the loop moves on,
        // and the progress counter counts failed paths too.
        for (String path : paths) {
            try {
                String newPath = FileUtil.convertPathToRootRelative(path);
                updateThumbnailByPath(path, newPath);
            } catch (Exception ex) {
                LogAdapter.errorWithException("ThumbnailDbOperation", "Exception: fixBookPaths: " + path, ex);
            }
            c++;
            // msgTemplate takes the running count as its single format argument; for example,
            // "Updated %d" with c = 3 gives "Updated 3".
            final String msg = String.format(msgTemplate, c);
            // The ProgressDialog is a view, so its message is set through runOnUiThread instead of
            // from the calling thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.setMessage(msg);
                }
            });
        }
    }

    /**
     * Dumps a whole table as text lines: first a header of column names, each prefixed with "|",
     * then one line per row in the same format. For example, columns _id and path give
     * "|_id|path", and a row gives "|5|/x.epub". A null text value appears as "null". The list is
     * empty if the database is not open, and it holds only the lines built before any error.
     */
    public ArrayList getStringALRepresentation(String tableName) {
        ArrayList<String> vec = new ArrayList<String>();
        Cursor cursor = null;

        String msg = "";
        LogAdapter.verbose("ThumbnailDbOperation", "getStringRepresentation() ");
        if (isDatabaseOpen()) {
            try {
                cursor = database.rawQuery("select * from " + tableName, null);
                if (cursor != null) {
                    String atColumns[] = cursor.getColumnNames();
                    for (int i = 0; i < atColumns.length; i++) {
                        msg = msg + "|" + atColumns[i];
                    }
                    vec.add(msg);
                    if (cursor.moveToFirst()) {
                        do {
                            msg = "";
                            for (int i = 0; i < atColumns.length; i++) {
                                // Blob contents are replaced by the word BLOB instead of being read
                                // as text.
                                if (cursor.getType(cursor.getColumnIndex(atColumns[i])) == Cursor.FIELD_TYPE_BLOB) {
                                    msg = msg + "|BLOB";
                                } else {
                                    msg = msg + "|" + cursor.getString(cursor.getColumnIndex(atColumns[i]));
                                }
                            }

                            vec.add(msg);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception exception) {
                LogAdapter.errorWithException("ThumbnailDbOperation", "SQLException: getStringRepresentation()  \n" + exception.toString(), exception);
            } finally {
                closeCursor(cursor);
            }
        }
        return vec;
    }

    /**
     * Looks the cover up through the book's id, entitlement id and storage path, in that priority.
     */
    public byte[] getThumbnail(Book book) {
        return getThumbnail(book.getBookid(), book.getEntitlement_book_id(), book.getStorage_path());
    }


    /**
     * Uses only the first non-empty identifier, unlike addThumbnails, which ORs all of them. It
     * returns null when all three are empty. When several rows match, the first row's _id is used;
     * when none matches, pKey stays -1 and getThumbnailPath yields a null path for the file read.
     */
    public byte[] getThumbnail(String sonyId, String entitlementid, String path) {
        String whereColumn = "";
        String whereValue = "";

        if (!TextUtils.isEmpty(sonyId)) {
            whereColumn = "sony_id";
            whereValue = sonyId;
        } else if (!TextUtils.isEmpty(entitlementid)) {
            whereColumn = "entitlement_id";
            whereValue = entitlementid;
        } else if (!TextUtils.isEmpty(path)) {
            whereColumn = "path";
            whereValue = path;
        } else {
            return null;
        }

        String sql = "SELECT _id FROM thumbnails WHERE " + whereColumn + " = ?";

        Cursor cursor = database.rawQuery(sql, new String[]{whereValue});

        int pKey = -1;

        try {
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    pKey = cursor.getInt(0);
                }
            }
        } finally {
            cursor.close();
        }

        return getThumbnail(pKey);
    }


    /**
     * Delegates with the thumbnail's own three identifiers.
     */
    public boolean hasThumbnail(Thumbnail thumbnail) {
        return hasThumbnail(thumbnail.getSonyId(), thumbnail.getEntitlementId(), thumbnail.getPath());
    }

    /**
     * Checks only whether a table row exists for the first non-empty identifier; it does not look
     * at the cover file on disk. It returns false when all identifiers are empty.
     */
    public boolean hasThumbnail(String sonyId, String entitlementId, String path) {
        boolean result = false;

        String whereColumn = "";
        String whereValue = "";

        if (!TextUtils.isEmpty(sonyId)) {
            whereColumn = "sony_id";
            whereValue = sonyId;
        } else if (!TextUtils.isEmpty(entitlementId)) {
            whereColumn = "entitlement_id";
            whereValue = entitlementId;
        } else if (!TextUtils.isEmpty(path)) {
            whereColumn = "path";
            whereValue = path;
        } else {
            return result;
        }

        Cursor cursor = database.rawQuery("SELECT 1 FROM thumbnails WHERE " + whereColumn + " = ?", new String[]{whereValue});

        try {
            if ((cursor != null) && (cursor.moveToNext())) {
                result = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Opens or creates thumbnails.db in the reader directory. mkdirs returns false when the
     * directory already exists, so that case is only logged. Exceptions are logged and not
     * rethrown, which can leave the database null and the other methods unusable.
     */
    public synchronized void initThumbnailDB(Context context) {
        String dbDir = StorageUtils.getReaderDir();
        File fDir = new File(dbDir);
        boolean directoryExists = fDir.mkdirs();
        if (!directoryExists) {
            LogAdapter.verbose("ThumbnailDbOperation", "[" + fDir.getPath() + "] : Target directory can not be created -- may already be in existence.");
        }

        File f = new File(fDir, THUMBNAIL_DB_NAME);
        // Existence is checked before openOrCreateDatabase, because that call creates the file; it
        // decides whether the table must be created.
        boolean freshDb = !f.exists();

        LogAdapter.verbose("ThumbnailDbOperation", "Opening database at " + f);

        try {
            database = SQLiteDatabase.openOrCreateDatabase(f, null);

            if (database != null) {
                LogAdapter.verbose("ThumbnailDbOperation", "Opening database at " + database.getVersion());
            }

            LogAdapter.verbose("ThumbnailDbOperation", "Opened database at " + f);

            if (freshDb) {
                // The table is created only for a new file. The sony_id column uses COLLATE
                // NOCASE, so lookups on it ignore case, while entitlement_id and path match
                // exactly.
                database.execSQL(
                        "CREATE TABLE IF NOT EXISTS thumbnails (" +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "sony_id TEXT COLLATE NOCASE," +
                                "entitlement_id TEXT," +
                                "path TEXT" +
                                ");");
            }

            if (database != null) {
                // The same version number is written on every successful open, whether the file is
                // new or existing.
                database.setVersion(21);
            }
        } catch (Exception ex) {
            LogAdapter.errorWithException("ThumbnailDbOperation", "open openOrCreateDatabase excpeion : " + ex.toString(), ex);
        }
    }

    public boolean isThumbnailExists(String path) {
        return false;
    }

    /**
     * Copies each row's frontcover blob into its file named by _id. The catch sits outside the
     * loop, so one failure stops the rows that remain.
     */
    public void moveThumbnailsToDisk() {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT _id, frontcover FROM thumbnails", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int pk = cursor.getInt(0);
                    byte[] frontCover = cursor.getBlob(1);
                    writeThumbnailToDisk2(pk, frontCover);
                }
            }
        } catch (Exception e) {
            LogAdapter.errorWithException("ThumbnailDbOperation", "Error moving thumbnails to disk", e);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Diagnostic pass that only logs and changes nothing. First, each thumbnail row is checked
     * against the books table by its first non-empty identifier. Then each book is checked against
     * the thumbnail table the same way. Each side counts entries that do not match exactly one
     * row.
     */
    public void performSanityCheck() {
        String query = "select sony_id, entitlement_id, path, frontcover from thumbnails";

        int thumbnailsWithoutBooks = 0;
        int booksWithoutThumbnails = 0;
        Cursor thumbnailCursor;
        try {
            thumbnailCursor = database.rawQuery(query, null);
        } catch (Exception e) {
            LogAdapter.errorWithException("ThumbnailDbOperation", "performSanityCheck: cannot read thumbnails", e);
            return;
        }
        int thumbnailIndex;

        if (thumbnailCursor != null) {
            LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck: found " + thumbnailCursor.getCount() + " thumbnails");
            thumbnailIndex = 0;
            while (thumbnailCursor.moveToNext()) {
                String sonyId = thumbnailCursor.getString(0);
                String entitlementId = thumbnailCursor.getString(1);
                String path = thumbnailCursor.getString(2);
                byte[] frontcover = thumbnailCursor.getBlob(3);

                // An empty blob is treated as null so the log says "null" rather than "0-byte".
                if (frontcover != null && frontcover.length == 0) {
                    frontcover = null;
                }

                ArrayList<String> whereArgs = new ArrayList<String>();
                String columnName;

                if (!TextUtils.isEmpty(sonyId)) {
                    columnName = "bookid";
                    whereArgs.add(sonyId);
                } else if (!TextUtils.isEmpty(entitlementId)) {
                    columnName = "entitlementbookid";
                    whereArgs.add(entitlementId);
                } else if (!TextUtils.isEmpty(path)) {
                    columnName = "extstorage";
                    whereArgs.add(path);
                } else {
                    LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck: thumbnail[" + thumbnailIndex + "]: "
                            + (frontcover == null ? "null" : frontcover.length + "-byte") + " frontcover with no book info: "
                            + sonyId + ", " + entitlementId + ", " + path);
                    // break ends the whole first pass at the first row with no identifier, so
                    // later thumbnail rows go unchecked.
                    break;
                }

                String sql = "select bookid, entitlementbookid, extstorage, content_owner, title from books where " + columnName + " = ?";
                Cursor bookCursor = BookDbOperation.getInstance().getBookListCursor(sql,
                        whereArgs.toArray(new String[0]));
                if (bookCursor != null) {
                    try {
                        int bookCursorCount = bookCursor.getCount();
                        // Both zero matches and several matches count toward
                        // thumbnailsWithoutBooks, so the counter also covers duplicated books.
                        if (bookCursorCount != 1) {
                            LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck: thumbnail[" + thumbnailIndex + "]: "
                                    + (frontcover == null ? "null" : frontcover.length + "-byte") + " frontcover for "
                                    + sonyId + ", " + entitlementId + ", " + path);
                            LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck:   found " + bookCursorCount + " books");

                            while (bookCursor.moveToNext()) {
                                String title = bookCursor.getString(4);
                                String bookid = bookCursor.getString(0);
                                String entitlement = bookCursor.getString(1);
                                String extStorage = bookCursor.getString(2);
                                String owner = bookCursor.getString(3);

                                LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck:     book: " + title + ", "
                                        + bookid + ", " + entitlement + ", " + extStorage + ", " + owner);
                            }

                            thumbnailsWithoutBooks++;
                        }
                    } finally {
                        bookCursor.close();
                    }
                } else {
                    LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck: null book cursor for thumbnail: "
                            + sonyId + ", " + entitlementId + ", " + path);
                }
                thumbnailIndex++;
            }
            thumbnailCursor.close();

            if (thumbnailsWithoutBooks > 0) {
                LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck: end of thumbnails");
            }
        }

        // Second pass, which runs even if the thumbnail query returned no cursor.
        String sql = "select bookid, entitlementbookid, extstorage, content_owner, title from books";
        Cursor bookCursor = BookDbOperation.getInstance().getBookListCursor(sql, null);

        if (bookCursor != null) {
            try {
                LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck: found " + bookCursor.getCount() + " books");

                while (bookCursor.moveToNext()) {
                    String bookid = bookCursor.getString(0);
                    String entitlement = bookCursor.getString(1);
                    String extStorage = bookCursor.getString(2);
                    String owner = bookCursor.getString(3);
                    String title = bookCursor.getString(4);

                    String columnName;
                    ArrayList<String> whereArgs = new ArrayList<String>();

                    if (!TextUtils.isEmpty(bookid)) {
                        columnName = "sony_id";
                        whereArgs.add(bookid);
                    } else if (!TextUtils.isEmpty(entitlement)) {
                        columnName = "entitlement_id";
                        whereArgs.add(entitlement);
                    } else if (!TextUtils.isEmpty(extStorage)) {
                        columnName = "path";
                        whereArgs.add(extStorage);
                    } else {
                        LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck: book with no ID info: " + title + ", " + bookid + ", " + entitlement + ", " + extStorage + ", " + owner);
                        // As in the first pass, a book with no identifier ends the loop instead of
                        // being skipped.
                        break;
                    }

                    String whereClause = columnName + " = ?";
                    query = "select sony_id, entitlement_id, path, frontcover from thumbnails where " + whereClause;
                    thumbnailCursor = database.rawQuery(query, whereArgs.toArray(new String[0]));

                    if (thumbnailCursor != null) {
                        try {
                            int thumbnailCount = thumbnailCursor.getCount();

                            // Zero or several thumbnail rows for one book both count toward
                            // booksWithoutThumbnails.
                            if (thumbnailCount != 1) {
                                LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck: book: " + title + ", " + bookid + ", " + entitlement + ", " + extStorage + ", " + owner);
                                LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck:   found " + thumbnailCount + " thumbnails");

                                while (thumbnailCursor.moveToNext()) {
                                    String sonyId = thumbnailCursor.getString(0);
                                    String entitlementId = thumbnailCursor.getString(1);
                                    String path = thumbnailCursor.getString(2);
                                    byte[] frontcover = thumbnailCursor.getBlob(3);

                                    // Here an empty blob and a missing blob are logged the same
                                    // way.
                                    if (frontcover == null || frontcover.length == 0) {
                                        LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck:     null frontcover for thumbnail: " + sonyId + ", " + entitlementId + ", " + path);
                                    } else {
                                        LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck:     " + frontcover.length + "-byte frontcover for thumbnail: " + sonyId + ", " + entitlementId + ", " + path);
                                    }
                                }

                                booksWithoutThumbnails++;
                            }
                        } finally {
                            thumbnailCursor.close();
                        }
                    } else {
                        LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck: null thumbnail cursor for book: " + bookid + ", " + entitlement + ", " + extStorage);
                    }
                }
            } finally {
                bookCursor.close();
            }

            if (booksWithoutThumbnails > 0) {
                LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck: end of books");
            }
        } else {
            LogAdapter.debug("ThumbnailDbOperation", "performSanityCheck: null book cursor");
        }

        LogAdapter.verbose("ThumbnailDbOperation", "performSanityCheck finished: " + thumbnailsWithoutBooks + " thumbnails with no books, " + booksWithoutThumbnails + " books with no thumbnails");
    }

    /**
     * Delegates with the book's id, entitlement id and storage path, in that priority.
     */
    public boolean removeThumbnail(Book book) {
        return removeThumbnail(book.getBookid(), book.getEntitlement_book_id(), book.getStorage_path());
    }

    /**
     * Deletes the rows that match the first non-empty identifier, and then their cover files. It
     * returns true only when exactly one row was deleted, and false when all identifiers are
     * empty.
     */
    public boolean removeThumbnail(String sonyId, String entitlementId, String path) {
        int rowsRemoved = 0;
        String columnName;
        String columnValue;

        if (!TextUtils.isEmpty(sonyId)) {
            columnName = "sony_id";
            columnValue = sonyId;
        } else if (!TextUtils.isEmpty(entitlementId)) {
            columnName = "entitlement_id";
            columnValue = entitlementId;
        } else if (!TextUtils.isEmpty(path)) {
            columnName = "path";
            columnValue = path;
        } else {
            return false;
        }

		/* Removing thumbnails from disk */
        try {
            Cursor idCursor = null;
            // The ids are read before the delete, because the files are named by _id and the rows
            // are gone afterwards.
            HashSet<Integer> idsToDelete = new HashSet<Integer>();
            try {
                idCursor = database.rawQuery("SELECT _id FROM thumbnails WHERE " + columnName + " = ?", new String[]{columnValue});
                if (idCursor != null) {
                    while (idCursor.moveToNext()) {
                        idsToDelete.add(idCursor.getInt(0));
                    }
                }
            } catch (Exception fetchException) {
                LogAdapter.errorWithException("ThumbnailDbOperation", "removeThumbnail: Error fetching thumbnails to remove from disk", fetchException);
            } finally {
                closeCursor(idCursor);
            }

            // The row delete runs even if fetching the ids failed.
            rowsRemoved = database.delete("thumbnails", columnName + " = ?", new String[]{columnValue});

            // Files are removed only when the number of rows deleted equals the number of ids
            // fetched. For example, if the id fetch threw, the set stays empty; if the delete then
            // removes 1 row, 1 ≠ 0, so no file is touched and the orphan is only logged.
            if (rowsRemoved == idsToDelete.size()) {
                LogAdapter.verbose("ThumbnailDbOperation", "removeThumbnail: Thumbnail count to delete = " + rowsRemoved);
                for (Integer boxedId : idsToDelete) {
                    int id = boxedId;
                    try {
                        String thumbnailPath = getThumbnailPath(id);
                        File thumbnailFile = new File(thumbnailPath);
                        // delete runs only when the file exists; a delete that fails on an
                        // existing file is logged with the same "not found" warning.
                        if (thumbnailFile.exists() && thumbnailFile.delete()) {
                            LogAdapter.verbose("ThumbnailDbOperation", "Thumbnail deleted: " + thumbnailFile.getPath());
                        } else {
                            LogAdapter.warning("ThumbnailDbOperation", "Thumbnail file not found to delete: " + thumbnailFile.getPath());
                        }
                    } catch (Exception deleteException) {
                        LogAdapter.errorWithException("ThumbnailDbOperation", "Error deleting thumbnail with id: " + id, deleteException);
                    }
                }
            } else {
                LogAdapter.warning("ThumbnailDbOperation", "removeThumbnail: Remove thumbnail from disk aborted -- Mismatch in thumbnails rows deleted Vs number of rows fetched before deleting.");
                LogAdapter.warning("ThumbnailDbOperation", "removeThumbnail:   -- Following thumbnails skipped: " + idsToDelete.toString());
            }
        } catch (Exception e) {
            LogAdapter.errorWithException("ThumbnailDbOperation", "removeThumbnail: Error removing thumbnails.", e);
        }


        boolean isSuccessful = false;

        // Zero rows deleted gives false, and so do several rows, even though those rows and
        // possibly their files were removed.
        if (rowsRemoved == 0) {
            LogAdapter.warning("ThumbnailDbOperation", "removeThumbnail: cannot find thumbnail to delete: "
                    + sonyId + ", " + entitlementId + ", " + path);
        } else if (1 < rowsRemoved) {
            LogAdapter.warning("ThumbnailDbOperation", "removeThumbnail: found more than one thumbnail to delete: "
                    + sonyId + ", " + entitlementId + ", " + path);
        } else {
            isSuccessful = true;
        }

        return isSuccessful;
    }

    /**
     * Rewrites the path of every row whose path equals oldPath exactly; the args are ordered new
     * then old to match the SET placeholder before the WHERE one. No matching row means no change.
     */
    public void updateThumbnailByPath(String oldPath, String newPath) {
        String args[] = new String[2];
        args[0] = newPath;
        args[1] = oldPath;
        database.execSQL("UPDATE thumbnails SET path=? WHERE path=?", args);
    }

}
