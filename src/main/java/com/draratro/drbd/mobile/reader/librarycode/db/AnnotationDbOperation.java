package com.draratro.drbd.mobile.reader.librarycode.db;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.activities.UpgradeActivity;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.callback.MarkupRequest;
import com.draratro.drbd.mobile.reader.librarycode.util.FileUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.SQLValidationUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.tablet.reader.st.other.summary.SummaryMarketUp;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class used to perform database operations for annotations stored during reading of a book
 *
 */
public class AnnotationDbOperation extends BaseDbOperation {

    /**
     * Tag for {@link LogAdapter#error(String, String)}
     */
    private static final String ERROR_TAG = "AnnotationDbOperation";

    /**
     * Instance of {@link AnnotationDbOperation}
     */
    private static AnnotationDbOperation instance = null;

    /**
     * Internal lock for SQL statements
     */
    private Object lock = new Object();

    //private to preserve singleton pattern
    private AnnotationDbOperation() {
    }

    /**
     * Looks up an annotation in the database.
     *
     * @param selection the WHERE part of the SQL prepared statement, passed to {@link SQLiteDatabase#query(String, String[], String, String[], String, String, String)}.
     * @param args      the arguments, if any, in the order matching the '?' characters in {@code selection}.
     * @return the {@link Annotation}, {@code null} if not found, or in case of an error
     */
    private Annotation queryAnnotation(String selection, String[] args) {

        Annotation toReturn = null;
        synchronized (lock) {
            Cursor c = null;
            try {
                // A null column list returns every column of the row.
                c = database.query("annotations",
                        null,
                        selection,
                        args,
                        null, //group by
                        null, //having
                        null);//order by

                // Only the first matching row is used when several rows match.
                if (c != null && c.moveToFirst()) {
                    toReturn = new Annotation(c);
                }
            } catch (Exception e) {
                LogAdapter.errorWithException(ERROR_TAG, "getAnnotation: Exception: where: " + selection, e);
            } finally {
                closeCursor(c);
            }

        }

        return toReturn;
    }

    /**
     * Closes a {@link Cursor}.
     *
     * @param c the {@link Cursor} to close. Can be {@code null}.
     */
    private static void closeCursor(Cursor c) {
        // Close failures are logged and swallowed, so a finally block that calls this never
        // throws.
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            LogAdapter.errorWithException(ERROR_TAG, "closeCursor: Exception", e);
        }
    }

    /**
     * Writes an Annotation back to SQLite database
     *
     * @param annotation: the Annotation to be updated in the db
     * @return boolean true if SQL operation is successful
     */
    private boolean saveRow(Annotation annotation) {
        boolean result = false;
        final String logStr = "updateRawRow() getBookmark_id: " + annotation.getBookmark_id();
        synchronized (lock) {
            LogAdapter.debug(ERROR_TAG, logStr);

            try {
                ContentValues contentValues = new ContentValues();
                annotation.serializeValues(contentValues);

                // REPLACE overwrites any row with the same _id. The returned rowid is stored back
                // so later deletes and updates by _id hit this row.
                annotation.setPrimaryKey((int) database.replaceOrThrow("annotations", null, contentValues));
                result = true;
            } catch (Exception e) {
                LogAdapter.error(ERROR_TAG, "SQLException: " + logStr + " \n" + e.toString());
            }
        }

        return result;
    }


    /**
     * Method to get an instance of {@link AnnotationDbOperation}
     *
     * @return AnnoDbOperation
     */
    public synchronized static AnnotationDbOperation getInstance() {
        // The method is static synchronized, so concurrent first calls still create a single
        // instance.
        if (instance == null) {
            instance = new AnnotationDbOperation();
        }
        return instance;
    }

    /**
     * Method to add {@link Annotation} to the database
     *
     * @param anno: Annotation object
     * @return boolean: true if SQL operation is successful
     */
    public boolean add(Annotation anno, boolean syncImmediately, Book book) {
        boolean resultSuccess = true;

        Annotation dbAnno = getAnnotationByBookmarkId(anno.getBookpath(), anno.getBookmark_id());
        // A row with the same bookpath and markupid already exists. Nothing is inserted or queued,
        // and the result stays true.
        if (dbAnno != null) {
            LogAdapter.verbose(ERROR_TAG, "add: Annotation is already Exist");
        } else {
            // The sync task is queued before the insert below, so it is queued even if that insert
            // fails.
            if (syncImmediately) {
                anno.setSync_status("true");

                // Set the annotation in markupRequest for combination
                MarkupRequest markupRequest = new MarkupRequest();
                markupRequest.setAnnotation(anno);
                markupRequest.setDbOperation(this);
                // Request type 1 is used by add, 2 by update and 3 by delete.
                markupRequest.setType(1);
                markupRequest.setBook(book);

                // Add markupRequest to Queue
                ExternalTask externalTask = new ExternalTask(2);
                externalTask.setPayload(markupRequest);
                ExternalTaskScheduler.getInstance().addTask(externalTask);
            }
            synchronized (lock) {
                LogAdapter.verbose(ERROR_TAG, "add(): getBookmark_id " + anno.getBookmark_id() + " sync " + syncImmediately + " anno type " + anno.getAnno_type());

                try {
                    ContentValues contentValues = new ContentValues();
                    anno.serializeValues(contentValues);
                    LogAdapter.debug(ERROR_TAG, "add: " + contentValues.toString());
                    database.insertOrThrow("annotations", null, contentValues);
                } catch (Exception e) {
                    resultSuccess = false;
                    LogAdapter.errorWithException(ERROR_TAG, "add: Exception", e);
                }
            }
        }

        return resultSuccess;
    }

    /**
     * Method to close the SQL db helper
     */
    public synchronized void closeAnnotationDB() {
        try {
            if (database != null) {

                synchronized (database) {
                    try {
                        if (database != null) {
                            database.close();
                        }
                    } catch (Exception e) {
                        LogAdapter.errorWithException(ERROR_TAG, "closeAnnotationDB: Exception", e);
                    }
                }
                // Clearing the singleton makes the next getInstance call build a new object, which
                // needs initAnnotationDB before use.
                instance = null;
            }
        } catch (Exception e) {
            LogAdapter.errorWithException(ERROR_TAG, "closeAnnotationDB: Exception", e);
        }
    }

    /**
     * Method to delete {@link Annotation} to the database
     *
     * @param anno
     * @param syncImmediately
     * @param book
     * @return boolean: true if SQL operation is successful
     */
    public boolean delete(final Annotation anno, boolean syncImmediately, Book book) {
        boolean result = true;

        final String logStr = "delete(): getBookmark_id:" + anno.getBookmark_id();
        if (syncImmediately) {
            anno.setSync_status("true");

            // Set the annotation in markupRequest for combination
            MarkupRequest markupRequest = new MarkupRequest();
            markupRequest.setAnnotation(anno);
            markupRequest.setDbOperation(this);
            markupRequest.setType(3);
            markupRequest.setBook(book);

            // Add markupRequest to Queue
            ExternalTask externalTask = new ExternalTask(2);
            externalTask.setPayload(markupRequest);
            ExternalTaskScheduler.getInstance().addTask(externalTask);
        }
        synchronized (lock) {
            LogAdapter.verbose(ERROR_TAG, logStr);

            try {
                // Deletes by _id only. An annotation whose primary key matches no row removes
                // nothing, and the result stays true.
                database.delete(
                        "annotations",
                        "_id = ?",
                        new String[]{String.valueOf(anno.getPrimaryKey())}
                );
            } catch (Exception e) {
                result = false;
                LogAdapter.error(ERROR_TAG, "SQLException: " + logStr + " \n" + e.toString());
            }
        }

        return result;

    }

    /**
     * Method to delete the annotations of all Sony books from the database, without syncing
     */
    public void deleteForSonyBooks() {
        LogAdapter.debug(ERROR_TAG, "deleteAnnotationsForSonyBooks()");

        ArrayList<Book> sonyBooksList = BookDbOperation.getInstance().getAllSonyBooks();
        // With no such books, nothing is deleted. Deletions pass false, so no sync task is queued.
        if (sonyBooksList.size() > 0) {
            //delete annotations for sonyBookList
            Book sonyBook = null;
            for (Iterator<Book> books = sonyBooksList.iterator(); books.hasNext(); ) {
                sonyBook = books.next();

                ArrayList<Annotation> allMarkupList = sonyBook.getAllMarkupVector();
                if (sonyBooksList.size() > 0) {
                    Annotation markup = null;
                    for (Iterator<Annotation> markups = allMarkupList.iterator(); markups.hasNext(); ) {
                        markup = markups.next();
                        delete(markup, false, sonyBook);
                    }
                }

            }
        }

    }

    /**
     * Method to delete markups which belong to deleted books from bookshelf
     */
    public void deleteOrphanMarkup() {
        ArrayList<Annotation> list = getAll();
        if (list != null) {
            for (Annotation anno : list) {
                // An annotation counts as orphaned when its stored book path, converted to an
                // absolute path, names no existing file.
                if (!(new File(FileUtil.convertReaderRelativeToAbsolute(anno.getBookpath())).exists())) {
                    LogAdapter.verbose(ERROR_TAG, "deleteOrphanMarkup: deleting annotation whose book does not exist: " + anno.getBookpath());
                    database.delete(
                            "annotations",
                            "_id = ?",
                            new String[]{String.valueOf(anno.getPrimaryKey())}
                    );
                }
            }
        }
    }

    /**
     * Method to Fix bookpaths
     *
     * @param activity
     * @param dialog
     * @param progress
     */
    public void fixBookPaths(UpgradeActivity activity, ProgressDialog dialog, String progress) {
        int idx = 0;
        // The cast relies on getAll passing no arguments, so getAnnList never returns null here.
        for (Annotation anno : (ArrayList<Annotation>) getAll()) {
            String bookPath = anno.getBookpath();
            if (!TextUtils.isEmpty(bookPath)) {
                try {
                    anno.setBookpath(FileUtil.convertPathToRootRelative(bookPath));
                    saveRow(anno);
                } catch (Exception e) {
                    LogAdapter.error(ERROR_TAG, "" + e.getMessage());
                }
            }
            // idx counts every annotation, including ones with an empty path, so the final
            // progress equals the total number of rows.
            idx++;
            // progress is a format string that takes the running count as its single argument.
            final String message = String.format(progress, idx);
            // The dialog is a view, so it may only be changed on the UI thread. The message is
            // copied into a final local for the Runnable.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.setMessage(message);
                }
            });
        }
    }

    /**
     * Method to fix position format.
     *
     * @param activity
     * @param dialog
     * @param progress
     */
    public void fixPositionFormat(UpgradeActivity activity, ProgressDialog dialog, String progress) {
        int idx = 0;
        for (Annotation anno : (ArrayList<Annotation>) getAll()) {
            try {
                byte[] startPosBytes = anno.getStartPos();
                if (startPosBytes != null && startPosBytes.length > 0) {
                    // Decoded with the platform default charset. It is written back with
                    // getBytes() using the same charset.
                    String startPos = new String(startPosBytes);
                    // Only values with at least one character before "#epubcfi(...)" are
                    // rewritten. A value that already starts with "#epubcfi(" and ends with ")" is
                    // left as it is.
                    if (!startPos.matches("^#epubcfi\\(.*\\)$")
                            && startPos.matches("^..*#(epubcfi\\(.*\\)) *$")) {
                        // Keeps only the part from "epubcfi(" to the last ")", dropping the prefix
                        // before '#' and any trailing spaces. For example,
                        // "ch1.xhtml#epubcfi(/6/4!/2)  " becomes "epubcfi(/6/4!/2)".
                        anno.setStartPos(startPos.replaceFirst("^..*#(epubcfi\\(.*\\)) *$", "$1").getBytes());
                        byte[] endPosBytes = anno.getEnd_pos();
                        if (endPosBytes != null && endPosBytes.length > 0) {
                            anno.setEnd_pos(new String(endPosBytes).replaceFirst("^..*#(epubcfi\\(.*\\)) *$", "$1").getBytes());
                        }
                        saveRow(anno);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // such an annotation is skipped
            }
            // Skipped annotations are still counted, so the progress keeps pace with the row
            // count.
            idx++;
            final String message = String.format(progress, idx);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.setMessage(message);
                }
            });
        }
    }

    /**
     * Method to get all Annotations from the database
     *
     * @return ArrayList of {@link Annotation} objects
     */
    public ArrayList getAll() {
        return getAnnList("SELECT * FROM annotations ;", (String[]) null);
    }

    /**
     * Method to get the desired Annotation list from the DB
     *
     * @param sqlStmt
     * @param whereArgs
     * @return ArrayList of {@link Annotation}
     */
    public synchronized ArrayList getAnnList(String sqlStmt, String[] whereArgs) {
        // chk for SQL injection on whereArgs
        if ((whereArgs != null) && (whereArgs.length > 0)) {
            for (String argVal : whereArgs) {
                if (SQLValidationUtil.checkSQLInjection(argVal)) {
                    // Returns null rather than an empty list when any argument is flagged, so
                    // callers must handle null here. A query error still yields an empty list.
                    return null; // Injecting code is possible
                }
            }
        }

        // The lock is taken inside the synchronized method as well, so raw queries are also
        // serialized with writes made through the lock.
        synchronized (lock) {
            LogAdapter.verbose(ERROR_TAG, "getAnnList()");
            Cursor c = null;
            ArrayList toReturn = new ArrayList();
            try {
                c = database.rawQuery(sqlStmt, whereArgs);

                if (c != null && c.moveToFirst()) {
                    do {
                        Annotation anno = new Annotation(c);
                        toReturn.add(anno);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                LogAdapter.error(ERROR_TAG, "SQLException: getAnnList() \n" + e.toString());
            } finally {
                closeCursor(c);
            }
            return toReturn;
        }
    }

    /**
     * Method to get the specific {@link Annotation} from the database
     *
     * @param id: primary key of the annotation
     * @return Annotation object
     */
    public Annotation getAnnotation(String id) {
        return queryAnnotation("_id = ?", new String[]{id});
    }

    /**
     * Looks up an annotation by bookmark ID.
     *
     * @param bookPath the path of the book which contains the annotation.
     * @param bookMarkId the bookmark id used to match the annotation to retrieve.
     * @return the annotation, {@code null} if annotation is not found.
     */
    public Annotation getAnnotationByBookmarkId(String bookPath, String bookMarkId) {
        return queryAnnotation("bookpath = ? AND markupid = ?", new String[] { bookPath, bookMarkId });
    }

    /**
     * Method to get all summary markups from DB
     *
     * @param type
     * @return
     */
    public ArrayList getSummaryAnnotation(int type) {
        Cursor cursor = null;
        ArrayList<SummaryMarketUp> summary_markups = new ArrayList<SummaryMarketUp>();

        String SQL_QUERY = null;
        // Returns at most the four newest rows of that anno_type, by created.
        if (type == 1) {
            SQL_QUERY = "SELECT \"_id\", \"markuptitle\", \"bookpath\" FROM annotations WHERE anno_type = 1 ORDER BY \"created\" DESC LIMIT 4";
        } else if (type == 2) {
            SQL_QUERY = "SELECT \"_id\", \"markuptitle\", \"bookpath\" FROM annotations WHERE anno_type = 2 ORDER BY \"created\" DESC LIMIT 4";
        }

        synchronized (lock) {
            LogAdapter.verbose(ERROR_TAG, "getSummaryAnnotation()");
            try {
                cursor = database.rawQuery(SQL_QUERY, null);
                // A fresh cursor sits before the first row, so moveToNext alone visits every row.
                while (cursor.moveToNext()) {
                    SummaryMarketUp summaryData = new SummaryMarketUp();
                    summaryData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    summaryData.setMarkUpTitle(cursor.getString(cursor.getColumnIndex("markuptitle")));
                    summaryData.setStorage_path(cursor.getString(cursor.getColumnIndex("bookpath")));
                    summary_markups.add(summaryData);
                }
            } catch (Exception e) {
                LogAdapter.error(ERROR_TAG, "SQLException: getSummaryAnnotation() \n" + e.toString());
            } finally {
                closeCursor(cursor);
            }
        }

        return summary_markups;
    }

    /**
     * Method to initialize the Annotation db
     *
     * @param context
     */
    public synchronized void initAnnotationDB(final Context context) {
        String dbPath = StorageUtils.getReaderDir();
        final File dbDirFile = new File(dbPath);
        // The directory must exist before SQLite can create the file inside it.
        dbDirFile.mkdirs();
        final File dbFile = new File(dbDirFile, "annotations.db");

        // For an existing file the columns are checked first. Only a version other than 4, older
        // or newer, also runs upgradeTable. The schema string must stay the same in all three
        // places.
        if (dbFile.exists()) {

            LogAdapter.verbose(ERROR_TAG, "initAnnotationDB: opening database at " + dbFile);
            try {
                database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                int oldVersion = database.getVersion();

                LogAdapter.verbose(ERROR_TAG, "initAnnotationDB: opening database at " + oldVersion + ", new version: 4");
                checkColumns(database, ERROR_TAG, "annotations", AnnotationColumns.columnNames);
                if (oldVersion < 4) {
                    {
                        upgradeTable(
                                database,
                                "annotations",
                                "CREATE TABLE IF NOT EXISTS annotations (_id INTEGER PRIMARY KEY,markupid TEXT,markuptitle TEXT,markupcomment TEXT,markupetag TEXT,markupurl TEXT,anno_type INTEGER,begin_pos BLOB,end_pos BLOB,memo TEXT COLLATE LOCALIZED,page_number INTEGER,created INTEGER,updated INTEGER,to_be_posted TEXT,sync_status TEXT,bookpath TEXT);");
                        database.setVersion(4);
                    }
                } else if (4 < oldVersion) {
                    // Found newer database.....
                    LogAdapter.verbose(ERROR_TAG, "initAnnotationDB: newer db found!");

                    upgradeTable(
                            database,
                            "annotations",
                            "CREATE TABLE IF NOT EXISTS annotations (_id INTEGER PRIMARY KEY,markupid TEXT,markuptitle TEXT,markupcomment TEXT,markupetag TEXT,markupurl TEXT,anno_type INTEGER,begin_pos BLOB,end_pos BLOB,memo TEXT COLLATE LOCALIZED,page_number INTEGER,created INTEGER,updated INTEGER,to_be_posted TEXT,sync_status TEXT,bookpath TEXT);");

                    database.setVersion(4);
                }
            } catch (Exception e) {
                // On failure the error is only logged, and later operations use whatever database
                // holds at that point.
                LogAdapter.errorWithException(ERROR_TAG, "initAnnotationDB: open External Database exception", e);
            }
        } else {
            LogAdapter.verbose(ERROR_TAG, "initAnnotationDB: creating database at " + dbFile);
            try {
                database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                String anno_sql = "CREATE TABLE IF NOT EXISTS annotations (_id INTEGER PRIMARY KEY,markupid TEXT,markuptitle TEXT,markupcomment TEXT,markupetag TEXT,markupurl TEXT,anno_type INTEGER,begin_pos BLOB,end_pos BLOB,memo TEXT COLLATE LOCALIZED,page_number INTEGER,created INTEGER,updated INTEGER,to_be_posted TEXT,sync_status TEXT,bookpath TEXT);";

                database.execSQL(anno_sql);
                // A new file gets the table created and version 4 set directly, without
                // upgradeTable.
                database.setVersion(4);

            } catch (Exception e) {
                LogAdapter.error(ERROR_TAG, "initAnnotationDB: create External Database exception : " + e.getMessage());
            }
        }
    }

    /**
     * Marks all annotations in the database as unsynced.
     *
     * @param book the book for which this is requested; nothing happens if {@code null}.
     */
    public void markBookAsUnsynced(final Book book) {
        if (book != null) {
            synchronized (lock) {
                LogAdapter.debug(ERROR_TAG, "markBookAsUnsynced(): book: " + book.getTitle());
                try {
                    ContentValues values = new ContentValues();
                    values.put("sync_status", "false");
                    database.update("annotations", values, null, null);
                } catch (Exception e) {
                    LogAdapter.errorWithException(ERROR_TAG, "markBookAsUnsynced: Exception", e);
                }
            }
        }
    }

    /**
     * Delegation of {@link SQLiteDatabase#delete(String, String, String[])} synchronized
     * on the internal lock.
     */
    public int plainDelete(String table, String whereClause, String[] whereArgs) {
        synchronized (lock) {
            return database.delete(table, whereClause, whereArgs);
        }
    }

    /**
     * Delegation of {@link SQLiteDatabase#insert(String, String, ContentValues)} synchronized
     * on the internal lock.
     */
    public long plainInsert(String table, String nullColumnHack, ContentValues values) {
        synchronized (lock) {
            return database.insert(table, nullColumnHack, values);
        }
    }

    /**
     * Delegation of {@link SQLiteDatabase#query(String, String[], String, String[], String, String, String)} synchronized
     * on the internal lock.
     */
    public Cursor plainQuery(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        // Only the query call is guarded. The caller reads and closes the returned cursor outside
        // the lock.
        synchronized (lock) {
            return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
    }

    /**
     * Method to Update DB
     *
     * @param annotation
     * @param syncImmediately
     * @param book
     * @return
     */
    public boolean update(Annotation annotation, boolean syncImmediately, final Book book) {
        boolean resultSuccess = false;
        // The sync task is queued before the row is resolved and written, so it is queued even
        // when this method later returns false.
        if (syncImmediately) {
            annotation.setSync_status("true");

            // Set the annotation in markupRequest for combination
            MarkupRequest markupRequest = new MarkupRequest();
            markupRequest.setAnnotation(annotation);
            markupRequest.setDbOperation(this);
            markupRequest.setType(2);
            markupRequest.setBook(book);

            // Add markupRequest to Queue
            ExternalTask externalTask = new ExternalTask(
                    2);
            externalTask.setPayload(markupRequest);
            ExternalTaskScheduler.getInstance().addTask(externalTask);
        }
        // A negative primary key marks an annotation not yet tied to a row. It is matched by
        // markupid first, then by its local id against the same markupid column. If neither
        // matches, the call returns false and nothing is written.
        if (annotation.getPrimaryKey() < 0) {
            Annotation dbAnno = null;
            LogAdapter.debug(ERROR_TAG, "update: annotation doesn't have primary key: " + annotation.toString());

            String bookMarkId = annotation.getBookmark_id();
            if (!TextUtils.isEmpty(bookMarkId)) {
                dbAnno = getAnnotationByBookmarkId(annotation.getBookpath(), bookMarkId);
            }

            if (dbAnno != null) {
                LogAdapter.debug(ERROR_TAG, "update: found existing annotation by bookmark ID: " + dbAnno.toString());
                annotation.setPrimaryKey(dbAnno.getPrimaryKey());
            } else {
                String localId = annotation.getLocal_id();
                if (!TextUtils.isEmpty(localId)) {
                    dbAnno = getAnnotationByBookmarkId(annotation.getBookpath(), localId);
                }
                if (dbAnno != null) {
                    LogAdapter.debug(ERROR_TAG, "update: found existing annotation by local ID: " + dbAnno.toString());
                    annotation.setPrimaryKey(dbAnno.getPrimaryKey());
                } else {
                    LogAdapter.error(ERROR_TAG, "update: cannot find existing annotation to match: " + annotation.toString());
                    return false;
                }
            }
        }
        synchronized (lock) {
            try {
                ContentValues contentValues = new ContentValues();
                annotation.serializeValues(contentValues);
                LogAdapter.debug(ERROR_TAG, "update: " + contentValues.toString());
                // The primary key resolved above is part of the serialized values, so REPLACE
                // overwrites that row rather than adding a new one.
                database.replaceOrThrow("annotations", null, contentValues);
                resultSuccess = true;
            } catch (Exception e) {
                LogAdapter.errorWithException(ERROR_TAG, "update: Exception", e);
            }
        }

        return resultSuccess;
    }

}
