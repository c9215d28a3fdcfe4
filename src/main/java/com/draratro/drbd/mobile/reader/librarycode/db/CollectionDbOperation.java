/*
 * Keeps a SQLite database of named collections and the books in them, stored as collections.db in
 * the reader directory and reached through one lazily created instance. initCollectionDB must run
 * first: it opens or creates the file and the collections and collection_book tables, and for a
 * brand-new file with no active session it fills a collection from the favorite books. Most
 * methods check the handle first and return an empty, false or null result while it is null.
 * Membership rows link a collection's _id to a book's storage path, and book details come from a
 * query over those paths that BookDbOperation runs against its books table. All reads and writes
 * run inside one shared lock, and closeCollectionDB closes the handle and drops the singleton, so
 * the next getInstance returns a new, unopened object.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.UpgradeActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.DbQueryHelper;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.CollectionChangeListener;
import com.draratro.drbd.mobile.reader.librarycode.util.FileUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lists are returned as raw ArrayList, and callers cast the elements to Book, Collection or String
 * according to the method that filled them.
 */
@SuppressWarnings("rawtypes")
public class CollectionDbOperation {

    /**
     * Created by getInstance and set back to null by closeCollectionDB, which forces a fresh
     * instance that must be initialised again.
     */
    private static CollectionDbOperation sCollectionDbOperation = null;

    /**
     * Assigned only by initCollectionDB; a null value is what isDatabaseOpen treats as closed.
     */
    private SQLiteDatabase database = null;

    /**
     * Guards every use of the database handle. It is separate from the instance monitor that
     * closeCollectionDB and initCollectionDB lock on, so closeCollectionDB takes both and waits
     * for any running query before it closes. Java monitors are reentrant, so a method holding it
     * can call another method that takes it again on the same thread.
     */
    private Object lock = new Object();

    private final static String sTAG = "CollectionDbOperation";

    /**
     * Private so the only way in is getInstance.
     */
    private CollectionDbOperation() {
    }

    /**
     * Replace any occurrences of ' with two occurrences of '
     */
    private static final String escape(String text) {
        // Doubles single quotes so the value can sit inside a SQL string literal, for example
        // Kid's becomes Kid''s; null is passed through unchanged.
        if (text != null) text = text.replace("'", "''");
        return text;
    }

    /**
     * Returns the bookPath of every membership row of the collection, joined to collections so
     * rows only count while the collection row itself exists. The list is empty for a null
     * collection, a closed database or a failed query.
     */
    private ArrayList getBookPathsInCollection2(Collection collection) {
        Cursor cursor = null;
        ArrayList alPaths = new ArrayList();

        if (collection != null) {
            final String log = "getBookPathsInCollection()" + ": collectionName: " + collection.getName();
            synchronized (lock) {
                LogAdapter.debug(sTAG, log);

                if (!isDatabaseOpen()) {
                    return alPaths;
                }

                // The key is compared as a quoted literal, for example key 7 gives WHERE
                // collections._id='7'; SQLite applies the integer column's affinity and still
                // matches 7.
                String sql = "SELECT bookPath from collections INNER JOIN collection_book  ON collections._id=collection_book.collectionId WHERE collections._id=" + "'" + collection.getPrimaryKey() + "' " + ";";
                LogAdapter.debug(sTAG, log + ": query=: " + sql);
                try {
                    cursor = database.rawQuery(sql, null);
                    if (cursor.moveToFirst()) {
                        do {
                            alPaths.add(cursor.getString(cursor.getColumnIndex("bookPath")));
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    LogAdapter.error(sTAG, "SQLException: " + log + " \n" + e.toString());
                } finally {
                    // Runs even when reading a row throws, so the cursor is never left open.
                    closeCursor(cursor);
                }
            }
        }
        return alPaths;
    }

    /**
     * Accepts null and logs instead of throwing, so it can be called from finally blocks without
     * masking the original error.
     */
    private static void closeCursor(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                LogAdapter.errorWithException(sTAG, "closing cursor: caught exception: " + e.toString(), e);
            }
        }
    }

    /**
     * Ensures that the database is open before working with it.
     *
     * @return true if the database is open
     */
    private boolean isDatabaseOpen() {
        // Only a null handle counts as not open.
        if (database == null) {
            LogAdapter.debug(sTAG, "db is null, DBOperation failed, doing nothing.");
            return false;
        }
        return true;
    }

    /**
     * Builds a placeholder Book carrying opcode 256 and hands it to the DbListener update
     * listeners with the value 1; renameCollection calls this after a successful write.
     */
    public static void fireDbListener() {
        LogAdapter.debug(sTAG, "fireDbListener");
        {
            Book book = new Book();
            book.setOpcode(256);
            DbListener.getInstance().callUpdateListener(book, 1);
        }

    }

    /**
     * Synchronized on the class, so two threads starting at once still share one instance.
     */
    public static synchronized CollectionDbOperation getInstance() {
        if (sCollectionDbOperation == null) {
            sCollectionDbOperation = new CollectionDbOperation();
        }
        return sCollectionDbOperation;
    }

    /**
     * Inserts one membership row holding the collection's key, the book's storage path and the
     * current time in milliseconds. The schema has no uniqueness rule, so adding the same book
     * twice creates two rows. Returns true only when insertOrThrow completes without an exception.
     */
    public boolean addBookToCollection(final Book book, Collection collection, boolean notifyListeners) {
        boolean success = false;

        // Built before the try, so a null book or collection throws a NullPointerException
        // straight to the caller.
        final String queryString = "addBookToCollection()" + ": book: " + book.getTitle() + " collection: " + collection.getName();
        synchronized (lock) {
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return success;
            }

            try {
                ContentValues cv = new ContentValues();
                cv.put("collectionId", collection.getPrimaryKey());
                String bookPath = book.getStorage_path();
                cv.put("bookPath", bookPath);
                cv.put("addDate", System.currentTimeMillis());
                database.insertOrThrow("collection_book", null, cv);
                success = true;
            } catch (Exception e) {
                LogAdapter.error(sTAG, "SQLException: " + queryString + " \n" + e.toString());
            }
        }
        return success;
    }

    /**
     * Looks the collection up by exact name first and returns false when no collection of that
     * name exists.
     */
    public boolean addBookToCollection(Book book, String collectionName, boolean notifyListeners) {
        Collection collection = getCollection(collectionName);
        return collection == null ? false : addBookToCollection(book, collection, notifyListeners);
    }

    /**
     * This method removes all the contents of collections and collection_book
     * tables only maintaining schema
     */
    public void cleanUpDB() {
        // Each table is cleared in its own try, so a failure on collections still lets
        // collection_book be emptied.
        final String queryString = "cleanUpDB() ";
        synchronized (lock) {
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return;
            }

            try {
                database.delete("collections", null, null);
            } catch (Exception e) {
                LogAdapter.errorWithException(sTAG, " cleanUpDB Exception " + e.toString(), e);
            }
            try {
                database.delete("collection_book", null, null);

            } catch (Exception e) {
                LogAdapter.errorWithException(sTAG, " cleanUpDB Exception " + e.toString(), e);
            }
        }
    }

    /**
     * Throws so the singleton cannot be duplicated by cloning.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * When the handle is already null nothing happens, and the singleton reference is kept.
     */
    public synchronized void closeCollectionDB() {
        try {
            if (database != null) {
                synchronized (lock) {
                    try {
                        if (database != null) database.close();
                    } catch (Exception e) {
                        LogAdapter.errorWithException(sTAG, "closing database: caught exception: " + e.toString(), e);
                    }
                }
                sCollectionDbOperation = null;
            }
        } catch (Exception e) {
            LogAdapter.errorWithException(sTAG, e.toString(), e);
        }
    }

    /**
     * Create a new collection with notification.
     */
    public boolean createCollection(final String collectionName, boolean notifyListeners,
            CollectionChangeListener changeListener) {
        // Serializes a new Collection carrying only the name and inserts it; the schema does not
        // make names unique, so an existing name gets a second row. The listener is called only on
        // success and still inside the lock, so a listener that adds books, as the favorites
        // import does, re-enters the lock on the same thread.
        boolean success = false;

        final String queryString = "createCollection()" + " name: " + collectionName;
        synchronized (lock) {
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return success;
            }

            try {
                ContentValues cv = new ContentValues();
                Collection collection = new Collection();
                collection.setName(collectionName);
                collection.serializeValues(cv);

                database.insertOrThrow("collections", null, cv);
                success = true;
            } catch (Exception e) {
                LogAdapter.error(sTAG, "SQLException: " + queryString + " \n" + e.toString());
            }
            if (success && changeListener != null) {
                changeListener.collectionCreated(success);
            }
        }
        return success;
    }

    /**
     * Rewrites each stored path through FileUtil.convertPathToRootRelative, one collection after
     * another, and reports progress on the dialog. collectionUpdateString must be a format string
     * that takes one integer; with "Updated %d" the third path of a collection shows Updated 3.
     * The count goes up for every path, including empty ones and ones that failed.
     */
    public void fixBookPaths(UpgradeActivity callerActivity, final ProgressDialog dlg,
            String collectionUpdateString) {
        ArrayList<String> alCollectionBooks;
        ArrayList<Collection> alCollections = listCollections();
        for (Collection aCollection : alCollections) {
            // the progress counter restarts for every collection
            int n = 0;
            alCollectionBooks = listPathsInCollection(aCollection);

            String newPath;
            String dbgMsg;
            for (String oldPath : alCollectionBooks) {
                try {
                    if (!TextUtils.isEmpty(oldPath)) {
                        newPath = FileUtil.convertPathToRootRelative(oldPath);
                        // Updates every row holding oldPath, so a path shared by several
                        // collections is rewritten for all of them at once.
                        updateCollection_BookByPath(oldPath, newPath);
                    }
                } catch (Exception e) {
                    dbgMsg = e.getMessage();
                    LogAdapter.error(sTAG, "" + dbgMsg);
                }
                final String message = String.format(collectionUpdateString, ++n);
                // The dialog may only be touched on the UI thread, so the message is posted there;
                // message is final so the Runnable can capture it.
                callerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dlg.setMessage(message);
                    }
                });

            }
        }
    }

    /**
     * Matches the name exactly and case-sensitively through COLLATE BINARY, and builds the result
     * from the first row only, so when several collections share a name the first one the cursor
     * returns wins. Returns null when none match or the query fails.
     */
    public Collection getCollection(String collectionName) {
        Collection resultCollection = null;

        final String queryString = "getCollection(): name: " + collectionName;
        synchronized (lock) {
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return resultCollection;
            }

            Cursor cursor = null;
            String sql = "SELECT * from collections WHERE collections.name=" + "'" + escape(collectionName) + "'" + " COLLATE BINARY ;";
            LogAdapter.debug(sTAG, queryString + ": query=: " + sql);
            try {
                cursor = database.rawQuery(sql, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    resultCollection = new Collection(cursor);
                }
            } catch (Exception e) {
                LogAdapter.error(sTAG, "SQLException: " + queryString + " \n" + e.toString());
            } finally {
                closeCursor(cursor);
            }
        }
        LogAdapter.debug(sTAG, queryString + " result: " + (resultCollection == null ? "null" : resultCollection.toString()));
        return resultCollection;
    }

    /**
     * Counts the rows of collections under the alias CollectionCount. There is no handle check, so
     * with a null handle the call on it throws a NullPointerException, which is caught here, and 0
     * is returned.
     */
    public int getCollectionCount() {
        final String queryString = "CollectionCount";
        Cursor c = null;
        int collectionCount = 0;
        synchronized (lock) {
            String sql = " SELECT COUNT(_id ) as " + queryString + " FROM collections";

            try {
                c = database.rawQuery(sql, null);
                if (c.moveToFirst()) {
                    collectionCount = c.getInt(c.getColumnIndex(queryString));
                }
            } catch (Exception e) {
                LogAdapter.error(sTAG, "getNumberOfCollection");
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return collectionCount;
    }

    /**
     * Generate a query that represents the items in a collection.
     */
    public String getCollectionItemsQuery(Collection collection, String filter) {
        if (filter != null)
            filter = filter.replaceAll("'", "''"); //escape quotes before we use it in a query

        ArrayList pathList = getBookPathsInCollection2(collection);
        String csv = "";
        String escapedPath;
        for (Object element : pathList) {
            escapedPath = escape((String) element);
            // Empty or null paths are left out of the list so they cannot match a book.
            if (!TextUtils.isEmpty(escapedPath)) {
                if (!TextUtils.isEmpty(csv)) {
                    csv += ",'" + escapedPath + "'";
                } else {
                    csv = "'" + escapedPath + "'";
                }
            } else {
                LogAdapter.warning(sTAG, "Empty path for book found in a collection! Please check the DB.");
            }
        }

        String query = "SELECT " + Book.getColumnsForListGridDisplay() + " from books WHERE extstorage IN (" + csv + ")";

        // The filter matches a substring in any of author, title or publisher; SQLite LIKE ignores
        // ASCII case by default, so tol matches Tolstoy.
        if ((filter != null) && !TextUtils.isEmpty(filter)) {
            String substring = " LIKE '%" + filter + "%'";
            query += " AND (author" + substring
                    + " OR title" + substring
                    + " OR publisher" + substring + ") ";
        }
        query += ";";
        return query;
    }

    /**
     * Returns 0 when the name is unknown. Otherwise it counts rows found in the books table, so
     * membership rows with no matching book are not counted, and duplicate rows for one path count
     * once.
     */
    public int getCollectionSize(String collectionName) {
        ArrayList alBooks = listBooksInCollection(collectionName);
        return alBooks == null ? 0 : alBooks.size();
    }

    /**
     * Dumps a table as text rows. The first entry lists the column names, each prefixed with |,
     * and each row follows in the same form, so columns _id,name and a row 3,Fav give |_id|name
     * and then |3|Fav. The table name is inserted into the SQL as given.
     */
    public ArrayList getStringALRepresentation(String TABLE_NAME) {
        Cursor cursor = null;
        String stringRepresentation = "";
        ArrayList alString = new ArrayList();
        synchronized (lock) {
            final String queryString = "getStringRepresentation() ";
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return alString;
            }

            try {
                String sql = "select * from " + TABLE_NAME;
                cursor = database.rawQuery(sql, null);

                if (cursor != null) {
                    String[] columnNames = cursor.getColumnNames();
                    stringRepresentation = "";
                    for (int i = 0; i < columnNames.length; i++) {
                        stringRepresentation += "|" + columnNames[i];
                    }
                    alString.add(stringRepresentation);

                    if (cursor.moveToFirst()) {
                        do {
                            stringRepresentation = "";
                            for (int i = 0; i < columnNames.length; i++) {
                                stringRepresentation += "|" + cursor.getString(cursor.getColumnIndex(columnNames[i]));
                            }
                            alString.add(stringRepresentation);
                        } while (cursor.moveToNext());
                    }

                }
            } catch (Exception e) {
                LogAdapter.errorWithException(sTAG, "SQLException: " + queryString + " \n" + e.toString(), e);
            } finally {
                closeCursor(cursor);
            }
        }
        return alString;
    }

    /**
     * Takes the favorite books from BookDbOperation and creates a collection named by the
     * favoritesCollectionName string resource. Its listener then adds each book that has a storage
     * path. The listener runs synchronously inside createCollection, so every book is added before
     * this method returns. Does nothing when there are no favorites.
     */
    public void importFavoritesIntoCollection() {
        LogAdapter.debug(sTAG, "importFavoritesIntoCollection()");
        Resources res = ReaderApp.getInstance().getResources();
        final String favoritesName = res.getString(StringIds.favoritesCollectionName);

        try {
            final ArrayList allFavoritesBooks = BookDbOperation.getInstance().getAllFavoritesBooks();
            if ((allFavoritesBooks != null) && (allFavoritesBooks.size() > 0)) {
                // Inside the anonymous listener this refers to the listener, so the enclosing
                // instance is captured here.
                final CollectionDbOperation self = this;
                LogAdapter.debug(sTAG, "Importing favorite books to collection " + favoritesName);

                if (!createCollection(favoritesName, false, new CollectionChangeListener() {

                    public void collectionCreated(boolean collectionCreated) {
                        if (collectionCreated) {
                            Book book;
                            for (Iterator bookIterator = allFavoritesBooks.iterator(); bookIterator.hasNext();) {
                                book = (Book) bookIterator.next();
                                if ((book != null) && (!TextUtils.isEmpty(book.getStorage_path()))) {
                                    try {
                                        // Adds by name, so each book repeats the collection
                                        // lookup.
                                        boolean success = self.addBookToCollection(book, favoritesName, false);
                                        if (success != true) {
                                            LogAdapter.warning(sTAG, "  --  Import failed for " + book.getLogString());
                                        } else {
                                            LogAdapter.debug(sTAG, "  --  Import succeeded for " + book.getLogString());
                                        }
                                    } catch (Exception e) {
                                        LogAdapter.errorWithException(sTAG, "  --  Import failed for " + book.getLogString(), e);
                                    }
                                }
                            }
                        }
                    }
                })) {
                    LogAdapter.warning(sTAG, "Error creating collection " + favoritesName + "!");
                }
            } else {
                LogAdapter.debug(sTAG, "No books found in favorites. Collection " + favoritesName + " not created");
            }
        } catch (Exception e) {
            LogAdapter.errorWithException(sTAG, "importFavoritesIntoCollection()", e);
        }
    }
    
    /**
    * Import books marked as favorites into a collection.
    **/
    public void importFavoritesIntoCollectionEXTSDversion() {
        Resources res = ReaderApp.getInstance().getResources();
        final String favoritesName = res.getString(StringIds.favoritesCollectionName);

        try {
            final ArrayList allFavoritesBooks = ExternalBookDbOperation.getInstance().getAllFavoritesBooks();
            if ((allFavoritesBooks != null) && (allFavoritesBooks.size() > 0)) {
                LogAdapter.debug(sTAG, "Importing favorite books to collection " + favoritesName);
                final CollectionDbOperation self = this;
                createCollection(favoritesName, false, new CollectionChangeListener() {
                    public void collectionCreated(boolean collectionCreated) {
                        if (collectionCreated) {
                            Book book;
                            for (Iterator bookIterator = allFavoritesBooks.iterator(); bookIterator.hasNext();) {
                                book = (Book) bookIterator.next();
                                if ((book != null) && (!TextUtils.isEmpty(book.getStorage_path()))) {
                                    try {
                                        self.addBookToCollection(book, favoritesName, false);
                                        LogAdapter.debug(sTAG, "  --  Added book " + book.getTitle() + " by author " + book.getAuthor());
                                    } catch (Exception e) {
                                        LogAdapter.errorWithException(sTAG, "Favorite book import to collection " + favoritesName + ": Error adding book title='" + book.getTitle() + "'", e);
                                    }
                                }
                            }
                        }
                    }
                });
            } else {
                LogAdapter.debug(sTAG, "No books found in favorites. Collection " + favoritesName + " not created");
            }
        } catch (Exception e) {
            String message = "Collection DB create scenario: Error creating favorite collection (" + favoritesName + ").";
            LogAdapter.errorWithException(sTAG, message, e);
        }
    }
    

    /**
    * Initialize the collection db
    **/
    public synchronized void initCollectionDB(Context context) {
        File f;
        String rdrDir = StorageUtils.getReaderDir();
        f = new File(rdrDir);

        // mkdirs also returns false when the directory already exists, so this is only logged.
        if (!f.mkdirs())
        {
            LogAdapter.debug(sTAG, "[" + f.getPath() + "] : Target directory can not be created -- may already be in existence.");
        }

        // And open the db
        File databaseFile = new File(f, "collections.db");
        // Checked before opening, because openOrCreateDatabase creates the file and the check
        // would then always be false.
        boolean createdDB = (!databaseFile.exists());
        LogAdapter.debug(sTAG, "Opening database at " + databaseFile);

        try {
            database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
            LogAdapter.debug(sTAG, "Opening database at " + database.getVersion());
            LogAdapter.debug("ExternalDBTaskHandler SQLiteHelper", "Opened database at " + databaseFile);
            String createTableCollectionSql = "CREATE TABLE IF NOT EXISTS collections ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT COLLATE BINARY NOT NULL);" ;
            database.execSQL(createTableCollectionSql);

            String createTableCollectionBookSql = "CREATE TABLE IF NOT EXISTS collection_book ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "collectionId INTEGER,"
                    + "bookPath TEXT,"
                    + "addDate INTEGER);";
            database.execSQL(createTableCollectionBookSql);

            // Favorites are only imported into a newly created file, and only while SessionManager
            // reports no active session.
            if (createdDB && (!SessionManager.getInstance().isActive())) {
                importFavoritesIntoCollection();
            }
            if (database != null) {
                database.setVersion(21);
            }

        } catch (Exception openorcreate) {
            LogAdapter.errorWithException(sTAG, "open" + " openOrCreateDatabase excpeion : " + openorcreate.toString(), openorcreate);
        }

    }

    /**
     * Joins memberships to collections and reports true when at least one row has the book's
     * storage path and exactly the given collection name. Both values are escaped before they are
     * put into the literals.
     */
    public boolean isBookInCollection(String collectionName, Book book) {
        Cursor cursor = null;
        boolean success = false;

        final String queryString = "isBookInCollection()" + ": collectionName: " + collectionName;
        synchronized (lock) {
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return success;
            }

            String escapedName = escape(collectionName);
            String sql = "SELECT * from collections INNER JOIN collection_book  ON collections._id=collection_book.collectionId WHERE collection_book.bookPath=" + "'" + escape(book.getStorage_path()) + "'" + " AND (collections.name=" + "'" + escapedName + "'" + " COLLATE BINARY) ;";
            LogAdapter.debug(sTAG, queryString + ": query=: " + sql);
            try {
                cursor = database.rawQuery(sql, null);
                if (cursor != null && cursor.getCount() > 0) {
                    success = true;
                }
            } catch (Exception e) {
                LogAdapter.error(sTAG, "SQLException: " + queryString + " \n" + e.toString());
            } finally {
                closeCursor(cursor);
            }
        }
        return success;
    }

    public boolean isCollectionExists(String collectionName) {
        Collection collection = getCollection(collectionName);
        return collection == null ? false : true;
    }

    /**
     * Turns each row of the books cursor into a Book through Book.getBookWithPrimaryKey and skips
     * rows that give null. Returns an empty list when no cursor could be obtained.
     */
    public ArrayList listBooksInCollection(Collection collection) {
        ArrayList alBooks = new ArrayList();
        Cursor cursor = listBooksInCollectionCursor(collection);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Book aBook = Book.getBookWithPrimaryKey(cursor);
                if (aBook != null) {
                    alBooks.add(aBook);
                }
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return alBooks;
    }

    /**
     * Returns null rather than an empty list when no collection has this name.
     */
    public ArrayList listBooksInCollection(String collectionName) {
        ArrayList alBooks = null;
        Collection collection = getCollection(collectionName);
        return collection == null ? alBooks : listBooksInCollection(collection);
    }

    /**
     * Retrieve the books in the collecton based on id from the
     * collection_books.
     */
    public Cursor listBooksInCollectionCursor(Collection collection) {
        Cursor bookCursor = null;

        final String queryString = "listBooksInCollectionCursor()" + ": collection: " + collection.getName();
        synchronized (lock) {
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return bookCursor;
            }

            String sql = getCollectionItemsQuery(collection, null);
            try {
                bookCursor = BookDbOperation.getInstance().getBookListCursor(sql, null);
            } catch (Exception e) {
                LogAdapter.error(sTAG, "SQLException: " + queryString + " \n" + e.toString());
            }
        }
        return bookCursor;    // caller is responsible for closing
    }

    /**
     * Asks DbQueryHelper.getCollectionsQuery for a cursor, passing 4, true and null. Returns null
     * when the database is closed, otherwise a list that may be empty. The rows are read after the
     * lock is released.
     */
    public ArrayList listBooksInCollectionForHomePage(Collection collection) {
        ArrayList alBooks = null;
        Cursor cursor;

        synchronized (lock) {
            if (!isDatabaseOpen()) return alBooks;

            alBooks = new ArrayList();

            cursor = DbQueryHelper.getCollectionsQuery(collection, 4, true, null);
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Book aBook = Book.getBookWithPrimaryKey(cursor);
                if (aBook != null) {
                    alBooks.add(aBook);
                }
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return alBooks;
    }

    /**
     * Each row of collections becomes a Collection built from the cursor; the list is empty when
     * the database is closed or the query fails.
     */
    public ArrayList listCollections() {
        ArrayList alCollections = new ArrayList();
        Cursor cursor = listCollectionsCursor();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Collection aCollection = new Collection(cursor);
                alCollections.add(aCollection);
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return alCollections;
    }

    /**
     * Returns an open cursor over every collection row, which the caller must close, or null when
     * the database is closed or the query fails.
     */
    public Cursor listCollectionsCursor() {
        Cursor cursor = null;
        synchronized (lock) {
            final String queryString = "listCollectionsCursor() ";
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return cursor;
            }

            try {
                String sql = "SELECT * from collections ;";
                cursor = database.rawQuery(sql, null);
            } catch (Exception e) {
                LogAdapter.error(sTAG, "SQLException: " + queryString + " \n" + e.toString());
            }
        }
        return cursor;
    }

    /**
     * List books in a collection based on id in the collection_books table.
     */
    public ArrayList listPathsInCollection(Collection collection) {
        ArrayList alBooks = null;

        alBooks = new ArrayList();
        final String queryString = "listPathsInCollection()" + ": collection: " + collection.getName();
        synchronized (lock) {
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return null;
            }

            String sql = String.format("SELECT * from %s WHERE %s='%d';", "collection_book", "collectionId", collection.getPrimaryKey());
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    do {
                        alBooks.add(cursor.getString(cursor.getColumnIndex("bookPath")));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                LogAdapter.error(sTAG, "SQLException: " + queryString + " \n" + e.toString());
            } finally {
                closeCursor(cursor);
            }
        }
        return alBooks;
    }

    public void performSanityCheck() {
        // not yet implemented
    }

    /**
     * Delete the book from all collection engtries.
     */
    public boolean removeBookFromAllCollections(String bookPath, boolean notifyListeners) {
        boolean success = false;

        final String queryString = "removeBookFromAllCollections()" + ": book: " + bookPath;
        synchronized (lock) {
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return success;
            }

            final String where = "bookPath=?";

            if (!TextUtils.isEmpty(bookPath)) {
                try {
                    String where2[] =
                            {bookPath};
                    database.delete("collection_book", where, where2);
                    success = true;
                } catch (Exception e) {
                    LogAdapter.error(sTAG, "SQLException: " + queryString + " \n" + e.toString());
                }
            }
        }
        return success;
    }

    /**
     * Deletes the rows that match both the collection key, passed as its decimal string, and the
     * book's storage path. As with the other deletes, true means no exception and does not mean a
     * row was removed.
     */
    public boolean removeBookFromCollection(Book book, Collection collection, boolean notifyListeners) {
        boolean success = false;

        final String queryString = "removeBookFromCollection()" + ": book: " + book.getTitle() + " collection: " + collection.getName();
        synchronized (lock) {
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return success;
            }
            final String where = "collectionId=? AND bookPath=?";
            try {
                String where2[] = {Integer.toString(collection.getPrimaryKey()), book.getStorage_path()};
                database.delete("collection_book", where, where2);
                success = true;
            } catch (Exception e) {
                LogAdapter.error(sTAG, "SQLException: " + queryString + " \n" + e.toString());
            }

        }
        return success;
    }

    //  This method assumes that the collection exist.
    public boolean removeBookFromCollection(Book book, String collectionName, boolean notifyListeners) {
        Collection collection = getCollection(collectionName);
        return removeBookFromCollection(book, collection, notifyListeners);
    }

    /**
     * Deletes the collection's membership rows first, then the collection row, both keyed by the
     * same bound _id. The two deletes do not share a transaction, so if the second fails the
     * memberships are already gone.
     */
    public boolean removeCollection(Collection collection, boolean notifyListeners) {
        boolean success = false;

        final String queryString = "removeCollection()" + ": collection: " + collection.getName();
        synchronized (lock) {
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return success;
            }

            try {
                String where = "collectionId=?";
                String where2[] = {Integer.toString(collection.getPrimaryKey())};
                database.delete("collection_book", where, where2);
                database.delete("collections", "_id=?", where2);
                success = true;
            } catch (Exception e) {
                LogAdapter.error(sTAG, "SQLException: " + queryString + " \n" + e.toString());
            }
        }
        return success;
    }

    /**
     * Sets the new name on the caller's object before writing, so the object keeps the new name
     * even when the write fails. replaceOrThrow then writes whatever serializeValues put into the
     * values with INSERT OR REPLACE. Listeners are fired only after a successful write, while the
     * lock is still held.
     */
    public boolean renameCollection(Collection collection, String newName, boolean notifyListeners) {
        boolean success = false;

        final String queryString = "renameCollection()" + ": collection: " + collection.getName();
        synchronized (lock) {
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return success;
            }

            try {
                collection.setName(newName);
                ContentValues cv = new ContentValues();
                collection.serializeValues(cv);
                database.replaceOrThrow("collections", null, cv);
                success = true;
            } catch (Exception e) {
                LogAdapter.error(sTAG, "SQLException: " + queryString + " \n" + e.toString());
            }
            if (success) {
                fireDbListener();
            }
        }
        return success;
    }

    /**
     * Rewrites every membership row whose path equals oldPath, in all collections, with both paths
     * bound as arguments. With oldPath /sd/x.epub and newPath x.epub, each matching row ends up
     * holding x.epub. Errors are only logged.
     */
    public void updateCollection_BookByPath(String oldPath, String newPath) {
        synchronized (lock) {
            final String queryString = "updateCollection_BookByPath()";
            LogAdapter.debug(sTAG, queryString);

            if (!isDatabaseOpen()) {
                return;
            }

            try {
                String sql = String.format("UPDATE %s SET %s=? WHERE %s=?", "collection_book", "bookPath", "bookPath");
                database.execSQL(sql, new String[]{newPath, oldPath});
            } catch (Exception e) {
                LogAdapter.error(sTAG, "SQLException: " + queryString + " \n" + e.toString());
            }
        }
    }
}
