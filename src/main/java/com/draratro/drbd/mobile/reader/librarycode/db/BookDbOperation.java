/*
 * Manages the books and duplicates tables of the reader's SQLite database through one shared
 * instance. Reads turn cursor rows into Book or DuplicateBook objects. Writes go through helpers
 * that hold a single lock, change the row, can notify DbListener, and can queue an ExternalDbTask
 * that mirrors the change to the book's storage location. Before inserts and entitlement updates,
 * sort keys are derived from the title, publication name and author by stripping leading
 * characters and articles chosen by the default language. Batch jobs reconcile rows with files on
 * storage, rewrite stored paths, copy cover images to the thumbnail table, and rebuild a scratch
 * summaryview table whose cursor feeds summary views. initBookDB must run before any query, and
 * closeBookDB closes the database and drops the shared instance.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.draratro.drbd.java.util.DateUtils;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.SDScanManager;
import com.draratro.drbd.mobile.reader.librarycode.externaldb.ExternalDbTask;
import com.draratro.drbd.mobile.reader.librarycode.externaldb.ExternalDbTaskQueue;
import com.draratro.drbd.mobile.reader.librarycode.db.models.DuplicateBook;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils;
import com.draratro.drbd.mobile.reader.librarycode.util.FileUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.ImageUtils;
import com.draratro.drbd.mobile.reader.librarycode.util.MTPScanUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.SQLValidationUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.ThumbnailUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.tablet.reader.st.other.summary.SummaryMarketUp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A lazily created singleton whose methods share one lock object. Java monitors are reentrant, so
 * helpers such as addBookHelper2 can call getBookByPath or update while already holding the lock
 * without deadlocking.
 */
public class BookDbOperation extends BaseDbOperation
{
    /**
     * Counts returned by addEntitlements for one batch: successful and failed updates of existing
     * rows, and successful and failed inserts of new rows.
     */
    public static class AddEntitlementsResult
    {
        /**
         * The BookDbOperation that produced these counts.
         */
        final BookDbOperation operation;

        /**
         * The counts are set once by the constructor and only read afterwards through the getters.
         */
        private int updateSuccessCount = 0;
        private int updateFailedCount = 0;
        private int insertSuccessCount = 0;
        private int insertFailedCount = 0;
        
        public int getInsertFailedCount() {
            return insertFailedCount;
        }

        public int getInsertSuccessCount() {
            return insertSuccessCount;
        }

        public int getUpdateFailedCount() {
            return updateFailedCount;
        }

        public int getUpdateSuccessCount() {
            return updateSuccessCount;
        }

        public AddEntitlementsResult(BookDbOperation operation, int updateSuccessCount, int updateFailedCount, int insertSuccessCount, int insertFailedCount) {
            this.operation = operation;
            this.updateSuccessCount = updateSuccessCount;
            this.updateFailedCount = updateFailedCount;
            this.insertSuccessCount = insertSuccessCount;
            this.insertFailedCount = insertFailedCount;
        }
    }

    /**
     * Shared instance; getInstance creates it on demand and closeBookDB sets it back to null.
     */
    private static BookDbOperation instance = null;


    /**
     * Compiled prefix pattern used by getStringForSorting, reused while the default locale
     * language still equals sortLanguage.
     */
    private static Pattern sortPattern = null;
    /**
     * Language code that sortPattern was built for; a change of default language makes the next
     * call rebuild the pattern.
     */
    private static String sortLanguage = null;

    /**
     * Characters stripped from the start of every sort string whatever the language; they open the
     * character class of the pattern.
     */
    private static final char[] prefixChars = {
        };
    
    /**
     * Per-language leading characters, appended to the character class after prefixChars when the
     * default language selects them.
     */
    private static final char[] germanChars =  {
    };
    
    private static final char[] frenchChars = {
        (char) 171
    };
    
    private static final char[] spanishChars =  {
        (char) 191,
        (char) 161
    };

    private static final char[] japaneseChars =  {
    };

    /**
     * Per-language article lists; the selected list is joined with | into one optional group after
     * the character class, so at most one leading article is removed.
     */
    private static final String[] englishArticles = {
            "",
            "",
            ""
        };

    private static final String[] frenchArticles = {
            "",
            "",
            "",
            "",
            "",
            ""
        };

    private static final String[] spanishArticles = {
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    };

    private static final String[] italianArticles = {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };

    private static final String[] japaneseArticles = {
        "",
        "",
        ""
    };

    /**
     * Article lists picked by further language branches in getStringForSorting.
     */
    private static final String[] articles4 = {
        "",
        "",
        "",
        ""
    }; 

    private static final String[] articles8 = {
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    };

    
    /**
     * Monitor guarding use of database in this class; most readers and writers synchronize on it,
     * and a thread already holding it may enter again.
     */
    private Object lock = new Object();
    /**
     * Opened by initBookDB and closed by closeBookDB; isDbReady treats null as not ready, so most
     * operations quietly do nothing before init or after close.
     */
    private BookDatabaseHelper dbHelper = null;
    /**
     * Primary keys of books whose successful updates notify DbListener even when the caller asked
     * for no notification. Created on the first addForceUpdateForBook and set back to null by
     * clearForceUpdateOnBooks.
     */
    private Set forceUpdateBookIds = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private BookDbOperation()
    {
    }

    /**
     * Closes a cursor that may be null and logs any error instead of throwing, so it can run in
     * finally blocks without replacing an exception already in flight.
     */
    private static void closeCursor(Cursor cr)
    {
        try
        {
            if (cr != null)
            {
                cr.close();
            }
        }
        catch (Exception e)
        {
            LogAdapter.errorWithException("BookDbOperation", "closing cursor: caught exception: ", e);
        }
    }

    /**
     * Both logging helpers write only when LogAdapter.loggingEnabled is set; otherwise the
     * messages that callers built are dropped.
     */
    private static void logDebug(String message)
    {
        if (LogAdapter.loggingEnabled)
        {
            LogAdapter.verbose("BookDbOperation", message);
        }
    }

    private static void logException(Throwable e, String message)
    {
        if (LogAdapter.loggingEnabled)
        {
            LogAdapter.errorWithException("BookDbOperation", message, e);
        }
    }

    /**
     * Gate checked by most reads and writes. It logs a warning and returns false when initBookDB
     * has not run or closeBookDB has cleared the helper.
     */
    private boolean isDbReady()
    {
        if (dbHelper == null)
        {
            LogAdapter.warning("BookDbOperation", "bHelper is null, DBOperation failed, doing nothing.");
            return false;
        }
        return true;
    }
    
    /**
     * Reports whether a row in state downloadingprogress matches the given book. Rows are compared
     * one by one, and a match does not stop the loop. A null book gives false without a query.
     */
    private boolean isBookAlreadyDownloading(Book book)
    {
        if (book == null) { return false; }

        LogAdapter.verbose("BookDbOperation", "checkBookToBeAdded" + "\t" + "book: " + book.getAuthor() + "\t" + book.getBookid() + "\t" + book.getTitle());

        boolean isFound = false;        
        String sql = "SELECT * FROM books WHERE bookstate == 'downloadingprogress' ";
        ArrayList arrayList = getBookList(sql, null);
        
        for (int i = 0; i < arrayList.size(); i++)
        {
            try
            {
                Book curBook = (Book) arrayList.get(i);
                // All five fields must be equal at once. A null field in a stored row throws,
                // which the catch below logs, and that row then counts as no match.
                if (curBook != null
                    && curBook.getBookid().equals(book.getBookid()) 
                    && curBook.getEntitlement_book_id().equals(book.getEntitlement_book_id())
                    && curBook.getContent_url().equals(book.getContent_url())
                    && curBook.getTitle().equals(book.getTitle()) && curBook.getAuthor().equals(book.getAuthor()))
                {
                    isFound = true;
                }
            }
            catch (Exception e)
            {
                LogAdapter.errorWithException("BookDbOperation", "checkBookToBeAdded" + "\t" + "Exception: " + e.toString(), e);
            }
        }

        LogAdapter.verbose("BookDbOperation", "checkBookToBeAdded" + "\t" + "book: " + book.getAuthor() + "\t" + book.getBookid() + "\t" + book.getTitle() + "\t" + "isFound: " + isFound);
        return isFound;
    }
    

    /**
     * Inserts book as a new row and returns true only when a row was written. A book whose storage
     * path is already stored, compared case-insensitively by getBookByPath, is never inserted. A
     * book that is not purchased is also skipped while an equal row is still downloading. The
     * object must carry primary key -1, and after insert it holds the new row id.
     */
    private boolean addBookHelper2(Book book, boolean isFireNotification)
    {
        boolean isSuccess = false;
        String message = "addBookHelper(): book: " + book.getTitle()
                + ", isPurchased: " + book.isIs_purchased()
                + ", isNonSonyHelper: " + book.isNonSonyHelper()
                + ", contenOwner: " + book.getContent_owner();
        synchronized (lock)
        {
            logDebug(message);
            if (isDbReady())
            {
                try
                {
                    // The path check comes first, so a file found again does not create a second
                    // row for the same location.
                    if (!TextUtils.isEmpty(book.getStorage_path()))
                    {
                        Book existingBook = getBookByPath(book.getStorage_path());
                        if (existingBook != null)
                        {
                            // Example: stored row in state download and incoming book in state
                            // new, so the stored row is set to new and saved with notification and
                            // external mirroring, yet this call still returns false.
                            if (existingBook.getBook_state().equals("download"))
                            {
                                if (book.getBook_state().equals("new"))
                                {
                                    existingBook.setBook_state("new");
                                    update(existingBook, true);
                                }
                            }

                            return isSuccess;
                        }
                    }
                    
                    // Purchased books skip the in-progress check; for other books a matching
                    // downloadingprogress row blocks the insert.
                    if (book.isIs_purchased() || !isBookAlreadyDownloading(book))
                    {
                        // Sort title and author must be on the object before serializeValues
                        // copies it into the row values.
                        BookDbOperation.updateBookSorter(book);

                        ContentValues bookValues = new ContentValues();
                        // -1 marks an unsaved Book; any other key is logged as an error and no row
                        // is written.
                        if (book.getPrimaryKey() == -1)
                        {
                            book.serializeValues(bookValues);
                            long rowID = database.insertOrThrow("books", null, bookValues);
                            LogAdapter.debug("BookDbOperation", "Book Inserted: " + book.getLogString());
                            // The row id comes back as a long and is cast because primary keys are
                            // held as int.
                            book.setPrimaryKey((int) rowID);
                            isSuccess = true;
                        }
                        else
                        {
                            LogAdapter.error("BookDbOperation", "ERROR: New book id != -1: " + book.getLogString());
                        }
                    }
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: " + message + " \n" + exc.toString());
                }

                if (isSuccess)
                {
                    if (LogAdapter.loggingEnabled)
                    {
                        LogAdapter.verbose("BookDbOperationadd", "issuccess: " + isSuccess + " " + book.getAuthor() + "" + book.getBookid());
                    }

                    // Opcode 1 tells listeners that this book was added.
                    book.setOpcode(1);

                    if (isFireNotification)
                    {
                        DbListener.getInstance().callUpdateListener(book, 1);
                    }

                    // Only books with a storage path get an ExternalDbTask of type 0 carrying the
                    // book.
                    if (!TextUtils.isEmpty(book.getStorage_path()))
                    {
                        ExternalDbTask edbTask = new ExternalDbTask(0);
                        edbTask.setDbLocation(book.getStorage_path());
                        edbTask.resetStatus();
                        edbTask.setData(book);
                        ExternalDbTaskQueue.getInstance().enqueue(edbTask);
                    }
                }
            }
        }

        return isSuccess;
    }

    /**
     * Deletes the books row whose _id equals the book's primary key. Success means the delete
     * statement ran, even when no row matched. Opcode 2 is set only when a notification fires, and
     * the external task of type 1 is queued only when asked; performSanityCheck calls this
     * directly to avoid it.
     */
    private boolean deleteBookHelper(Book book, boolean isFireNotification, boolean isNeedToDeleteFromExternal)
    {
        boolean isSuccess = false;
        String message = "delete(): book: " + book.getTitle();

        synchronized (lock)
        {
            logDebug(message);
            if (isDbReady())
            {
                try
                {
                    String[] whereargs = new String[] { Integer.toString(book.getPrimaryKey()) };
                    database.delete("books", BookColumns._ID + "=?", whereargs);
                    isSuccess = true;
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: " + message + " \n" + exc.toString());
                }

                if (isSuccess)
                {
                    if (isFireNotification)
                    {
                        book.setOpcode(2);
                        DbListener.getInstance().callUpdateListener(book, 1);
                    }

                    if (isNeedToDeleteFromExternal)
                    {
                        ExternalDbTask edbTask = new ExternalDbTask(1);
                        edbTask.setDbLocation(book.getStorage_path());
                        edbTask.resetStatus();
                        edbTask.setData(book);

                        ExternalDbTaskQueue.getInstance().enqueue(edbTask);
                    }
                }
            }
        }

        return isSuccess;
    }

    /**
     * Overwrites the duplicates row stored under path with dp's serialized values. path selects
     * the row, so a caller that has changed dp's own path passes the old one. Success means the
     * statement ran, whatever number of rows matched.
     */
    private boolean updateDuplicateBookHelper(DuplicateBook dp, String path)
    {
        boolean isSuccess = false;
        String message = "updateDuplicateBook(): dp: " + dp.getSonyid();

        synchronized (lock)
        {
            logDebug(message);

            if (isDbReady())
            {
                try
                {
                    ContentValues bookValues = new ContentValues();
                    dp.serializeValues(bookValues);

                    String[] whereargs = { path };
                    database.update("duplicates", bookValues, "path=?", whereargs);
                    isSuccess = true;
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: " + message + " \n" + exc.toString());
                }

                if (isSuccess)
                {
                    if (LogAdapter.loggingEnabled)
                    {
                        LogAdapter.verbose("BookDbOperation", "updateDuplicateBook: issuccess: " + isSuccess + " " + dp.getSonyid());
                    }
                }
            }
        }
        return isSuccess;
    }

    /**
     * Linear search of bookKeys using equals, so entries must be Strings in the same form as key;
     * an Integer 12 in the list would not match "12". A null list or an empty key gives false.
     * Example: list "5", "12" and key "12" gives true.
     */
    private static boolean isKeyInList(ArrayList bookKeys, String key)
    {
        if (LogAdapter.loggingEnabled)
        {
            LogAdapter.verbose("BookDbOperation", "containsKey  bookKeys: " + bookKeys + "\t" + "key: " + key);
        }

        boolean bContains = false;
        if (bookKeys == null || TextUtils.isEmpty(key))
        {
            return bContains;
        }

        for (int i = 0; i < bookKeys.size(); i++)
        {
            if (key.equals(bookKeys.get(i)))
            {
                LogAdapter.verbose("BookDbOperation", "containsKey key found in progress list: " + key);
                bContains = true;
                break;
            }
        }

        return bContains;
    }

    /**
     * Builds a sort key: trims and lowercases the string, then removes leading characters and at
     * most one leading article defined for the default language. Empty or null input is returned
     * unchanged. Example for German, which adds no characters or articles: the class stays empty,
     * the pattern shrinks to "^", and "  Der Titel " becomes "der titel".
     */
    private static String getStringForSorting(String origString)
    {
        if (!TextUtils.isEmpty(origString))
        {
            String paramString = origString;

            String sLang = Locale.getDefault().getLanguage();

            // The prefix pattern is built once per language and cached.
            Pattern p;
            if ((sortLanguage != null) && (sortLanguage.equals(sLang)) && (sortPattern != null))
            {
                p = sortPattern;
            }
            else
            {

                StringBuilder builder = new StringBuilder(64);

                // StringBuilder.append(char[]) adds the characters themselves, so "^[" is followed
                // directly by the prefix characters.
                builder.append("^[").append(prefixChars);

                String[] articles = null;
                char[] langChars = null;
                // Each language sets an article list, extra leading characters, both or neither; a
                // language matched by no branch keeps both null and gets only the prefix class.
                if (!TextUtils.isEmpty(sLang))
                {
                    if (sLang.equals(Locale.ENGLISH.getLanguage()))
                    {
                        articles = englishArticles;
                    }
                    else if (sLang.equals(Locale.JAPANESE.getLanguage()))
                    {
                        articles = japaneseArticles;
                        langChars = japaneseChars;
                    }
                    else if (sLang.equals(Locale.GERMAN.getLanguage()))
                    {
                        langChars = germanChars;
                    }
                    else if (sLang.equals(Locale.FRENCH.getLanguage()))
                    {
                        articles = frenchArticles;
                        langChars = frenchChars;
                    }
                    else if (sLang.equals(""))
                    {
                        articles = spanishArticles;
                        langChars = spanishChars;
                    }
                    else if (sLang.equals(Locale.ITALIAN.getLanguage()))
                    {
                        articles = italianArticles;
                    }
                    else if (sLang.equals(""))
                    {
                        articles = articles4;
                    }
                    else if (sLang.equals(""))
                    {
                        articles = articles8;
                    }
                }

                if (langChars != null)
                {
                    builder.append(langChars);
                }
                // Without prefix characters the class would be empty, which is not a valid pattern.
                if (builder.length() > 2)
                {
                    builder.append("]*");
                }
                else
                {
                    builder.setLength(1);
                }

                // The group is optional, so titles without an article still match at the start and
                // lose only their leading characters.
                if (articles != null)
                {
                    builder.append("(" + TextUtils.join("|", articles) + ")?");
                }

                LogAdapter.debug("BookDbOperation", " -- Regular Expression string for sort title: " + builder.toString());

                p = Pattern.compile(builder.toString());

                // The cache fields are set only after a successful compile, so a
                // PatternSyntaxException leaves the previous cache in place.
                sortPattern = p;
                sortLanguage = sLang;
            }

            // Matching runs on the trimmed, lowercased string, so the returned key is lowercase
            // even when nothing is stripped.
            Matcher m = p.matcher(paramString.trim().toLowerCase());
            paramString = m.replaceAll("");

            LogAdapter.debug("BookDbOperation", "getStringForSorting " + "--- " + "Changed '" + origString + "" + paramString + "'");

            return paramString;
        }

        return origString;
    }

    /**
     * Rows with a non-empty extstorage column, that is, books that have a stored path.
     */
    private ArrayList getBooksInExtStorage()
    {
        String sql = "SELECT * FROM books WHERE extstorage!=''";
        return getBookList(sql, null);
    }

    /**
     * Writes every serialized field of book over the row whose _id is its primary key, and
     * succeeds only when exactly one row changed. On success opcode 3 is set, DbListener is told
     * when asked or when the key is in forceUpdateBookIds, and an external task of type 2 is
     * queued when requested.
     */
    private boolean updateBookHelper(Book book, boolean isFireNotification, boolean isNeedToUpdateToExternal)
    {
        boolean isSuccess = false;
        String message = "update(): book: " + book.getTitle();
        synchronized (lock)
        {
            logDebug(message);

            if (isDbReady())
            {
                try
                {
                    ContentValues bookValues = new ContentValues();
                    book.serializeValues(bookValues);
                    // Keys below 1 are refused, since -1 marks a book that was never inserted.
                    if (book.getPrimaryKey() > 0)
                    {
                        long rowsAffected = database.update("books", bookValues, BookColumns._ID + "=?", new String[] { Integer.toString(book.getPrimaryKey()) });

                        // Zero affected rows means the row no longer exists; it is logged and
                        // false is returned.
                        if (rowsAffected == 1)
                        {
                            isSuccess = true;
                        }
                        else
                        {
                            LogAdapter.warning("BookDbOperation", "Book update error (Rows affected=" + rowsAffected + ") : " + book.getLogString());
                        }
                    }
                    else
                    {
                        LogAdapter.warning("BookDbOperation", "ERROR: Book(ID=" + book.getPrimaryKey() + "), Title = " + book.getTitle() + " not allowed to update since primary key < 1");
                    }
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: " + message + " \n" + exc.toString());
                }

                if (isSuccess)
                {
                    book.setOpcode(3);

                    // forceUpdateBookIds lets chosen books still produce notifications from
                    // callers such as addEntitlements that pass false.
                    if (isFireNotification || (forceUpdateBookIds != null && forceUpdateBookIds.contains(book.getPrimaryKey())))
                    {
                        DbListener.getInstance().callUpdateListener(book, 1);
                    }

                    if (isNeedToUpdateToExternal)
                    {
                        ExternalDbTask edbTask = new ExternalDbTask(2);
                        edbTask.setDbLocation(book.getStorage_path());
                        edbTask.resetStatus();
                        edbTask.setData(book);
                        ExternalDbTaskQueue.getInstance().enqueue(edbTask);
                    }
                }
            }
        }

        return isSuccess;
    }

    /**
     * Sends an event with no real book: a blank Book whose opcode alone tells listeners what
     * happened. fireDbListener and fireDownloadCompleteListener work the same way with their own
     * opcodes.
     */
    public static void fireAddEntitlementsListener()
    {
        LogAdapter.verbose("BookDbOperation", "fireEntitlementSyncListener");
        Book book = new Book();
        book.setOpcode(259);
        DbListener.getInstance().callUpdateListener(book, 1);
    }

    /**
     * Opcode 256 event; addEntitlements sends it once after a batch with at least one success.
     */
    public static void fireDbListener()
    {
        LogAdapter.verbose("BookDbOperation", "fireDbListener");
        Book book = new Book();
        book.setOpcode(256);
        DbListener.getInstance().callUpdateListener(book, 1);
    }

    public static void fireDownloadCompleteListener()
    {
        LogAdapter.verbose("BookDbOperation", "fireDownloadCompleteListener");
        Book book = new Book();
        book.setOpcode(258);
        DbListener.getInstance().callUpdateListener(book, 1);
    }

    /**
     * Synchronized on the class so two first calls cannot create two instances. After closeBookDB
     * the next call returns a fresh instance with no helper, which needs initBookDB before it does
     * anything.
     */
    public static synchronized BookDbOperation getInstance()
    {
        if (instance == null)
        {
            instance = new BookDbOperation();
        }
        return instance;
    }

    /**
     * Fills the sort title and sort author of inBook. The title is the first non-empty of:
     * publicationNameSorter as given; prismPublicationName passed through getStringForSorting;
     * then, when the store uses author sorters, the normalized title, and otherwise titleSorter as
     * given or else the normalized title. The author is authorSorter as given when the store uses
     * author sorters and it is set, and otherwise the normalized author. Example: empty
     * publicationNameSorter and prism name "  Weekly " give sort title "weekly".
     */
    public static void updateBookSorter(Book inBook)
    {
        String publicationName = inBook.getPublicationNameSorter();
        if (TextUtils.isEmpty(publicationName))
        {
            publicationName = inBook.getPrismPublicationName();
            if (TextUtils.isEmpty(publicationName))
            {
                if (ReaderAppInfo.getReaderStoreInfo().useAuthorSorter())
                {
                    publicationName = BookDbOperation.getStringForSorting(inBook.getTitle());
                }
                else
                {
                    publicationName = inBook.getTitleSorter();
                    if (TextUtils.isEmpty(publicationName))
                    {
                        publicationName = BookDbOperation.getStringForSorting(inBook.getTitle());
                    }
                }
            }
            else
            {
                publicationName = BookDbOperation.getStringForSorting(publicationName);
            }
        }
        inBook.setSortTitle(publicationName);

        String authorName = null;

        if (ReaderAppInfo.getReaderStoreInfo().useAuthorSorter())
        {
            authorName = inBook.getAuthorSorter();
            if (TextUtils.isEmpty(authorName))
            {
                authorName = BookDbOperation.getStringForSorting(inBook.getAuthor());
            }
        }
        else
        {
            authorName = BookDbOperation.getStringForSorting(inBook.getAuthor());
        }

        inBook.setSortAuthor(authorName);
    }

    /**
     * Public entry for inserts; addBookHelper2 decides whether a row is really written.
     */
    public boolean addBook(Book book, boolean isFireNotification)
    {
        return addBookHelper2(book, isFireNotification);
    }

    /**
     * Inserts dp into duplicates. insertOrThrow raises constraint failures, which are logged and
     * turned into false.
     */
    public boolean addDuplicateBook(DuplicateBook dp)
    {
        boolean isSuccess = false;
        String message = "addDuplicateBook(): dp: " + dp.getSonyid();

        synchronized (lock)
        {
            logDebug(message);

            if (isDbReady())
            {
                try
                {
                    ContentValues bookValues = new ContentValues();
                    dp.serializeValues(bookValues);
                    database.insertOrThrow("duplicates", null, bookValues);
                    isSuccess = true;
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: " + message + " \n" + exc.toString());
                }

                if (isSuccess)
                {
                    if (LogAdapter.loggingEnabled)
                    {
                        LogAdapter.verbose("BookDbOperation", "addDuplicateBook: issuccess: " + isSuccess + " " + dp.getSonyid());
                    }
                }
            }
        }

        return isSuccess;
    }


    /**
     * Applies a batch in one transaction. Each update entry gets sort keys and an update without
     * notification, each insert entry goes through addBook without notification, and every entry
     * records its own success. Failures are counted, not thrown. Both lists must be non-null; when
     * both are empty nothing runs and all counts are zero.
     */
    public AddEntitlementsResult addEntitlements(ArrayList entitlementsToUpdate, ArrayList entitlementsToInsert, boolean removeOldThumbnailsOfUpdates)
    {
        int updateSuccessCount = 0, updateFailedCount = 0;
        int insertSuccessCount = 0, insertFailedCount = 0;

        // Both lists are dereferenced here, so a null list throws before any work.
        if (!entitlementsToUpdate.isEmpty() || !entitlementsToInsert.isEmpty())
        {
            synchronized (lock)
            {
                // Uptime clock, used only for the duration shown in the summary log line.
                long timeStart = SystemClock.uptimeMillis();
                boolean fireDbWasNotifiedAfterCommit = false;

                try
                {
                    // The lock is held for the whole transaction, so no other method of this class
                    // that takes the lock can write in the middle of it.
                    database.beginTransaction();

                    Iterator iter = entitlementsToUpdate.iterator();
                    while (iter.hasNext())
                    {
                        EntitlementEntry eeUpdate = (EntitlementEntry) iter.next();
                        try
                        {
                            BookDbOperation.updateBookSorter(eeUpdate.getBook());
                            // update() queues its external task immediately, before this
                            // transaction commits.
                            boolean success = update(eeUpdate.getBook(), false);
                            eeUpdate.setSuccess(success);
                            if (!success)
                            {
                                updateFailedCount++;                                
                            }
                            else
                            {
                                updateSuccessCount++;
                            }
                        }
                        catch (Exception e)
                        {
                            if (LogAdapter.loggingEnabled)
                            {
                                LogAdapter.errorWithException("BookDbOperation", "addEntitlements: update: Exception: ", e);
                            }
                            updateFailedCount++;
                        }
                    }

                    iter = entitlementsToInsert.iterator();
                    while (iter.hasNext())
                    {
                        EntitlementEntry eeInsert = (EntitlementEntry) iter.next();
                        try
                        {
                            boolean success = addBook(eeInsert.getBook(), false);
                            eeInsert.setSuccess(success);
                            if (!success)
                            {
                                insertFailedCount++;
                            }
                            else
                            {
                                insertSuccessCount++;
                            }
                        }
                        catch (Exception e)
                        {
                            if (LogAdapter.loggingEnabled)
                            {
                                LogAdapter.errorWithException("BookDbOperation", "addEntitlements: addBook: Exception: ", e);
                            }
                            insertFailedCount++;                            
                        }
                    }

                    // Changes are kept only when something succeeded. Example: three updates with
                    // one failure and two inserts that both succeed give counts 2, 1, 2, 0, a
                    // committed transaction and one DbListener event.
                    if (updateSuccessCount > 0 || insertSuccessCount > 0)
                    {
                        fireDbWasNotifiedAfterCommit = true;
                        database.setTransactionSuccessful();
                    }
                }
                catch (Throwable e)
                {
                    // On an unexpected error the transaction is still ended, the same cleanup and
                    // event run as on the normal path, and the error is then rethrown to the
                    // caller.
                    database.endTransaction();

                    LogAdapter.verbose("BookDbOperation", "addEntitlements: saved " + updateSuccessCount + " updates and " + insertSuccessCount + " inserts, failed " + updateFailedCount + " updates and " + insertFailedCount + " inserts [" + DateUtils.formatSeconds(SystemClock.uptimeMillis() - timeStart) + "]");

                    if (updateSuccessCount > 0 && removeOldThumbnailsOfUpdates)
                    {
                        Iterator iter = entitlementsToUpdate.iterator();
                        while (iter.hasNext())
                        {
                            EntitlementEntry eeUpdate = (EntitlementEntry) iter.next();
                            ThumbnailDbOperation.getInstance().removeThumbnail(eeUpdate.getBook());
                        }
                    }

                    if (fireDbWasNotifiedAfterCommit)
                    {
                        fireDbListener();
                    }
                    
                    throw e;
                }

                // endTransaction commits only if setTransactionSuccessful ran; with no successes
                // there are no changes to keep.
                database.endTransaction();

                LogAdapter.verbose("BookDbOperation", "addEntitlements: saved " + updateSuccessCount + " updates and " + insertSuccessCount + " inserts, failed " + updateFailedCount + " updates and " + insertFailedCount + " inserts [" + DateUtils.formatSeconds(SystemClock.uptimeMillis() - timeStart) + "]");

                // Thumbnails are removed for every update entry, including entries whose own
                // update failed, once at least one update succeeded and removal was requested.
                if (updateSuccessCount > 0 && removeOldThumbnailsOfUpdates)
                {
                    Iterator iter = entitlementsToUpdate.iterator();
                    while (iter.hasNext())
                    {
                        EntitlementEntry eeUpdate = (EntitlementEntry) iter.next();
                        ThumbnailDbOperation.getInstance().removeThumbnail(eeUpdate.getBook());
                    }
                }

                if (fireDbWasNotifiedAfterCommit)
                {
                    fireDbListener();
                }
            }
        }

        return new BookDbOperation.AddEntitlementsResult(this, updateSuccessCount, updateFailedCount, insertSuccessCount, insertFailedCount);
    }

    /**
     * Marks a primary key so that updateBookHelper always notifies for it; adding a key twice
     * keeps one entry.
     */
    public void addForceUpdateForBook(int bookId)
    {
        if (forceUpdateBookIds == null)
        {
            forceUpdateBookIds = new HashSet();
        }
        
        forceUpdateBookIds.add(bookId);
    }
    


    /**
     * Drops all marks; the set is created again on the next addForceUpdateForBook.
     */
    public void clearForceUpdateOnBooks()
    {
        if (forceUpdateBookIds != null)
        {
            forceUpdateBookIds.clear();
            forceUpdateBookIds = null;
        }
    }
    
    /**
     * Writes the SessionManager position into the SQLite user version through setVersion; errors
     * are only logged.
     */
    public synchronized void clearVersion()
    {
        synchronized (lock)
        {
            try
            {
                if (database != null)
                {
                    database.setVersion(SessionManager.getInstance().getPosition());
                }
            }
            catch (Exception e)
            {
                LogAdapter.error("BookDbOperation", "" + e.getMessage());
            }
        }
    }

    /**
     * Closes the database and helper under the lock, then drops the singleton. Later getInstance
     * calls get a new object that needs initBookDB, and callers still holding the old instance
     * find a null helper and do nothing.
     */
    public synchronized void closeBookDB()
    {
        try
        {
            synchronized (lock)
            {
                try
                {
                    if (database != null)
                    {
                        database.close();
                        database = null;
                    }
                    if (dbHelper != null)
                    {
                        dbHelper.close();
                        dbHelper = null;
                    }
                }
                catch (Exception e)
                {
                    LogAdapter.errorWithException("BookDbOperation", "closeBookDB", e);
                }
            }
            instance = null;
        }
        catch (Exception e)
        {
            LogAdapter.errorWithException("BookDbOperation", "closeBookDB", e);
        }
    }

    /**
     * Deletes the row and always queues the external delete; notification is optional.
     */
    public boolean delete(Book book, boolean isFireNotification)
    {
        return deleteBookHelper(book, isFireNotification, true);
    }

    /**
     * Ends a transaction opened by startTransaction; checking inTransaction makes a call with no
     * open transaction do nothing.
     */
    public void endTransaction()
    {
        if (database.inTransaction())
        {
            database.endTransaction();
        }
    }

    /**
     * Rewrites stored paths: each book path becomes root-relative and is saved without
     * notification or external task, then each duplicate path becomes reader-relative. Progress
     * goes to the dialog on the UI thread as String.format(message, count), so message should hold
     * one integer specifier. Example: message "Fixed %d" on the third book shows "Fixed 3". The
     * count covers every row, including rows with no path, and restarts at zero for the duplicates
     * pass.
     */
    public void fixBookPaths(Activity activity, final ProgressDialog progressDialog, String message)
    {
        int datapoint = 0;

        ArrayList booklist = getAll();
        for (Book book : (ArrayList<Book>) booklist)
        {
            String bookPath = book.getStorage_path();
            if (!TextUtils.isEmpty(bookPath))
            {
                try
                {
                    bookPath = FileUtil.convertPathToRootRelative(bookPath);
                    book.setStorage_path(bookPath);
                    // updateBookHelper is called directly to pass false for external mirroring,
                    // which update() always requests.
                    updateBookHelper(book, false, false);
                }
                catch (Exception e)
                {
                    LogAdapter.error("BookDbOperation", "" + e.getMessage());
                }
            }

            datapoint++;
            // message2 is final so that the Runnable keeps this row's count.
            final String message2 = String.format(message, datapoint);
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    progressDialog.setMessage(message2);
                }
            });
        }
        
        datapoint = 0;
        
        ArrayList duplist = getAllDuplicateTableBooks();
        for (DuplicateBook dup : (ArrayList<DuplicateBook>) duplist)
        {
            String bookPath = dup.getPath();
            if (!TextUtils.isEmpty(bookPath))
            {
                try
                {
                    dup.setPath(FileUtil.convertPathToReaderRelative(bookPath));
                    // The row is still stored under its old path.
                    updateDuplicateBookHelper(dup, bookPath);
                }
                catch (Exception e)
                {
                    LogAdapter.error("BookDbOperation", "" + e.getMessage());
                }
            }

            datapoint++;
            final String message2 = String.format(message, datapoint);
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    progressDialog.setMessage(message2);
                }
            });
        }        
    }


    /**
     * Every row of books as Book objects; an empty list when the database is not ready.
     */
    public ArrayList<Book> getAll()
    {
        String sql = "SELECT * FROM books ";
        return getBookList(sql, null);
    }

    /**
     * Reads every duplicates row; the cursor is closed in finally even if conversion throws.
     */
    public ArrayList getAllDuplicateTableBooks()
    {
        Cursor cursor = null;
        try
        {
            cursor = getBookListCursor("SELECT * FROM duplicates;", null);
            return (DuplicateBook.getListFromCursor(cursor));
        }
        finally
        {
            closeCursor(cursor);
        }
    }

    /**
     * Rows whose favourite column is '1'.
     */
    public ArrayList getAllFavoritesBooks()
    {
        String sql = "SELECT * FROM books WHERE (favourite='1')";
        return getBookList(sql, null);
    }

    /**
     * Rows whose content_owner is content_owner_entitlement, the same rows that wipeSonyContents
     * deletes.
     */
    public ArrayList getAllSonyBooks()
    {
        String sql = "SELECT * FROM books WHERE content_owner='content_owner_entitlement'";
        return getBookList(sql, null);
    }

    /**
     * Purchased rows that also have a stored path.
     */
    public ArrayList getAllSonyPhysicalBooks()
    {
        String sql = "SELECT * FROM books WHERE (extstorage!='' AND purchasedcontent='1')";
        return getBookList(sql, null);
    } 

    /**
     * Runs sql with extstorage bound as its only argument and builds a Book from the first row;
     * further rows are ignored. sql must contain exactly one placeholder. It returns null when the
     * argument fails SQLValidationUtil.checkSQLInjection, when the database is not ready, when no
     * row matches, or when the query throws.
     */
    public Book getBook(String sql, String extstorage)
    {
        Book book = null;
        // The check applies only to the bound argument; sql itself is run as given.
        if (!SQLValidationUtil.checkSQLInjection(extstorage))
        {
            String[] args = { extstorage };
            Cursor cr = null;
            synchronized (lock)
            {
                try
                {
                    if (isDbReady())
                    {
                        cr = database.rawQuery(sql, args);

                        // getCount() > 0 guards moveToFirst, so an empty result gives null and not
                        // a Book built from no row.
                        if (cr != null && cr.getCount() > 0)
                        {
                            cr.moveToFirst();
                            book = new Book(cr);
                        }
                    }
                }
                catch (Exception exc)
                {
                    LogAdapter.errorWithException("BookDbOperation", "getBook: Exception: " + sql, exc);
                }
                finally
                {
                    closeCursor(cr);
                }
            }
        }

        return book;
    }

    /**
     * Converts an absolute path to its root-relative form and looks that up. When conversion
     * leaves the path unchanged, no lookup happens and null is returned.
     */
    public Book getBookByAbsolutePath(String absolutePath)
    {
        Book entry = null;
        if (!TextUtils.isEmpty(absolutePath))
        {
            String path = FileUtil.convertPathToRootRelative(absolutePath);
            if (!absolutePath.equals(path))
            {
                entry = getBookByPath(path);
            }
        }
        return entry;
    }

    /**
     * An empty id, or "-1" after trimming, returns null without a query.
     */
    public Book getBookByID(String sonyID)
    {
        if (!TextUtils.isEmpty(sonyID) && !sonyID.trim().equals("-1"))
        {
            String sql = "SELECT * FROM books WHERE " + "bookid" + "=?";
            return getBook(sql, sonyID);
        }

        return null;
    }

    /**
     * lower() on both sides makes the match case-insensitive, so "Reader/A.epub" finds a row
     * stored as "reader/a.epub".
     */
    public Book getBookByPath(String storagePath)
    {
        if (TextUtils.isEmpty(storagePath)) { return null; }

        String sql = "SELECT * FROM books WHERE lower(extstorage)=lower(?)";
        return getBook(sql, storagePath);
    }

    /**
     * Same rule for empty and "-1" as getBookByID, matched against the _id column.
     */
    public Book getBookByPrimaryKey(String PK)
    {
        if (!TextUtils.isEmpty(PK) && !PK.trim().equals("-1"))
        {
            String sql = "SELECT * FROM books WHERE " + BookColumns._ID + "=?";
            return getBook(sql, PK);
        }

        return null;
    }

    /**
     * Turns every row of the query into a Book and closes the cursor. A null cursor, from a
     * database that is not ready or a failed query, gives an empty list.
     */
    public ArrayList getBookList(String sql, String[] args)
    {
        ArrayList bookList = new ArrayList();
        Cursor cr = getBookListCursor(sql, args);
        if (cr != null)
        {
            try
            {
                // moveToFirst is false for an empty result, so the do-while body never runs on
                // zero rows.
                if (cr.moveToFirst())
                {
                    Book book;
                    do
                    {
                        book = new Book(cr);
                        bookList.add(book);
                    }
                    while (cr.moveToNext());
                }
            }
            finally
            {
                cr.close();
            }
        }
        return bookList;
    }

    /**
     * Returns an open cursor that the caller must close, or null when the database is not ready or
     * the query throws. The lock covers only the query call; rows are read after it is released.
     */
    public Cursor getBookListCursor(String sql, String[] args)
    {
        Cursor cr = null;
        String message = "getBookListCursor() query: " + sql;

        synchronized (lock)
        {
            if (isDbReady())
            {
                try
                {
                    cr = database.rawQuery(sql, args);
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: " + message + " \n" + exc.toString());
                }
            }
        }

        return cr;
    }

    /**
     * Duplicates rows whose path matches case-insensitively; an empty path returns null without a
     * query.
     */
    public ArrayList getDuplicateBooksByPath(String path)
    {
        ArrayList out = null;
        if (!TextUtils.isEmpty(path))
        {
            String[] args = { path };

            Cursor cr = null;
            try
            {
                String sql = "SELECT * FROM duplicates WHERE lower(path)=lower(?)";
                cr = getBookListCursor(sql, args);
                out = DuplicateBook.getListFromCursor(cr);
            }
            finally
            {
                closeCursor(cr);
            }
        }

        return out;
    }

    /**
     * Duplicates rows matching the id column exactly; an empty id returns null without a query.
     */
    public ArrayList getDuplicateBooksBySonyid(String sonyid)
    {
        ArrayList out = null;
        if (!TextUtils.isEmpty(sonyid))
        {
            String[] args = { sonyid };

            Cursor cr = null;
            try
            {
                String sql = "SELECT * FROM duplicates WHERE sonyid=?";
                cr = getBookListCursor(sql, args);
                out = DuplicateBook.getListFromCursor(cr);
            }
            finally
            {
                closeCursor(cr);
            }
        }

        return out;
    }

    /**
     * Books with a stored path that does not start with "Reader/"; the prefix test is
     * case-sensitive. Any exception, such as a row with a null path, ends the scan and returns the
     * books gathered so far.
     */
    public ArrayList getNonReaderFolderBooks()
    {
        ArrayList bookList = new ArrayList();
        try
        {
            logDebug("getNonReaderFolderBooks()");
            ArrayList dbBooks = getBooksInExtStorage();
            String path = "";
            for (Book oneBook : (ArrayList<Book>) dbBooks)
            {
                path = oneBook.getStorage_path();

                if (!(path.startsWith("Reader/")))
                {
                    bookList.add(oneBook);
                }
            }
        }
        catch (Exception exc)
        {
            LogAdapter.error("BookDbOperation", "" + exc.getMessage());
        }

        return bookList;
    }

    /**
     * Runs query and returns the first column of the first row as text, or "" when there is no row
     * or the database is not ready. Unlike most reads here, exceptions are logged and rethrown.
     * Example: "SELECT count(*) FROM books" returns the count as a string such as "42".
     */
    public String getSingleField(String query)
    {
        Cursor cr = null;
        String message = "getSingleField(): " + query;
        String value = "";

        synchronized (lock)
        {
            logDebug(message);
            if (isDbReady())
            {
                try
                {
                    cr = database.rawQuery(query, null);
                    if (cr != null)
                    {
                        // A result with no columns leaves value at "".
                        String[] columnNames = cr.getColumnNames();
                        if (columnNames.length != 0)
                        {
                            String columnName = columnNames[0];
                            if (cr.moveToFirst())
                            {
                                // Blob values are not returned as text.
                                value = cr.getType(cr.getColumnIndex(columnName)) == Cursor.FIELD_TYPE_BLOB ? "blob, don't edit!"
                                        : cr.getString(cr.getColumnIndex(columnName));
                            }
                        }
                    }
                }
                catch (SQLiteDiskIOException exc)
                {
                    logException(exc, "SQLException: " + message + " \n" + exc.toString());
                    throw exc;
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: " + message + " \n" + exc.toString());
                    throw exc;
                }
                finally
                {
                    closeCursor(cr);
                }
            }
        }

        return value;
    }

    /**
     * Counts purchased rows with an empty genre. -1 means the query failed or gave no row, so a
     * real count of 0 stays distinct from failure.
     */
    public int getStaleGenreRecordCount()
    {
        Cursor cr = null;
        try
        {
            String sql = " SELECT count(_id) AS " + "GENRE_REFRESH_COUNT" + " FROM books WHERE genre = '' AND purchasedcontent = '1' ";
            cr = database.rawQuery(sql, null);
            if (cr != null && cr.moveToFirst())
            {
                return cr.getInt(cr.getColumnIndex("GENRE_REFRESH_COUNT"));
            }
        }
        catch (Exception exc)
        {
            LogAdapter.errorWithException("BookDbOperation", "getStaleGenreRecordCount()", exc);
        }
        finally
        {
            if (cr != null)
            {
                cr.close();
            }
        }

        return -1;
    }

    /**
     * Counts purchased rows with an empty publisher; -1 on failure, as in
     * getStaleGenreRecordCount.
     */
    public int getStalePublisherRecordCount()
    {
        Cursor cr = null;
        try
        {
            String sql = " SELECT count(_id) AS " + "STALE_PUBLISHER_COUNT" + " FROM books WHERE publisher = '' AND purchasedcontent = '1' ";
            cr = database.rawQuery(sql, null);
            if (cr != null && cr.moveToFirst())
            {
                return cr.getInt(cr.getColumnIndex("STALE_PUBLISHER_COUNT"));
            }
        }
        catch (Exception exc)
        {
            LogAdapter.errorWithException("BookDbOperation", "getStalePublisherRecordCount()", exc);
        }
        finally
        {
            if (cr != null)
            {
                cr.close();
            }
        }

        return -1;
    }

    /**
     * Rebuilds the scratch table summaryview with one row per book found for each markup entry in
     * summaryArray, matched on extstorage. The returned cursor covers the whole table, and the
     * caller must close it. An error in one entry is logged and that entry skipped.
     * highligtBookmark_Note is only logged.
     */
    public Cursor getSummaryViewBooksForRecentMarkup(ArrayList summaryArray, int highligtBookmark_Note)
    {
        Cursor mc = null;
        String message = "getSummaryViewBooksForRecentMarkup(): " + highligtBookmark_Note;

        synchronized (lock)
        {
            logDebug(message);

            if (!isDbReady()) { return mc; }

            // Dropping and recreating the table replaces whatever the previous call of either
            // summary method left in it.
            database.execSQL("DROP TABLE IF EXISTS summaryview");
            database.execSQL("CREATE TABLE summaryview(title TEXT,description TEXT,thumb_l_data BLOB,thumb_l_type TEXT, thumb_s_data BOLB,thumb_s_type TEXT, intent TEXT);");

            for (int Cards = 0; Cards < summaryArray.size(); Cards++)
            {
                int markUpId = ((SummaryMarketUp) summaryArray.get(Cards)).getId();
                String markUpTitle = ((SummaryMarketUp) summaryArray.get(Cards)).getMarkUpTitle();
                String storagePath = ((SummaryMarketUp) summaryArray.get(Cards)).getStorage_path();

                StringBuilder query = new StringBuilder();
                query.append("SELECT \"title\" as \"title\", \"author\" as \"description\", \"frontcover\" as ");
                query.append("\"thumb_l_data\", ");
                query.append("\"frontcover\" as \"thumb_s_data\", \"extstorage\", \"bookid\", \"entitlementbookid\", \"epubversion\"");
                query.append(" FROM books");
                query.append(" WHERE extstorage = ?");
                String strMC = query.toString();

                Cursor cursor = null;

                try
                {
                    if (LogAdapter.loggingEnabled)
                    {
                        LogAdapter.verbose("BookDbOperation" + "getBook", "Cursor getBookList-Anno query : " + strMC);
                    }
                    LogAdapter.debug("BookDbOperation", "" + database.isOpen());

                    // storagePath is bound as an argument, so quotes in a path need no escaping.
                    cursor = database.rawQuery(strMC, new String[] { storagePath });

                    ContentValues values = null;
                    // One Intent serves every row of this entry; each row sets action, data, type
                    // and extras again before toUri copies its state.
                    Intent intent = new Intent();

                    while (cursor.moveToNext())
                    {
                        if (LogAdapter.loggingEnabled)
                        {
                            LogAdapter.verbose("BookDbOperation" + "getBook", "Cursor getBookList-Anno cursor count : " + cursor.getCount() + " for " + highligtBookmark_Note);
                        }
                        intent.setAction(Intent.ACTION_VIEW);
                        // The storage path goes both into an extra and into the intent data.
                        intent.putExtra("intent", cursor.getString(cursor.getColumnIndex("extstorage")));
                        intent.setData(Uri.parse(cursor.getString(cursor.getColumnIndex("extstorage"))));
                        intent.putExtra("annotationID", markUpId);

                        LogAdapter.debug("BookDbOperation", "highlight/bookmark    markUpId = " + markUpId);
                        LogAdapter.debug("BookDbOperation", "highlight/bookmark    storagePath = " + storagePath);

                        String fileVersion = cursor.getString(cursor.getColumnIndex("epubversion"));
                        intent.setType(BookUtils.getMimetypeFromPath(cursor.getString(cursor.getColumnIndex("extstorage"))));
                        intent.putExtra("fileVersion", fileVersion);

                        byte[] thumbnailData = ThumbnailDbOperation.getInstance().getThumbnail(cursor.getString(cursor.getColumnIndex("bookid")),
                                cursor.getString(cursor.getColumnIndex("entitlementbookid")), cursor.getString(cursor.getColumnIndex("extstorage")));

                        // "png" is the default type, kept also for a stored image that is neither
                        // PNG nor JPEG and for the fallback cover, which is encoded as PNG at
                        // quality 100.
                        String mimetype = "png";
                        if ((thumbnailData != null) && (thumbnailData.length != 0))
                        {
                            Bitmap.CompressFormat format = ImageUtils.getCompressFormat(thumbnailData);
                            if (format == Bitmap.CompressFormat.PNG)
                            {
                                mimetype = "png";
                            }
                            else if (format == Bitmap.CompressFormat.JPEG)
                            {
                                mimetype = "jpeg";
                            }
                        }
                        else
                        {
                            // Without a stored thumbnail the shared default cover image is
                            // encoded, so every row has image data.
                            Bitmap cover_bitmap = ThumbnailUtil.getCover_image();
                            ByteArrayOutputStream thumbnailByteStream = new ByteArrayOutputStream();
                            cover_bitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbnailByteStream);
                            thumbnailData = thumbnailByteStream.toByteArray();
                        }

                        LogAdapter.debug("BookDbOperation", " DESCRIPTION  " + cursor.getString(cursor.getColumnIndex("description")));

                        values = new ContentValues();
                        values.put("title", cursor.getString(cursor.getColumnIndex("title")));
                        // Example: author "A. Writer" and markup title "Note 2" give a description
                        // of "A. Writer", a newline, then "Note 2".
                        values.put("description", cursor.getString(cursor.getColumnIndex("description")) + "\n" + markUpTitle);
                        values.put("thumb_l_data", thumbnailData);
                        values.put("thumb_l_type", mimetype);
                        values.put("thumb_s_data", thumbnailData);
                        values.put("thumb_s_type", mimetype);
                        // The intent is stored as an intent-scheme URI string, which
                        // Intent.parseUri can turn back into an Intent.
                        values.put("intent", intent.toUri(Intent.URI_INTENT_SCHEME));

                        database.insertOrThrow("summaryview", null, values);

                    }
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: " + message + " \n" + exc.toString());
                }
                finally
                {
                    closeCursor(cursor);
                }
            }

            // Reads back the whole scratch table, including rows from entries that failed part
            // way.
            String strMCEnd = "select * from summaryview";

            mc = database.rawQuery(strMCEnd, null);
            if (mc != null)
            {
                LogAdapter.verbose("BookDbOperation", "getBookList(int requestItems) in end  before return.   mc.getCount()" + mc.getCount());
            }
            else
            {
                LogAdapter.verbose("BookDbOperation", " before return mc ,mc is null");
            }

        }

        return mc;
    }


    /**
     * Fills summaryview from one query of at most 4 books. requestItems 1 takes the most recently
     * modified books with modified above '0' that are not new, download or downloadingprogress.
     * requestItems 2 takes the most recently created books not in a download state. The caller
     * closes the returned cursor.
     */
    public Cursor getSummaryViewRecentBooks(int requestItems )
    {
        Cursor mc = null;
        String message = "getSummaryViewRecentBooks(): " + requestItems;
        synchronized (lock)
        {
            logDebug(message);
            if (isDbReady())
            {

                database.execSQL("DROP TABLE IF EXISTS summaryview");
                database.execSQL("CREATE TABLE summaryview(title TEXT,description TEXT,thumb_l_data BLOB,thumb_l_type TEXT, thumb_s_data BOLB,thumb_s_type TEXT, intent TEXT);");

                String sql = null;

                if (requestItems == 1)
				{
                    sql = "SELECT \"title\" as \"title\", \"author\" as \"description\", \"frontcover\" as \"thumb_l_data\",";
                    sql += " \"frontcover\" as \"thumb_s_data\", \"extstorage\", \"bookid\", \"entitlementbookid\", \"epubversion\"";
                    sql += " FROM books";
                    // modified is compared with the text '0', so rows never opened are left out.
                    sql += " WHERE modified>'0'";
                    sql += " AND bookstate != 'new' ";
                    sql += " AND bookstate != 'download'";
                    sql += " AND bookstate != 'downloadingprogress'";
                    sql += " ORDER BY \"modified\" DESC ";
                    sql += " LIMIT 4";
                }
                else if (requestItems == 2)
                {
                    sql = "SELECT \"title\" as \"title\", \"author\" as \"description\", \"frontcover\" as \"thumb_l_data\",";
                    sql += " \"frontcover\" as \"thumb_s_data\", \"extstorage\", \"bookid\", \"entitlementbookid\", \"epubversion\"";
                    sql += " FROM books";
                    sql += " WHERE bookstate != 'download'";
                    sql += " AND bookstate != 'downloadingprogress'";
                    // Newest rows first; LIMIT keeps at most four.
                    sql += " ORDER BY \"created\" DESC";
                    sql += " LIMIT 4";
                }

                Cursor cursor = null;
                try
                {

                    LogAdapter.verbose("BookDbOperation", "query = " + sql);
                    if (LogAdapter.loggingEnabled)
                    {
                        LogAdapter.verbose("BookDbOperation" + "getBookList", "Cursor getBookList query : " + sql);
                    }
                    cursor = database.rawQuery(sql, null);

                    ContentValues values = null;
                    Intent intent = new Intent();

                    while (cursor.moveToNext())
                    {
                        if (LogAdapter.loggingEnabled)
                        {
                            LogAdapter.verbose("BookDbOperation" + "getBookList", "Cursor getBookList cursor count : " + cursor.getCount() + " for " + requestItems);
                        }
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.putExtra("intent", cursor.getString(cursor.getColumnIndex("extstorage")));
                        intent.setData(Uri.parse(cursor.getString(cursor.getColumnIndex("extstorage"))));

                        String filePath = cursor.getString(cursor.getColumnIndex("extstorage"));
                        String fileVersion = cursor.getString(cursor.getColumnIndex("epubversion"));
                        String mimeType = null;
                        if (filePath.toLowerCase().endsWith(".pdf"))
                        {
                            mimeType = "application/pdf";
                        }
                        else if (filePath.toLowerCase().endsWith(".epub"))
                        {
                            mimeType = "application/epub+zip";
                        }
                        else if (filePath.toLowerCase().endsWith(""))
                        {
                            mimeType = "application/xmdf";
                        }
                        else if (filePath.toLowerCase().endsWith(".book"))
                        {
                            mimeType = "application/x-dotbook";
                        }
                        else if (filePath.toLowerCase().endsWith(""))
                        {
                            mimeType = "application/vnd.sony.mnb";
                        }
                        else if (filePath.toLowerCase().endsWith(""))
                        {
                            mimeType = "application/cbz";
                        }

                        intent.setType(mimeType);
                        intent.putExtra("fileVersion", fileVersion);

                        byte[] thumbnailData = ThumbnailDbOperation.getInstance().getThumbnail(cursor.getString(cursor.getColumnIndex("bookid")),
                                cursor.getString(cursor.getColumnIndex("entitlementbookid")), cursor.getString(cursor.getColumnIndex("extstorage")));

                        String mimetype = "png";
                        byte[] thumbnailByteArray = null;
                        if ((thumbnailData != null) && (thumbnailData.length != 0))
                        {
                            thumbnailByteArray = thumbnailData;
                            Bitmap.CompressFormat format = ImageUtils.getCompressFormat(thumbnailData);
                            if (format == Bitmap.CompressFormat.PNG)
                            {
                                mimetype = "png";
                            }
                            else if (format == Bitmap.CompressFormat.JPEG)
                            {
                                mimetype = "jpeg";
                            }
                        }
                        else
                        {
                            Bitmap cover_bitmap = ThumbnailUtil.getCover_image();
                            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            cover_bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                            thumbnailByteArray = byteStream.toByteArray();
                        }


                        values = new ContentValues();
                        values.put("title", cursor.getString(cursor.getColumnIndex("title")));
                        values.put("description", cursor.getString(cursor.getColumnIndex("description")));
                        values.put("thumb_l_data", thumbnailByteArray);
                        values.put("thumb_l_type", mimetype);
                        values.put("thumb_s_data", thumbnailByteArray);
                        values.put("thumb_s_type", mimetype);
                        values.put("intent", intent.toUri(Intent.URI_INTENT_SCHEME));

                        database.insertOrThrow("summaryview", null, values);
                    }
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: " + message + " \n" + exc.toString());
                }
                finally
                {
                    closeCursor(cursor);
                }

                String strMC = "select * from summaryview";
                mc = database.rawQuery(strMC, null);
                if (mc != null)
                {
                    LogAdapter.verbose("BookDbOperation", "getBookList(int requestItems) in end  before return.   mc.getCount()" + mc.getCount());
                }
                else
                {
                    LogAdapter.verbose("BookDbOperation", " before return mc ,mc is null");
                }

            }
        }
        return mc;
    }

    /**
     * Opens the helper and a writable database, then checks the books table against
     * BookColumns.columnNames. It must run before other calls, and an open failure reaches the
     * caller.
     */
    public synchronized void initBookDB(Context context) 
    {
    	dbHelper = new BookDatabaseHelper(context);    	
    	database = dbHelper.getWritableDatabase();
    	BaseDbOperation.checkColumns(database, "BookDbOperation", "books", BookColumns.columnNames);
    }    

    /**
     * Inserts raw values with no sort keys, notification or external task; failures are only
     * logged.
     */
    public void insertBook(ContentValues values)
    {
        LogAdapter.verbose("BookDbOperation", "dbPID: insertBook() " + android.os.Process.myPid());
        synchronized (lock)
        {
            logDebug("insertBook() ");
            if (isDbReady())
            {
                try
                {
                    database.insertOrThrow("books", null, values);
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: insertBook()  " + "\n" + exc.toString());
                }
            }
        }
    }

    /**
     * Copies each non-empty frontcover blob from books into the thumbnail table through
     * ThumbnailDbOperation.addThumbnail. The query renames columns to the layout that
     * Thumbnail.getThumbnailFromCursorWithOlderFormat reads, and each thumbnail gets primary key
     * -1. Progress is reported as in fixBookPaths. The first exception stops the remaining rows
     * and is logged.
     */
    public void moveThumbNails(Activity activity, final ProgressDialog progressDialog, String message)
    {
        int datapoint = 0;
        String query = "";
        Cursor cursor = null;
        synchronized (lock)
        {
            try
            {
                logDebug("moveThumbNails()");
                if (isDbReady())
                {
                    query = "SELECT '-1' as _id, bookid as sony_id, entitlementbookid as entitlement_id, extstorage as path, frontcover as frontcover from books where frontcover!=''";
                    cursor = database.rawQuery(query, null);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        do
                        {
                            Thumbnail thumb = Thumbnail.getThumbnailFromCursorWithOlderFormat(cursor);
                            thumb.setPrimaryKey(-1);

                            // Rows whose blob is empty are counted for progress but not copied.
                            if (thumb.getFrontcover().length > 0)
                            {
                                ThumbnailDbOperation.getInstance().addThumbnail(thumb, false);
                            }

                            datapoint++;
                            final String message2 = String.format(message, datapoint);
                            activity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    progressDialog.setMessage(message2);
                                }
                            });
                        }
                        while (cursor.moveToNext());
                    }
                }
            }
            catch (Exception exc)
            {
                LogAdapter.error("BookDbOperation", "Below error is OK.");

                logException(exc, "SQLException: moveThumbNails() " + "\n" + exc.toString());
            }
            finally
            {
                closeCursor(cursor);
            }
        }
    }

    /**
     * Reconciles stored rows with the files on storage, and returns at once when SDScanManager
     * reports the scan cancelled. The first pass handles duplicates and the second handles books
     * with a stored path.
     */
    public void performSanityCheck()
    {
        LogAdapter.debug("BookDbOperation", "performSanityCheck(): scan getting dps");
        // Read once for the whole scan.
        boolean disableCanOpen = ReaderApp.getInstance().getRegionManager().isCanOpenCheckDisabled(SessionManager.getAppContext());
        ArrayList dps = getAllDuplicateTableBooks();
        for (Object dpObj : dps)
        {
            DuplicateBook dp = (DuplicateBook) dpObj;

            if (SDScanManager.getInstance().isScanCancelled())
            {
                LogAdapter.debug("BookDbOperation", "scan cancelled, quitting");
                return;
            }

            File file = new File(dp.getMountPath());
            // A duplicate whose mount path is gone is always removed through
            // MTPScanUtil.removeFileP. Its row is deleted only when the can-open check is enabled
            // and getCanOpen also fails, so with the check disabled the row stays.
            if (!file.exists())
            {
                MTPScanUtil.removeFileP(SessionManager.getAppContext(), dp.getMountPath());

                if (!disableCanOpen && !BookUtils.getCanOpen(dp.getPath()))
                {
                    LogAdapter.verbose("BookDbOperation", "Duplicate Book doesn't exist anymore OR can Open failed, removing." + dp.getPath());
                    removeDuplicateBook(dp);
                }
            }
        }

        // Second pass: a file that exists but cannot be opened is deleted without notice or
        // external task. A missing file turns a purchased book back into an entitlement and
        // removes a sideloaded one. A duplicate with the same book id then takes its place.
        LogAdapter.debug("BookDbOperation", "scan getting nonentitlements");
        ArrayList nonEntitlements = BookDbOperation.getInstance().getBooksInExtStorage();
        for (int i = 0; i < nonEntitlements.size(); i++)
        {
            if (SDScanManager.getInstance().isScanCancelled())
            {
                LogAdapter.debug("BookDbOperation", "scan cancelled, quitting");
                return;
            }

            Book nonEntitlement = (Book) nonEntitlements.get(i);
            boolean bookExists = true;

            // Existence is tested on the mount path, while getCanOpen receives the stored path.
            File file = new File(nonEntitlement.getMountPath());
            if (!file.exists())
            {
                MTPScanUtil.removeFileP(SessionManager.getAppContext(), nonEntitlement.getMountPath());
                bookExists = false;
            }

            if (bookExists)
            {
                if (!disableCanOpen && !BookUtils.getCanOpen(nonEntitlement.getStorage_path()))
                {
                    LogAdapter.verbose("BookDbOperation", "Book exists but cannot open, deleting book: " + nonEntitlement.getStorage_path());
                    deleteBookHelper(nonEntitlement, false, false);
                }
            }
            else
            {
                if (nonEntitlement.isIs_purchased())
                {
                    LogAdapter.verbose("BookDbOperation", "Book doesn't exist anymore, converting to entitlement." + nonEntitlement.getStorage_path());
                    BookUtils.convertBookToEntitlement(nonEntitlement);
                    update(nonEntitlement, false);
                }
                else
                {
                    LogAdapter.verbose("BookDbOperation", "Book doesn't exist anymore, removing sideloaded." + nonEntitlement.getStorage_path());
                    delete(nonEntitlement, false);
                }

                // Example: a purchased book whose file vanished but which has a duplicate
                // elsewhere is first converted to an entitlement, then pointed at the first
                // duplicate's path and saved again, and that duplicate row is removed.
                ArrayList duplicateBooks = getDuplicateBooksBySonyid(nonEntitlement.getBookid());
                if (duplicateBooks != null && duplicateBooks.size() > 0)
                {
                    DuplicateBook duplicateBook = (DuplicateBook) duplicateBooks.get(0);
                    BookUtils.convertEntitlementToBook(nonEntitlement, duplicateBook.getPath());
                    update(nonEntitlement, false);
                    removeDuplicateBook(duplicateBook);
                }
            }
        }
    }

    /**
     * Updates any table directly with no readiness check; exceptions reach the caller, unlike
     * updateBook.
     */
    public int plainupdate(String table, ContentValues bookValues, String bookPK, String[] params)
    {
        int rowsAffected = 0;
        synchronized (lock)
        {
            rowsAffected = database.update(table, bookValues, bookPK, params);
        }
        return rowsAffected;
    }

    /**
     * Cursor over books for the given clauses, or null when the database is not ready or the query
     * fails; the caller closes it.
     */
    public Cursor queryBooks(String[] projections, String whereClause, String[] params, String groupBy, String having, String orderBy)
    {
        Cursor orderByCursor = null;
        synchronized (lock)
        {
            logDebug("queryBooks() ");
            if (isDbReady())
            {
                try
                {
                    orderByCursor = database.query("books", projections, whereClause, params, groupBy, having, orderBy);
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: queryBooks()  " + "\n" + exc.toString());
                }
            }
        }
        return orderByCursor;
    }

    /**
     * Deletes the duplicates row matching both id and path; success needs at least one deleted
     * row.
     */
    public boolean removeDuplicateBook(DuplicateBook dp)
    {
        boolean isSuccess = false;
        String message = "removeDuplicateBook(): dp: " + dp.getSonyid();

        synchronized (lock)
        {
            logDebug(message);

            if (isDbReady())
            {
                try
                {
                    String[] whereargs = { dp.getSonyid(), dp.getPath() };
                    // Both columns must match, so other copies with the same id but another path
                    // stay.
                    int rowsAffected = database.delete("duplicates", "sonyid=?" + "AND path=?", whereargs);

                    isSuccess = (rowsAffected > 0);
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: " + message + " \n" + exc.toString());
                }

                if (isSuccess)
                {
                    if (LogAdapter.loggingEnabled)
                    {
                        LogAdapter.verbose("BookDbOperation", "removeDuplicateBook: issuccess: " + isSuccess + " " + dp.getSonyid());
                    }
                }
            }
        }

        return isSuccess;
    }

    /**
     * Returns true only when the key was marked and has now been removed.
     */
    public boolean removeForceUpdateForBook(int bookId)
    {
        if (forceUpdateBookIds != null)
        {
            return forceUpdateBookIds.remove(bookId);
        }
        
        return false;
    }
    

    /**
     * Empties the duplicates table and keeps its schema.
     */
    public void resetDupesDBTable()
    {
        synchronized (lock)
        {
            logDebug("resetDupesDBTable() ");
            if (isDbReady())
            {
                try
                {
                    database.delete("duplicates", null, null);
                }
                catch (Exception e)
                {
                    LogAdapter.error("BookDbOperation", " resetDupesDBTable Exception " + e.toString());
                }
            }
        }
    }

    /**
     * Runs one statement; failures are logged and rethrown, so callers see disk errors.
     */
    public void runExecSql(String sql)
    {
        String message = "runExecSql: " + sql;

        synchronized (lock)
        {
            logDebug(message);
            if (isDbReady())
            {
                try
                {
                    database.execSQL(sql);
                }
                catch (SQLiteDiskIOException exc)
                {
                    logException(exc, "SQLException: " + message + " \n" + exc.toString());
                    throw exc;
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: " + message + " \n" + exc.toString());
                    throw exc;
                }
            }
        }
    }

    /**
     * Marks the helper's database as created and calls notifyCreationDone; dbHelper must exist, so
     * initBookDB comes first.
     */
    public void setSuccessfulInit()
    {
        dbHelper.dbCreated = true;
        dbHelper.notifyCreationDone();
    }


    /**
     * Part of a caller-driven transaction: startTransaction, writes, setTransactionSuccessfull,
     * endTransaction. These three methods take no lock.
     */
    public void setTransactionSuccessfull()
    {
        database.setTransactionSuccessful();
    }

    public void startTransaction()
    {
        database.beginTransaction();
    }

    /**
     * Updates with external mirroring always on; notification is optional.
     */
    public boolean update(Book book, boolean isFireNotification)
    {
        return updateBookHelper(book, isFireNotification, true);
    }

    /**
     * Updates books with the caller's clause and returns the number of rows changed, or 0 when the
     * database is not ready or the update fails and is logged.
     */
    public int updateBook(ContentValues bookValues, String bookPK, String[] params)
    {
        int rowsAffected = 0;
        LogAdapter.verbose("BookDbOperation", "dbPID: updateBook() " + android.os.Process.myPid());
        synchronized (lock)
        {
            logDebug("updateBook() ");
            if (isDbReady())
            {
                try
                {
                    rowsAffected = database.update("books", bookValues, bookPK, params);
                }
                catch (Exception exc)
                {
                    logException(exc, "SQLException: updateBook()  " + "\n" + exc.toString());
                }
            }
        }
        return rowsAffected;
    }

    /**
     * Resets stale download state: each downloadingprogress row whose primary key is missing from
     * bookKeys is set back to download and saved without notification. A null bookKeys resets all
     * such rows. Example: keys "5" with rows 5 and 7 in progress sets only row 7 to download.
     */
    public void updateBooksInProgrssState(ArrayList bookKeys)
    {
        if (LogAdapter.loggingEnabled)
        {
            LogAdapter.verbose("BookDbOperation", "updateBooksInProgrssState started bookKeys: " + bookKeys);
        }

        try
        {
            String sql = "SELECT * FROM books WHERE bookstate == 'downloadingprogress'";
            ArrayList arrayList = getBookList(sql, null);

            for (int i = 0; i < arrayList.size(); i++)
            {
                Book curBook = (Book) arrayList.get(i);
                // The primary key becomes its decimal string so it can be compared with bookKeys.
                String key = "" + curBook.getPrimaryKey();
                if (!(isKeyInList(bookKeys, key)))
                {
                    curBook.setBook_state("download");
                    update(curBook, false);
                }
            }
        }
        catch (Exception e)
        {
            LogAdapter.errorWithException("BookDbOperation", "updateBooksInProgrssState(ArrayList<String>", e);
        }

        if (LogAdapter.loggingEnabled)
        {
            LogAdapter.verbose("BookDbOperation", "updateBooksInProgrssState completed ");
        }
    }


    /**
     * Deletes every books row whose content_owner is content_owner_entitlement, without
     * notifications or external tasks; the count is only logged.
     */
    public void wipeSonyContents()
    {
        synchronized (lock)
        {
            if (isDbReady())
            {
                try
                {
                    int rowsAffected = 0;
                    String whereClause = "content_owner='content_owner_entitlement'";

                    // No arguments are passed because the clause has no placeholders.
                    rowsAffected = database.delete("books", whereClause, null);
                    logDebug("wipeSonyContents() Deleted: " + rowsAffected + " books from internal DB");
                }
                catch (Exception e)
                {
                    LogAdapter.error("BookDbOperation", " wipeSonyContents Exception " + e.toString());
                }
            }
        }
    }
}
