/*
 * Keeps one shared handle to the books.db SQLite file in the reader directory and offers insert,
 * update, delete and query operations on its books table. initExternalBookDB opens or creates the
 * file and fills the inherited database field. Each operation on that handle first checks the
 * field through isDatabaseOpen; while it is null, the operation does nothing or returns false,
 * null or an empty list. Queries and updates serialize on dbLock. Open, version check and close
 * are synchronized on the object itself, and close also takes dbLock. closeExternalBookDB closes
 * the handle and drops the singleton, so the next getInstance call builds a fresh object.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.activities.SDCardInsertActivity;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.SQLValidationUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ExternalBookDbOperation extends BaseDbOperation {

	private static final String LOG_TAG = "ExternalBookDbOperation";

	/**
	 * Shared object handed out by getInstance; null until the first call and again after
	 * closeExternalBookDB.
	 */
	private static ExternalBookDbOperation instance;

	/**
	 * Monitor held around the queries and updates below; it is separate from the monitor used by
	 * the synchronized methods, so closeExternalBookDB takes both.
	 */
	private Object dbLock = new Object();

	/**
	 * Private so that instances come only from getInstance.
	 */
	private ExternalBookDbOperation() {
	}

	/**
	 * Closes a possibly null cursor and logs any exception instead of propagating it, so it can
	 * sit in finally blocks without replacing the exception already in flight.
	 */
	private static void closeCursor(Cursor cursor) {
		try {
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			LogAdapter.errorWithException(LOG_TAG,
					"closing cursor: caught exception: " + e.toString(), e);
		}
	}

	/**
	 * Only tests the field for null, so a handle already closed by closeExternalBookDB still
	 * counts as open here.
	 */
	private boolean isDatabaseOpen() {
		boolean result = true;
		if (database == null) {
                        LogAdapter.verbose(LOG_TAG, "db is null, DBOperation failed, doing nothing.");
                        result = false;
		}
		return result;
	}

	/**
	 * Inserts a new row built from the book's serialized values and reports whether the insert
	 * succeeded. Any exception is logged and yields false, including the one insertOrThrow raises
	 * on a constraint failure.
	 */
	private boolean addBook2(Book book) {
                String msg = "addBook(): book: " + book.getTitle();
		boolean returnvalue = false;
		synchronized (dbLock) {
			LogAdapter.verbose(LOG_TAG, msg);
			if (isDatabaseOpen()) {
				try {

                                    ContentValues initialValues = new ContentValues();
                                    book.serializeValues(initialValues);
                                    // Dropping _id lets the INTEGER PRIMARY KEY AUTOINCREMENT
                                    // column assign the key, so a key the book already carries is
                                    // never written.
                                    initialValues.remove("_id");
                                    database.insertOrThrow("books", null,
                                            initialValues);
				    returnvalue = true;
				} catch (Exception e) {
					LogAdapter.errorWithException(LOG_TAG, "SQLException: "
							+ msg + " \n" + e.toString(), e);
				}
				if (returnvalue) {
					LogAdapter.verbose("ExternalBookDbOperationadd",
							"issuccess: " + returnvalue + " "
									+ book.getAuthor() + " id :"
									+ book.getBookid());
				}
			}
		}
		return returnvalue;
	}

	/**
	 * closeExternalBookDB resets instance to null, so a reopen calls initExternalBookDB on the
	 * object handed out after the close; a reference kept from before stays closed.
	 */
	public synchronized static ExternalBookDbOperation getInstance() {
		// The method is synchronized on the class, so two threads cannot each build their own
		// instance.
		if (instance == null) {
			instance = new ExternalBookDbOperation();
		}
		return instance;
	}

    /**
     * Opens books.db through its own local handle and reports true only when the file exists and
     * its user_version is above 21. A stored version of 22 gives true; 21 or a missing file gives
     * false. Any open failure is logged and gives false.
     */
    public synchronized boolean checkNewerExternalBookDBversion()
    {
        File rootDir = new File(StorageUtils.getReaderDir());

        // mkdirs returns false both when creation fails and when the directory already exists, so
        // the result is only logged.
        if (!rootDir.mkdirs())
        {
            LogAdapter.verbose(LOG_TAG, "[" + rootDir.getPath() + "] : Target directory can not be created -- may already be in existence.");
        }

        boolean ExternalDBnewer = false;

        File dbFile = new File(rootDir, "books.db");
        if (dbFile.exists())
        {
            LogAdapter.verbose(LOG_TAG,"Opening database at " + dbFile);

            try {
                // This local variable shadows the inherited database field, so the shared handle
                // is not touched by this check.
                SQLiteDatabase database = null;
                database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

                LogAdapter.verbose(LOG_TAG, "Opening database at " + ( database.getVersion()));

                // 21 is the schema version that initExternalBookDB and setdbversionToLatest write
                // into the file.
                int newVersion = 21;
                if (newVersion < (database.getVersion()))
                {
                    LogAdapter.verbose(LOG_TAG, "checkNewerExternalBookDBversion(): Newer db found! ");
                    LogAdapter.debug(LOG_TAG, "checkNewerExternalBookDBversion(): current/externaldb versions: " + newVersion + '/' + database.getVersion());

                    ExternalDBnewer = true;
                }

                database.close();
            }
            catch (Exception ex)
            {
                LogAdapter.error(LOG_TAG, "checkNewerExternalBookDBversion() Open External Database excpetion : " + ex.getMessage());
            }
        }

        return ExternalDBnewer;
    }

    /**
     * Closes the shared handle under dbLock and clears the singleton. When database is already
     * null, nothing is closed and instance stays set.
     */
    public synchronized void closeExternalBookDB()
    {
        try {
            if (database != null ){
                    synchronized (dbLock) {
                        try {
                            if (database != null)
                                database.close();
                        } catch (Exception e) {
                                LogAdapter.errorWithException(LOG_TAG,
                                                "closing database: caught exception: "
                                                                + e.toString(), e);
                        }
                    }
                    // Only the static reference is cleared; this object's database field keeps
                    // pointing at the closed handle.
                    ExternalBookDbOperation.instance = null;
            }
        }catch (Exception e) {
            LogAdapter.errorWithException(LOG_TAG,e.toString(),e);
        }
    }

    /**
     * Deletes every row whose extstorage exactly equals the book's storage path. True means the
     * delete ran without an exception, even if it matched no row.
     */
    public boolean deleteByPath(Book book) {
        String msg = "delete(): bookpath: " + book.getStorage_path();
        boolean returnvalue = false;
        synchronized (dbLock) {
            LogAdapter.verbose(LOG_TAG, msg);
            if (isDatabaseOpen()) {
                try {
                    String[] arguments = { book.getStorage_path() };
                    database.delete("books", "extstorage=?", arguments);
                    returnvalue = true;
                } catch (Exception e) {
                    LogAdapter.errorWithException(LOG_TAG, "SQLException: "
                            + msg+ " \n" + e.toString(), e);
                }
            }
        }
        return returnvalue;
    }

    /**
     * Deletes the row with the book's primary key, passed as a string argument. As with
     * deleteByPath, true does not mean a row was removed.
     */
    public boolean deleteByPrimKey(Book book) {
            String msg = "delete(): book: " + book.getTitle();
            boolean returnvalue = false;
            synchronized (dbLock) {
                    LogAdapter.verbose(LOG_TAG, msg);
                    if (isDatabaseOpen()) {
                            try {
                                    String[] arguments = { Integer
                                                    .toString(book.getPrimaryKey()) };
                                    database.delete("books", "_id=?", arguments);
                                    returnvalue = true;
                            } catch (Exception e) {
                                    LogAdapter.errorWithException(LOG_TAG, "SQLException: "
                                                    + msg+ " \n" + e.toString(), e);
                            }
                    }
            }
            return returnvalue;
    }

    /**
     * Returns every row as a Book in whatever order SQLite yields, since the query has no ORDER
     * BY.
     */
    public ArrayList getAll() {
            return getBookList("SELECT * FROM books ", null);
    }

    /**
     * Matches favourite stored as the text '1'; rows holding any other value, or null, are left
     * out.
     */
    public ArrayList getAllFavoritesBooks() {
            return getBookList("SELECT * FROM books WHERE (favourite='1')", null);
    }

    /**
             * try to get one book which match query, if more than one are found, only
             * the first found one will be returned, if none found, null will be
             * returned.
             *
             * @param query
             * @param where
             * @return
             */
    public Book getBook(String query, String where) {

            // The query must contain exactly one ? placeholder, because where is always bound as
            // the single argument. When SQLValidationUtil.checkSQLInjection returns true for
            // where, no query runs and null is returned.
            Book result=null;
            String msg = "getBook() query:" + query;
            Cursor c = null;
            if (!SQLValidationUtil.checkSQLInjection(where)){
                String[] whereArgs ={ where };
                synchronized (dbLock) {
                        try {
                                if (!isDatabaseOpen())
                                        return null; // if database dont exist
                                                                        // immediately
                                                                        // return null
                                c = database.rawQuery(query,
                                                whereArgs);
                                if (c != null && c.getCount() > 0) {
                                        // if more than one found, by default use the
                                        // first one
                                        c.moveToFirst();
                                        result = new Book(c);
                                }

                        } catch (Exception e) {
                                LogAdapter.errorWithException(LOG_TAG, "SQLException: "
                                                + msg + " \n" + e.toString(), e);
                        } finally{
                                // Runs on success, on failure and on the early null return for a
                                // missing handle; closeCursor accepts the null cursor left in that
                                // last case.
                                closeCursor(c);
                        }
                        return result;
                }
            } else {
                return null;
            }
    }


    /**
     * A null or empty path returns null without touching the database. Otherwise both sides go
     * through lower(), so 'Books/A.epub' matches a stored 'books/a.epub'.
     */
    public Book getBookByPath(String bookpath) {
        if (TextUtils.isEmpty(bookpath))
            return null;
        return getBook("SELECT * FROM books WHERE lower(extstorage)=lower(?)",
                        bookpath);
    }

    /**
     * Wraps each row from getBookListCursor in a Book. A null cursor, from a missing handle or a
     * failed query, yields an empty list rather than null.
     */
    public ArrayList getBookList(String query, String[] selectionArgs) {
            ArrayList resultList = new ArrayList();
            Cursor c = this.getBookListCursor(query, selectionArgs);

            if (c != null)
                    try {
                            if (c.moveToFirst()) {
                                    do {
                                            resultList.add(new Book(c));
                                    } while (c.moveToNext());
                            }
                    } finally {
                            // Closed here because getBookListCursor hands ownership of the cursor
                            // to its caller.
                            c.close();
                    }
            return resultList;
    }

    /**
     * IMPORTANT!!!: Remember to CLOSE the cursor!
     *
     * @param query
     * @param selectionArgs
     * @return
     */
    public Cursor getBookListCursor(String query, String[] selectionArgs) {
            // Returns null when the handle is null or rawQuery throws. The lock covers only the
            // query call, so the caller reads the cursor outside dbLock.
            Cursor c = null;
            String msg = "getBookListCursor() query: " + query;
            synchronized (dbLock) {
                    if (isDatabaseOpen()) {
                            try {

                                    c = database.rawQuery(query, selectionArgs);

                            } catch (Exception e) {
                                    LogAdapter.errorWithException(LOG_TAG, "SQLException: "
                                                    + msg + " \n" + e.toString(), e);
                            }
                    }
            }
            return c;
    }

    /**
     * Dumps a table as text. The first element is a header with each column name prefixed by '|',
     * and each following element is one row in the same format, with blob columns shown as '|BLOB'
     * and SQL nulls as '|null'. For columns _id and title and one row (1, 'A'), the list is
     * '|_id|title', '|1|A'. Errors are logged, and the rows read before the error are kept.
     */
    public ArrayList getStringALRepresentation(String table_name) {
            Cursor c = null;

            ArrayList result = new ArrayList();

            synchronized (dbLock) {
                    LogAdapter.verbose(LOG_TAG, "getStringRepresentation() "); //$NON-NLS-1$
                    if (isDatabaseOpen()) {
                            try {
                                    c = database.rawQuery("select * from " + table_name,
                                                    null); //$NON-NLS-1$

                                    if (c != null) {

                                            String[] colNames = c.getColumnNames();

                                            String row = "";
                                            for (int i = 0; i < colNames.length; i++) {
                                                    row += "|" + colNames[i]; //$NON-NLS-1$
                                            }
                                            Object ob = (row);
                                            result.add(ob);

                                            if (c.moveToFirst()) {
                                                    do {
                                                            row = "";

                                                            for (int i = 0; i < colNames.length; i++) {
                                                                    int index = c
                                                                                    .getColumnIndex(colNames[i]);
                                                                    if (c.getType(index) == Cursor.FIELD_TYPE_BLOB)
                                                                            row += "|BLOB";
                                                                    else
                                                                            row += "|"
                                                                                            + c.getString(index); //$NON-NLS-1$
                                                            }

                                                            ob = (row);
                                                            result.add(ob);
                                                    } while (c.moveToNext());
                                            }
                                    }// if cursor
                            } catch (Exception e) {
                                    LogAdapter
                                                    .errorWithException(LOG_TAG,
                                                                    "SQLException: getStringRepresentation()  \n" + e.toString(), e);
                            } finally {
                                    closeCursor(c);
                            }
                    }
            }

            return result;
    }


    /**
     * Opens the existing books.db, or creates it with the full books schema at version 21. For an
     * existing file, the books columns are passed to checkColumns, and an older version raises
     * SessionManager's loading flag. Exceptions from either branch are only logged.
     */
    public synchronized void initExternalBookDB(Context context)
    {
        File rootDir = new File(StorageUtils.getReaderDir());
        rootDir.mkdirs();

        File dbFile = new File(rootDir, "books.db");
        if( dbFile.exists() ){
                LogAdapter.verbose(LOG_TAG, "Opening database at " + dbFile);
                try {
                        database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

                        int oldVersion = database.getVersion();
                        LogAdapter.verbose(LOG_TAG, "Opening database at " + oldVersion + ", new version: 21");

                        checkColumns(database, LOG_TAG, "books", BookColumns.columnNames);

                        // Versions below 21 keep the handle open and only set the flag; the stored
                        // version is raised by setdbversionToLatest, not here.
                        if (oldVersion < 21) {
                                SessionManager.getInstance().setLoadingFlag(true);
                        } else {
                            if (21 < (oldVersion))
                            {
                                LogAdapter.verbose(LOG_TAG, "Newer db found! ");
                                // Clearing the field makes isDatabaseOpen return false, so every
                                // later operation on this object is skipped for a file newer than
                                // 21.
                                database = null;
                            }
                        }
                } catch (Exception ex) {
                        LogAdapter.error(LOG_TAG, "Open External Database excpetion : "
                                        + ex.getMessage());
                }
        } else {
                LogAdapter.verbose(LOG_TAG, "Creating database at " + dbFile);
                try {
                        database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                        database.execSQL("CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT COLLATE LOCALIZED NOT NULL,sort_title TEXT COLLATE LOCALIZED,author TEXT,sort_author TEXT COLLATE LOCALIZED,created INTEGER,modified INTEGER,bookid TEXT COLLATE NOCASE,currentpos BLOB,readlevel INTEGER,shortdesc TEXT,bookstate TEXT,contenturl TEXT,thumbnailurl TEXT,webdetail TEXT,networkpos BLOB,extstorage TEXT,entitlementbookid TEXT,store_id TEXT,purchasetime TEXT,readingtime INTEGER,favourite TEXT,markup_synctime TEXT,purchasedcontent TEXT,filesize TEXT,user_prefs INTEGER,book_type TEXT,content_owner TEXT,epubversion TEXT,sync_id TEXT,format TEXT,sonypublicationNameID TEXT,prismpublicationName TEXT,publisher TEXT DEFAULT '...',sony_episodeSortKey TEXT COLLATE LOCALIZED,title_sorter TEXT,author_sorter TEXT,publication_sorter TEXT,language TEXT,genre TEXT DEFAULT '',genre_sorter TEXT,accrual_method TEXT DEFAULT '',enhanced_content TEXT DEFAULT '',authors_all TEXT,authors_all_sorter TEXT);");
                        // The index on extstorage serves the extstorage=? updates and deletes
                        // above.
                        database.execSQL("CREATE INDEX books_storage_path_idx ON books(extstorage)");
                        // Stamping 21 makes checkNewerExternalBookDBversion and the next
                        // initExternalBookDB treat this file as current.
                        database.setVersion(21);
                } catch (Exception ex) {
                        LogAdapter.error(LOG_TAG, "Create External Database excpetion : "
                                        + ex.getMessage());
                }
        }
    }
    /**
     * Copies cover images from books rows into the thumbnail store and reports progress while
     * holding dbLock for the whole loop. Each row becomes a Thumbnail with primary key -1, and
     * only those with a non-empty frontcover are passed to ThumbnailDbOperation. count rises for
     * every row read, and msg is used as a format string with that count, so 'Moved %d' shows
     * 'Moved 3' after the third row. Any exception stops the loop and is logged, and the cursor is
     * still closed.
     */
    public void moveThumbNails(final SDCardInsertActivity activity,final ProgressDialog pd,String msg) {
            int count = 0;
            Cursor c = null;

            synchronized (dbLock) {
                    try {
                            LogAdapter.verbose(LOG_TAG, "moveThumbNails()");
                            if (isDatabaseOpen()) {
                                    c = database
                                                    .rawQuery(
                                                                    "SELECT '-1' as _id, bookid as sony_id, entitlementbookid as entitlement_id, extstorage as path, frontcover as frontcover from books where frontcover!=''",
                                                                    null);

                                    if (c != null && c.moveToFirst()) {
                                            do {
                                                    Thumbnail th = Thumbnail.getThumbnailFromCursorWithOlderFormat(c);
                                                    th.setPrimaryKey(-1);
                                                    if (th.getFrontcover().length > 0)
                                                            ThumbnailDbOperation.getInstance()
                                                                            .addThumbnail(th, false);
                                                    count++;
                                                    // Captured as a final local because the anonymous
                                                    // Runnable runs later on the UI thread; a fresh
                                                    // value per row keeps each posted message matching
                                                    // its own count.
                                                    final String message = String
                                                                    .format(msg,count);
                                                    activity.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                    pd.setMessage(message);
                                                            }
                                                    });

                                            } while (c.moveToNext());
                                    }
                            }

                    } catch (Exception e) {
                            LogAdapter.error(LOG_TAG,"Below error is OK.");
                            LogAdapter
                                            .errorWithException(LOG_TAG,
                                                            "SQLException: moveThumbNails() \n" + e.toString(),
                                                            e);
                    } finally {
                            closeCursor(c);
                    }
            }
    }

    /**
     * Removes, by primary key, each row whose book file at getMountPath no longer exists; rows
     * whose files exist are untouched. Each delete takes dbLock on its own, so other operations
     * can interleave between deletes.
     */
    public void performSanityCheck()
    {
        LogAdapter.debug(LOG_TAG, "performSanityCheck()");

        // get all books that were found in init
        ArrayList books = getAll();

        // for every book, check if the book file still exists in sd
        if (books != null)
        {
            Iterator i = books.iterator();
            while(i.hasNext())
            {
                Book b = (Book) i.next();
                String filelocation = b.getMountPath(); // get file location from book
                File bfile =  new File(filelocation);
                if ( !bfile.exists()) {

                        LogAdapter.verbose(LOG_TAG,"Book doesn't exist anymore in sd, removing from extdb." + b.getStorage_path());
                        deleteByPrimKey(b);
                }
                // else the file still exists, there is nothing to do
            }// for books
        }// if(books != null)
    }

    /**
     * Runs an arbitrary statement under dbLock and rethrows any failure after logging, unlike the
     * other operations here, which only log. When the handle is null, the statement is skipped
     * without notice. Rethrowing the caught Exception compiles without a throws clause because the
     * try body throws only unchecked exceptions.
     */
    public void runExecSql(String query) {
            synchronized (dbLock) {
                    LogAdapter.verbose(LOG_TAG, "runExecSql() "); //$NON-NLS-1$
                    if (isDatabaseOpen()) {
                            try {
                                    database.execSQL(query);
                            } catch (SQLiteDiskIOException e) {
                                    LogAdapter.errorWithException(LOG_TAG,
                                                    "SQLException: runExecSql()  \n" + e.toString(), e);
                                    throw e;
                            } catch (Exception e) {
                                    LogAdapter.errorWithException(LOG_TAG,
                                                    "SQLException: runExecSql()  \n" + e.toString(), e);
                                    throw e;
                            }
                    }
            }
    }

    /**
     * Writes 21 as the file's user_version, the value that initExternalBookDB and
     * checkNewerExternalBookDBversion compare against; does nothing when the handle is null.
     */
    public void setdbversionToLatest() {
            if (isDatabaseOpen()) {
                    database.setVersion(21);
            }
    }

    /**
     * Inserts or updates keyed on storage path. Books flagged as entitlement helpers are never
     * stored and give false. A path that getBookByPath does not find goes to addBook2. Otherwise
     * all serialized fields overwrite the rows whose extstorage equals the path, and true means
     * the update ran without an exception.
     */
    public boolean updateOrAdd(Book book) {
        String msg = "updateOrAdd(): book: " + book.getTitle();
        boolean returnvalue = false;
        if( book.isEntitlementHelper() ){
            return returnvalue;
        }
        // A null result also comes from a missing handle, in which case addBook2 returns false, or
        // from a path flagged by the validation in getBook, in which case an insert is attempted.
        if(getBookByPath(book.getStorage_path())==null)
            returnvalue = addBook2(book);
        else{
            synchronized (dbLock) {
                LogAdapter.verbose(LOG_TAG, msg);
                if (isDatabaseOpen()) {
                    try {
                            ContentValues updatedValues = new ContentValues();
                            book.serializeValues(updatedValues);
                            //should not able to update primary key
                            updatedValues.remove("_id");
                            String[] arguments = { book.getStorage_path() };
                            database.update("books", updatedValues,
                                            "extstorage=?", arguments);
                            returnvalue = true;
                    } catch (Exception e) {
                            LogAdapter.errorWithException(LOG_TAG, "SQLException: "
                                            + msg + " \n" + e.toString(), e);
                    }
                }
            }
        }

        return returnvalue;
    }

    public void wipeSonyContents() {
            synchronized (dbLock) {
                    LogAdapter.verbose(LOG_TAG, "wipeSonyContents() "); //$NON-NLS-1$
                    if (isDatabaseOpen()) {
                            try {
                                    // Removes every row whose content_owner is the literal text
                                    // 'content_owner_entitlement'; the deleted count is only
                                    // logged.
                                    int count = database.delete("books", "content_owner='content_owner_entitlement'", null);
                                    LogAdapter.verbose(LOG_TAG,
                                                    "wipeSonyContents() Deleted " + count
                                                                    + " books from external DB");
                            } catch (Exception e) {
                                    LogAdapter
                                                    .errorWithException(LOG_TAG,
                                                                    "SQLException: wipeSonyContents()  \n" + e.toString(), e);
                            }
                    }
            }
    }

}
