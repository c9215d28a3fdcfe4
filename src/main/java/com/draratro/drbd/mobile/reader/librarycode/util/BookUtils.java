/*
 * Keeps the reader's book database in step with book files on storage. The central path is
 * addBookFromFileNameHelper. It rejects paths already recorded as duplicates or books, and rejects
 * unopenable files unless the region check reports no region. It then builds a Book from extracted
 * metadata, matches it by book id against entitlement rows, and hands it to the shared thumbnail
 * service, whose callback reports the final AddBookResultEnum to an optional listener. Removal,
 * deauthorization and storage-removal helpers turn physical books back into download-state
 * entitlements, while the sync and copy helpers move rows and files between storages, and bit-flag
 * helpers translate view options to and from a book's userPrefs integer.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.Toast;

import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.models.DuplicateBook;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.externaldb.ExternalDbTask;
import com.draratro.drbd.mobile.reader.librarycode.externaldb.ExternalDbTaskQueue;
import com.draratro.drbd.mobile.reader.librarycode.util.BookThumbnailServiceProvider.ThumbnailNotification;
import com.draratro.drbd.mobile.reader.librarycode.util.BookThumbnailServiceProvider.ThumbnailState;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.epub.EpubProperties;
import com.draratro.drbd.reader.java.epub.EpubPropertiesFile;
import com.draratro.drbd.reading2.android.ReaderErrors;
import com.draratro.drbd.reading2.android.ReaderErrors.DocumentOpenErrors;
import com.draratro.drbd.reading2.android.ThumbMeta;
import com.draratro.drbd.reading2.android.ThumbMeta$Metadata;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

public class BookUtils
{
    /**
     * Read from ReaderApp once, when the class is first initialized, and shared by the add path
     * and by the refresh of existing side-loaded books.
     */
    private static BookThumbnailServiceProvider thumbnailService = ReaderApp
            .getInstance().getThumbnailProvider();

    /**
     * Builds an extra message line for books about to be deleted. For each primary key it loads
     * the book, fetches duplicate rows by that book's id and sums their sizes. For example, two
     * books with 2 and 1 duplicates give 3, formatted into duplicateCountMessage after a leading
     * newline. A total of 0, an empty set, or keys with no book row give the empty string, so the
     * result can be appended unconditionally.
     */
    public static String returnMessageForPurchsaseDuplicates(Set<Integer> aBooksBeingDeleted)
    {
        int totalCount = 0;
        String retString = "";
        for (Iterator<Integer> pIterator = aBooksBeingDeleted.iterator(); pIterator
                .hasNext();)
        {
            int pBook = pIterator.next();
            // Primary-key lookups take a string, so the int is concatenated with an empty string.
            Book book = BookDbOperation.getInstance().getBookByPrimaryKey(pBook + "");
            if (book != null)
            {
                ArrayList<DuplicateBook> list = BookDbOperation.getInstance()
                        .getDuplicateBooksBySonyid(book.getBookid());
                // A null or empty duplicate list adds nothing to the count.
                if (list != null && !list.isEmpty())
                {
                    totalCount += list.size();
                }
            }
        }
        if (totalCount > 0)
        {
            String duplicateCountString = SessionManager.getAppContext().getString(
                    StringIds.duplicateCountMessage);
            retString = "\n" + String.format(duplicateCountString, totalCount);
        }
        return retString;
    }

    /**
     * Deletes each row through BookDbOperation with false as the second argument, then fires the
     * database listener once for the whole batch. Because the catch sits outside the loop, an
     * exception stops at the failing book and later books in the list are not reached. The
     * listener fires either way.
     */
    public static void deleteExternalBooks(ArrayList<Book> aBooks)
    {
        LogAdapter.verbose("BookUtils", "deleteExternalBooks() " + aBooks.size());
        try
        {
            for (Book book : aBooks)
            {
                BookDbOperation.getInstance().delete(book, false);
            }
        }
        catch (Exception ex)
        {
            LogAdapter.error("BookUtils", "" + ex.getMessage());
        }
        BookDbOperation.fireDbListener();
    }

    /**
     * Carries user-visible state (web detail, modified date, book state) from a row read from the
     * external database onto the matching main-database row. Path and primary key of aBook are
     * left alone, so the caller can update that existing row in place.
     */
    public static void copyCustomization(Book aExternalBook, Book aBook)
    {
        aBook.setWeb_detail(aExternalBook.getWeb_detail());
        aBook.setModifieddate(aExternalBook.getModifieddate());
        aBook.setBook_state(aExternalBook.getBook_state());
    }

    /**
     * Copies each book's file into the reader directory under its bare file name, then repoints
     * the thumbnail, collection and book rows from the old reader-relative path to the new one.
     * Each book has its own try, so a failed copy is logged and skipped while the rest continue,
     * and only books reaching the final update are counted. The finally block posts a toast with
     * that count even if the reader directory lookup throws before the loop.
     */
    public static void copyExternalBooks(ArrayList<Book> aBooks)
    {
        LogAdapter.verbose("BookUtils", "copyExternalBooks() " + aBooks.size());
        int nBooksCopied = 0;
        try
        {
            String readerDirectory = StorageUtils.getReaderDir();
            File targDir = new File(readerDirectory);
            for (Book book : aBooks)
            {
                File srcFile = null;
                File destFile = null;
                String path = null;
                try
                {
                    // Stored paths are reader-relative; they are resolved to absolute form only to
                    // touch the file.
                    path = FileUtil.convertReaderRelativeToAbsolute(book.getStorage_path());
                    srcFile = new File(path);
                    // Strips the directory part: for example /a/b/x.epub becomes x.epub, so the
                    // copy lands directly in the reader directory. A path with no slash is used as
                    // is.
                    int pos = path.lastIndexOf("/");
                    if (pos >= 0)
                    {
                        path = path.substring(pos + 1);
                    }
                    destFile = new File(targDir, path);
                    FileUtil.copyFile(srcFile, destFile);
                    // The destination is canonicalized and converted back to reader-relative form
                    // so it matches the format of stored paths.
                    String canoicalDestPath = FileUtil.convertPathToReaderRelative(destFile
                            .getCanonicalPath());
                    // Thumbnail and collection rows are keyed by the old path, so they are
                    // repointed before setStorage_path, while book.getStorage_path() still returns
                    // the old value; reversing the order would pass the new path as both
                    // arguments.
                    ThumbnailDbOperation.getInstance().updateThumbnailByPath(
                            book.getStorage_path(),
                            canoicalDestPath);
                    CollectionDbOperation.getInstance().updateCollection_BookByPath(
                            book.getStorage_path(),
                            canoicalDestPath);
                    book.setStorage_path(canoicalDestPath);
                    BookDbOperation.getInstance().update(book, false);
                    nBooksCopied++;
                }
                catch (Exception ex)
                {
                    LogAdapter.error("BookUtils", "" + ex.getMessage());
                }
            }
        }
        catch (Exception ex)
        {
            LogAdapter.error("BookUtils", "" + ex.getMessage());
        }
        finally
        {
            // Copied into a final local because the anonymous Runnable can only capture
            // effectively final values.
            final int count = nBooksCopied;
            // The toast is posted through the session activity's runOnUiThread, so this method
            // does not itself need to run on the UI thread.
            SessionManager.getInstance().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(
                            SessionManager.getAppContext(),
                            String.format(SessionManager.getAppContext().getString(
                                    StringIds.copiedBooksMessage), count),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Merges every row of the external books database into the main book table. A row whose path
     * already exists there only has its customization copied onto that row. A new path is added
     * only when no row has the same book id; for rows where isNonSonyHelper() is false, it must
     * also be openable or the region check must report no region. A null result from getAll() ends
     * the sync with no changes.
     */
    public static void syncFromExtDB()
    {
        ExternalBookDbOperation.getInstance().performSanityCheck();
        ArrayList<Book> rows = ExternalBookDbOperation.getInstance().getAll();
        if (rows == null)
        {
            return;
        }

        for (Book book : rows)
        {
            // Reset the Primary Key set on the book object when it was read
            // from the ExternalBooks DB file.
            book.setPrimaryKey(-1);

            // The two branches differ only in the openability and region gate applied before
            // adding a new path.
            if (book.isNonSonyHelper())
            {
                Book sourceBook = BookDbOperation.getInstance().getBookByPath(
                        book.getStorage_path());
                if (sourceBook == null)
                {
                    Book existingBookByID = BookDbOperation.getInstance().getBookByID(
                            book.getBookid());
                    if (existingBookByID == null)
                    {
                        // The external row itself is inserted; its primary key was reset above, so
                        // the key read from the external file is not carried into the main table.
                        BookDbOperation.getInstance().addBook(book, false);
                    }
                    // A path miss with an id hit skips the row entirely; no customization is
                    // copied onto the row found by id.
                    continue;
                }
                copyCustomization(book, sourceBook);
                BookDbOperation.getInstance().update(sourceBook, false);
            }
            else
            {
                String bookPath = book.getStorage_path();
                Book sourceBook = BookDbOperation.getInstance().getBookByPath(bookPath);
                if (sourceBook == null)
                {
                    Book existingBookByID = BookDbOperation.getInstance().getBookByID(
                            book.getBookid());
                    // Reads RegionSettings2 directly, whereas addBookFromFileNameHelper asks
                    // ReaderApp's region manager for the same kind of answer.
                    boolean noRegionMatch = RegionSettings2.getInstance().isNoRegion(ReaderApp.getInstance()
                            .getApplicationContext());
                    boolean videBook = getCanOpen(bookPath);
                    // Example: an unopenable file is still added when isNoRegion is true, while an
                    // openable one is added whatever the region, provided its id is unused.
                    if (existingBookByID == null && (videBook || noRegionMatch == true))
                    {
                        BookDbOperation.getInstance().addBook(book, false);
                    }
                    continue;
                }
                copyCustomization(book, sourceBook);
                BookDbOperation.getInstance().update(sourceBook, false);

            }
        }
    }

    /**
     * Outcome passed to AddBookListener by addBookFromFileNameHelper. SUCCESS comes from the
     * entitlement conversion or a succeeded thumbnail callback; each other value marks one
     * specific early exit or failure.
     */
    public static enum AddBookResultEnum
    {
        SUCCESS,
        ERROR_INVALID_PATH,
        ERROR_BOOK_NOT_PLAYABLE,
        ERROR_FILE_SCAN_SKIPPED,
        ERROR_SONY_INTERNAL_ERROR,
        STATUS_BOOKPATH_EXITS_IN_DUPLICATE,
        STATUS_BOOKPATH_EXISTS_IN_BOOKS,
        STATUS_SONY_BOOK_DUPLICATE,
        STATUS_BOOK_PROCESSING_FAILED
    }

    /**
     * Receives the outcome of addBookFromFileNameHelper; on the normal path it is called from
     * inside the thumbnail service's callback rather than directly by the helper.
     */
    public static interface AddBookListener
    {
        public abstract void onComplete(AddBookResultEnum status);

    }

    /**
     * Add without a listener: the caller sees only the boolean, which is true once the book was
     * converted from an entitlement or handed to the thumbnail service, not when processing has
     * finished.
     */
    public static boolean addBookFromFileName(android.content.Context aContext,
            String aFileName,
            final String aFullPath,
            boolean computeThumbnail,
            String aBookPrimaryKey)
    {
        return addBookFromFileNameHelper(aContext, aFileName, aFullPath,
                computeThumbnail, aBookPrimaryKey, null);
    }

    /**
     * Runs the helper and parks the calling thread until the listener supplies a status, using
     * resultRef both as result holder and as monitor. The listener may fire synchronously on an
     * early exit, before this thread reaches wait, so the loop checks for a non-null value first.
     * Because set and notify happen under the same lock, a status delivered at any point is not
     * missed.
     */
    public static AddBookResultEnum addBookFromFileNameBlocking(android.content.Context aContext,
            String aFileName,
            final String aFullPath,
            boolean computeThumbnail,
            String aBookPrimaryKey)
    {
        final AtomicReference<AddBookResultEnum> resultRef =
                new AtomicReference<AddBookResultEnum>();

        addBookFromFileNameHelper(aContext, aFileName, aFullPath,
                computeThumbnail, aBookPrimaryKey, new AddBookListener()
                {
                    @Override
                    public void onComplete(AddBookResultEnum status)
                    {
                        synchronized (resultRef)
                        {
                            LogAdapter.verbose("BookUtils", "Notifying: " + status.toString());
                            resultRef.set(status);
                            resultRef.notify();
                        }
                    }
                });

        synchronized (resultRef)
        {
            // A loop rather than a single wait, so spurious wakeups and interrupts, which are only
            // logged, go back to waiting until a status is set.
            while (resultRef.get() == null)
            {
                try
                {
                    LogAdapter.verbose("BookUtils", "Waiting: ");
                    resultRef.wait();
                }
                catch (InterruptedException e)
                {
                    LogAdapter.verbose("BookUtils", "Interrupted Exception: " + e.getMessage());
                }
            }
        }
        return resultRef.get();
    }

    /**
     * Tries to register the file at aFullPath as a book and reports the outcome to listener when
     * one is given. Checks run in this order: non-empty path, known duplicate path, path already
     * in the book table, openability (waived when no region is set), metadata extraction, then
     * book-id matching. aBookPrimaryKey, when set, names an existing row whose book id is copied
     * onto the new book. Returns false on each early exit, and true once the book is converted
     * from an entitlement or passed to the thumbnail service.
     */
    public static boolean addBookFromFileNameHelper(android.content.Context aContext,
            String aFileName,
            final String aFullPath,
            boolean computeThumbnail,
            String aBookPrimaryKey,
            final AddBookListener listener)
    {
        LogAdapter.info("BookUtils", "addBookFromFileNameHelper: " + aFullPath + ", isSideLoad: "
                + computeThumbnail
                + ", " + aBookPrimaryKey);

        // The file is reported to MTPScanUtil before any validation, so this happens even for
        // paths rejected below.
        MTPScanUtil.addFileP(aContext, aFullPath);

        if (!TextUtils.isEmpty(aFullPath)) {
            // Every lookup below uses the reader-relative form, matching how paths are stored.
            String bookPath = FileUtil.convertPathToReaderRelative(aFullPath);

            ArrayList<DuplicateBook> duplicateBookList = BookDbOperation.getInstance()
                    .getDuplicateBooksByPath(
                            bookPath);

            for (DuplicateBook duplicateBook : duplicateBookList)
            {
                // The comparison ignores case, so a path differing only in letter case from a
                // recorded duplicate is also skipped.
                if (duplicateBook.getPath().equalsIgnoreCase(bookPath))
                {
                    LogAdapter.verbose("BookUtils", "addBookFromFileNameHelper: skipping duplicate: "
                            + bookPath);
                    if (listener != null)
                    {
                        listener.onComplete(AddBookResultEnum.STATUS_BOOKPATH_EXITS_IN_DUPLICATE);
                    }
                    return false;
                }
            }

            /*
             * Check if bookpath is inside master table. If it is, then skip it.
             */
            Book sourceBook = BookDbOperation.getInstance().getBookByPath(bookPath);

            if (sourceBook != null)
            {
                // An existing side-loaded row reached without a primary key gets its thumbnail
                // regenerated through the no-callback processBook overload. Either way the result
                // is STATUS_BOOKPATH_EXISTS_IN_BOOKS and false.
                if (aBookPrimaryKey == null && sourceBook.isNonSonyHelper())
                {
                    LogAdapter.verbose("BookUtils",
                            "addBookFromFileNameHelper: skipping existing book: " + bookPath
                                    + ", but not a purchased book, so refreshing thumbnail");
                    thumbnailService.processBook(sourceBook);
                }
                else
                {
                    LogAdapter.verbose("BookUtils",
                            "addBookFromFileNameHelper: skipping existing book: " + bookPath);
                }

                if (listener != null)
                {
                    listener.onComplete(AddBookResultEnum.STATUS_BOOKPATH_EXISTS_IN_BOOKS);
                }
                return false;
            }
            else
            {
                // A file is rejected here only when it cannot be opened and a region is set; a
                // DRM-expired or password-protected file passes, because getCanOpen accepts those
                // results.
                boolean videBook = getCanOpen(bookPath);
                boolean isNoRegion = ReaderApp.getInstance().getRegionManager().isNoRegion(aContext);
                if (isNoRegion == false && !videBook)
                {
                    LogAdapter.verbose("BookUtils",
                            "addBookFromFileNameHelper: skipping un-openable book: " + bookPath);
                    if (listener != null)
                    {
                        listener.onComplete(AddBookResultEnum.ERROR_BOOK_NOT_PLAYABLE);
                    }
                    return false;
                }
            }

            Book book = null;
            try
            {
                // The MIME type comes from the extension alone and defaults to EPUB for unknown
                // extensions, so metadata extraction is attempted with that type.
                String mimeType = getMimetypeFromPath(bookPath);
                ThumbMeta$Metadata metadata = getMeta(SessionManager.getAppContext(), bookPath,
                        mimeType);

                // A PDF without metadata still gets a bare Book built from its path; any other
                // type without metadata is reported as skipped, with a toast.
                if (metadata == null)
                {
                    if ("application/pdf".equals(mimeType))
                    {
                        book = new Book(bookPath);
                    }
                    else
                    {
                        LogAdapter.verbose("BookUtils", "addBookFromFileNameHelper: skipping non-existing non-PDF book with no metadata: "
                                + bookPath);

                        EntitlementManager.getInstance();
                        EntitlementManager.showFileSkippedToast(bookPath);

                        if (listener != null)
                        {
                            listener.onComplete(AddBookResultEnum.ERROR_FILE_SCAN_SKIPPED);
                        }
                        return false;
                    }
                }
                else
                {
                    // A non-null list under the "sony:internalerror" raw-metadata key rejects the
                    // book even though metadata exists; the unchecked cast assumes that key maps
                    // to an ArrayList of strings.
                    ArrayList<String> errors = (ArrayList<String>) metadata.getRawData().get("sony:internalerror");
                    if (errors != null)
                    {
                        LogAdapter.verbose("BookUtils",
                                "addBookFromFileNameHelper: skipping book with bad metadata: "
                                        + bookPath);
                        if (listener != null)
                        {
                            listener.onComplete(AddBookResultEnum.ERROR_SONY_INTERNAL_ERROR);
                        }
                        return false;
                    }
                    book = new Book(metadata, mimeType, bookPath);
                }

                // Only non-PDF books that carry a book id count as Sony books.
                boolean sonyBook = !"application/pdf".equals(mimeType)
                        && !TextUtils.isEmpty(book.getBookid());

                // A supplied primary key, as the download flow passes, overrides the extracted id
                // with that row's id and sets the sonyBook flag even for a PDF, so the book can
                // replace that entitlement below.
                if (aBookPrimaryKey != null)
                {
                    Book entitlement = BookDbOperation.getInstance().getBookByPrimaryKey(
                            aBookPrimaryKey);
                    if (entitlement != null && !TextUtils.isEmpty(entitlement.getBookid()))
                    {
                        book.setBookid(entitlement.getBookid());
                        sonyBook = true;
                    }
                }

                if (sonyBook)
                {
                    // The id goes into ExclusiveSet before the lookup and is removed on both early
                    // returns below. When processing continues to the thumbnail service, removal
                    // happens in its callback, using the processed book's id.
                    ExclusiveSet.getInstance().add("BookUtils", book.getBookid());
                    Book existingBookByID = BookDbOperation.getInstance().getBookByID(
                            book.getBookid());
                    if (existingBookByID != null)
                    {
                        // An existing id row that is not side-loaded and is an entitlement becomes
                        // this physical book in place. It gets the new path, the creation time and
                        // state "new" and is saved with true, while the freshly built Book is
                        // dropped. SUCCESS is reported without thumbnail processing.
                        if (existingBookByID.isNonSonyHelper() == false
                                && existingBookByID
                                        .isEntitlementHelper())
                        {
                            LogAdapter.verbose("BookUtils",
                                    "addBookFromFileNameHelper: found existing entitlement by id: "
                                            + book.getBookid()
                                            + ", "
                                            + bookPath);
                            convertEntitlementToBook(existingBookByID, bookPath);
                            BookDbOperation.getInstance().update(existingBookByID, true);
                            ExclusiveSet.getInstance().remove("BookUtils", book.getBookid());
                            if (listener != null)
                            {
                                listener.onComplete(AddBookResultEnum.SUCCESS);
                            }
                            return true;
                        }
                        else if (existingBookByID.getStorage_path().equals(bookPath) == false)
                        {
                            /* Found duplicate. */
                            LogAdapter.verbose("BookUtils",
                                    "addBookFromFileNameHelper: found duplicate at: "
                                            + existingBookByID
                                                    .getStorage_path());
                            // Same id at a different path: this file is recorded only as a
                            // duplicate of the existing book and the caller gets
                            // STATUS_SONY_BOOK_DUPLICATE. An id row at the same path falls through
                            // and is processed normally.
                            DuplicateBook duplicateBook = new DuplicateBook(book.getBookid(),
                                    bookPath);
                            BookDbOperation.getInstance().addDuplicateBook(duplicateBook);
                            ExclusiveSet.getInstance().remove("BookUtils", book.getBookid());
                            if (listener != null)
                            {
                                listener.onComplete(AddBookResultEnum.STATUS_SONY_BOOK_DUPLICATE);
                            }
                            return false;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Exceptions are only logged. If book was already built, execution continues to
                // property setup and thumbnail processing; if not, the null book yields
                // STATUS_BOOK_PROCESSING_FAILED.
                LogAdapter.errorWithException("BookUtils", "addBookFromFileNameHelper: Exception: ",
                        e);
            }

            LogAdapter.verbose("BookUtils", "addBookFromFileNameHelper: Set other book properties for:  "
                    + (book != null ? book.getTitle() : null));
            Timestamp now = new Timestamp(System.currentTimeMillis());
            String fileName = aFileName;

            if (book != null)
            {
                book.setCreateddate(now);
                // New books get the current creation time but Book.epoch as modified date, the
                // same value convertBookToEntitlement resets to.
                book.setModifieddate(Book.epoch);

                if ((book.getTitle() == null) || (book.getTitle().length() <= 0))
                {
                    /*
                     * Title extracted from file name. Remove stuff before the
                     * separator token
                     */
                    String separator = " - ";
                    // Example: file name "Author - Title.epub" becomes "Title.epub". Only the
                    // first " - " is cut, and a name without the separator is used whole,
                    // extension included. The book id is then cleared, which also drops an id
                    // copied from aBookPrimaryKey's row above.
                    int separatorIndex = fileName.indexOf(separator);

                    if (separatorIndex >= 0)
                    {
                        separatorIndex += separator.length();
                        try
                        {
                            fileName = fileName.substring(separatorIndex, fileName.length());
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    LogAdapter.verbose("BookUtils", "title " + fileName);
                    book.setTitle(fileName);
                    book.setBookid("");
                }
                // Every added book is stored as not purchased, in state "new", with owner
                // "content_owner_external" and default view prefs for the current device and
                // orientation.
                book.setStorage_path(bookPath);
                book.setIs_purchased(false);
                book.setBook_state("new");
                book.setUserPrefs(getDefaults(book.getBookType()));
                book.setContent_owner("content_owner_external");
                LogAdapter.verbose("BookUtils",
                        "addBookFromFileNameHelper: Starting Async Thumbnail service process");

                // The callback sets the listener's final status from thumbState.hasSucceeded(). A
                // null state skips both the ExclusiveSet removal and the listener call.
                thumbnailService.processBook(book, new ThumbnailNotification()
                {
                    @Override
                    public void processThumbnail(ThumbnailState thumbState)
                    {
                        LogAdapter.verbose("BookUtils", "processThumbnail callback from thumbnail service");
                        if (thumbState != null)
                        {
                            Book sBook = thumbState.getBook();
                            if (sBook != null)
                            {
                                // Runs for every processed book, including ones whose id was never
                                // added to the set above.
                                ExclusiveSet.getInstance().remove("BookUtils", sBook.getBookid());
                            }

                            AddBookResultEnum status = AddBookResultEnum.STATUS_BOOK_PROCESSING_FAILED;
                            if (thumbState.hasSucceeded() == true)
                            {
                                status = AddBookResultEnum.SUCCESS;
                            }
                            if (listener != null)
                            {
                                listener.onComplete(status);
                            }
                        }
                    }

                });
            }
            else
            {
                if (listener != null)
                {
                    listener.onComplete(AddBookResultEnum.STATUS_BOOK_PROCESSING_FAILED);
                }
                return false;
            }
            // true here means only that processing started; the outcome arrives later through the
            // listener.
            return true;
        }
        else
        {
            LogAdapter.warning("BookUtils",
                    "addBookFromFileNameHelper: skipping invalid path: " + aFullPath);
            if (listener != null)
            {
                listener.onComplete(AddBookResultEnum.ERROR_INVALID_PATH);
            }
        }
        return false;
    }

    /**
     * Resets a physical book to a download-state entitlement with no file. It clears reading
     * position, level, time, content URL, sync id, format and storage path, restores default view
     * prefs and sets the modified date to Book.epoch. The book id is kept, so a later add carrying
     * that id can find this row again. The emptied storage path is what removeBook tests for a
     * non-physical entitlement.
     */
    public static void convertBookToEntitlement(Book aBook)
    {
        Timestamp epoch = Book.epoch;

        aBook.setModifieddate(epoch);
        aBook.setCurrent_pos(null);
        aBook.setRead_level(0);
        aBook.setBook_state("download");
        aBook.setContent_url("");
        aBook.setNetwork_pos(null);
        aBook.setReading_time(0L);
        aBook.setUserPrefs(getDefaults(aBook.getBookType()));
        aBook.setSyncBookId("");
        aBook.setBookFormat("");
        aBook.setStorage_path("");
    }

    /**
     * Makes an entitlement physical again by setting path, creation time and state "new"; the
     * caller saves the row.
     */
    public static void convertEntitlementToBook(Book aBook, String aStoragePath)
    {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        aBook.setCreateddate(now);
        aBook.setStorage_path(aStoragePath);
        aBook.setBook_state("new");
    }

    /**
     * Removes each book named by primary key. Side-loaded rows (isNonSonyHelper) lose their
     * database row, file, scanner entry, collection memberships and thumbnail. Others go through
     * removeBook, which deletes files but keeps the row as an entitlement. Keys with no row are
     * skipped, a failure on one book is logged and the loop moves on, and the listener fires once
     * at the end only when pFireDbListener is true.
     */
    public static void doRemoveBookBatch(Set<Integer> aBooksBeingDeleted, boolean pFireDbListener)
    {
        for (Iterator<Integer> pIterator = aBooksBeingDeleted.iterator(); pIterator
                .hasNext();)
        {
            int pBookId = pIterator.next();
            Book book = BookDbOperation.getInstance()
                    .getBookByPrimaryKey("" + pBookId);
            if (book != null)
            {
                try
                {
                    LogAdapter.info("BookUtils", "removeBook " + book.getStorage_path()
                            + ", isPurchased: " + book.isIs_purchased() + ", isNonSonyHelper: "
                            + book.isNonSonyHelper() + ", contenOwner: " + book.getContent_owner());

                    if (book.isNonSonyHelper())
                    {
                        LogAdapter.info("BookUtils", "Removing side-loaded");
                        // A failed row delete is only logged; the file, collection entries and
                        // thumbnail are still removed.
                        boolean deleteRC = BookDbOperation.getInstance().delete(book, false);
                        if (!deleteRC)
                        {
                            LogAdapter.info("BookUtils",
                                    "Failed to delete side-loaded book: " + book.getBookid());
                        }
                        // The file and scanner entry use getMountPath, while collection removal
                        // uses the stored reader-relative path.
                        FileUtil.deleteFile(book.getMountPath());
                        MTPScanUtil.removeFileP(SessionManager.getAppContext(),
                                book.getMountPath());
                        CollectionDbOperation.getInstance().removeBookFromAllCollections(
                                book.getStorage_path(), false);
                        ThumbnailDbOperation.getInstance().removeThumbnail(book);
                    }
                    else
                    {
                        removeBook(book, true);
                    }
                }
                catch (Exception ex)
                {
                    try
                    {
                        // Logging has its own try, so a failure while building the message cannot
                        // escape the batch loop.
                        if (LogAdapter.loggingEnabled && (book != null))
                        {
                            LogAdapter.error("BookUtils", "removeBook exception "
                                    + book.getStorage_path() + ": " + ex.getMessage());
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (pFireDbListener)
        {
            BookDbOperation.fireDbListener();
        }
    }

    /**
     * Deletes a physical book's file and each duplicate file recorded under its book id, and
     * removes all of them from collections and the scanner. It then optionally converts the row to
     * an entitlement, deletes the duplicate rows and queues an external-database task.
     * originalPath is captured first because convertBookToEntitlement blanks the storage path, and
     * both the collection removal and the task need the old value. A row with an empty path is
     * left alone.
     */
    private static void removeBook(final Book book, boolean convertToEntitlement)
    {
        String originalPath = book.getStorage_path();
        if (TextUtils.isEmpty(book.getStorage_path()))
        {
            /* Non-physical entitlement. Do nothing. */
            LogAdapter.debug("BookUtils", "Removing entitlement, doing nothing.");
        }
        else
        {
            FileUtil.deleteFile(book.getMountPath());
            MTPScanUtil.removeFileP(SessionManager.getAppContext(), book.getMountPath());

            CollectionDbOperation.getInstance().removeBookFromAllCollections(originalPath,
                    false);

            // Duplicates are fetched by book id before the row is converted, while the id and path
            // are still intact.
            ArrayList<DuplicateBook> duplicateBooks = BookDbOperation.getInstance().getDuplicateBooksBySonyid(
                    book
                            .getBookid());
            if (duplicateBooks != null)
            {
                for (DuplicateBook duplicatePath : duplicateBooks)
                {
                    FileUtil.deleteFile(duplicatePath.getMountPath());
                    MTPScanUtil.removeFileP(SessionManager.getAppContext(),
                            duplicatePath.getPath());
                    CollectionDbOperation.getInstance().removeBookFromAllCollections(
                            duplicatePath.getPath(), false);
                }
            }
            // doDeauth passes false, so there the book row keeps its path and state.
            if (convertToEntitlement)
            {
                convertBookToEntitlement(book);
                BookDbOperation.getInstance().update(book, false);
            }
            // Duplicate rows are removed only after their files and collection entries are gone.
            if (duplicateBooks != null)
            {
                for (DuplicateBook duplicatePath : duplicateBooks)
                {
                    BookDbOperation.getInstance().removeDuplicateBook(duplicatePath);
                }
            }
            ExternalDbTask task = new ExternalDbTask(1);
            // The task is given originalPath because book's own storage path may already be empty
            // at this point.
            task.setDbLocation(originalPath);
            task.resetStatus();
            task.setData(book);
            ExternalDbTaskQueue.getInstance().enqueue(task);
        }
    }

    /**
     * Resolves the reader-relative path and probes it through ThumbMeta.checkPlayableContent.
     * Three results count as openable: None, DrmExpired and PasswordRequired; any other result
     * means not openable.
     */
    public static boolean getCanOpen(String bookPath)
    {
        String absPath = FileUtil.convertReaderRelativeToAbsolute(bookPath);
        DocumentOpenErrors error = ThumbMeta.checkPlayableContent(absPath, null);
        return error == DocumentOpenErrors.None || error == DocumentOpenErrors.DrmExpired
                || error == ReaderErrors.DocumentOpenErrors.PasswordRequired;
    }

    /**
     * Maps a path's extension, ignoring case, to a MIME type. Example: "Book.PDF" gives
     * application/pdf and ".mnh" gives application/vnd.sony.mnb. A name with an unlisted extension
     * or none gives the default application/epub+zip, which the explicit .epub branch repeats.
     */
    public static String getMimetypeFromPath(String bookPath)
    {
        String dataTypeStr = "application/epub+zip";
        if (bookPath.toLowerCase().endsWith(".pdf"))
        {
            dataTypeStr = "application/pdf";
        }
        else if (bookPath.toLowerCase().endsWith(".epub"))
        {
            dataTypeStr = "application/epub+zip";
        }
        else if (bookPath.toLowerCase().endsWith(".zbf"))
        {
            dataTypeStr = "application/xmdf";
        }
        else if (bookPath.toLowerCase().endsWith(".book"))
        {
            dataTypeStr = "application/x-dotbook";
        }
        else if (bookPath.toLowerCase().endsWith(".mnh"))
        {
            dataTypeStr = "application/vnd.sony.mnb";
        }
        else if (bookPath.toLowerCase().endsWith(".cbz"))
        {
            dataTypeStr = "application/cbz";
        }
        LogAdapter.verbose("BookUtils", "getMimetypeFromPath: " + dataTypeStr);
        return dataTypeStr;
    }

    public static ThumbMeta$Metadata getMeta(android.content.Context aContext,
            String aBookPath,
            String mimeType)
    {
        // aContext is not used; only the resolved absolute path and the MIME type reach ThumbMeta,
        // and callers treat a null result as no metadata.
        String absPath = FileUtil.convertReaderRelativeToAbsolute(aBookPath);
        return ThumbMeta.metadata(absPath, mimeType, null);
    }

    public static EpubProperties getEpubProperties(String bookPath)
    {
        // Reads EPUB properties from the absolute form of a reader-relative path.
        String absPath = FileUtil.convertReaderRelativeToAbsolute(bookPath);
        return EpubPropertiesFile.readProperties(absPath);
    }

    /**
     * Remaps View Options window selections to userprefs bit flags.
     */
    public static int setUserSettings(int flags, Book aBook)
    {
        // Each of the five bit pairs stays mutually exclusive in the result. When flags carries
        // one bit of a pair, that bit is set and its partner cleared; if flags carries both, the
        // first-tested bit wins; if neither, the book's current bits are kept. Example: userPrefs
        // 0x80 with flags 0x40 gives 0x40. Bits outside the pairs are carried over unchanged.
        int returnUserFlags = aBook.getUserPrefs();
        // landscape two-page
        if ((flags & 0x40) != 0)
        {
            returnUserFlags &= ~0x80;
            returnUserFlags |= 0x40;
        }
        else if ((flags & 0x80) != 0)
        {
            returnUserFlags &= ~0x40;
            returnUserFlags |= 0x80;
        }

        // portrait two-page
        if ((flags & 0x400) != 0)
        {
            returnUserFlags &= ~0x800;
            returnUserFlags |= 0x400;
        }
        else if ((flags & 0x800) != 0)
        {
            returnUserFlags &= ~0x400;
            returnUserFlags |= 0x800;
        }

        // right to left
        if ((flags & 0x10) != 0)
        {
            returnUserFlags &= ~0x20;
            returnUserFlags |= 0x10;
        }
        else if ((flags & 0x20) != 0)
        {
            returnUserFlags &= ~0x10;
            returnUserFlags |= 0x20;
        }

        // page shift
        if ((flags & 0x200) != 0)
        {
            returnUserFlags &= ~0x100;
            returnUserFlags |= 0x200;
        }
        else if ((flags & 0x100) != 0)
        {
            returnUserFlags &= ~0x200;
            returnUserFlags |= 0x100;
        }

        // zoom mode
        if ((flags & 0x2000) != 0)
        {
            returnUserFlags &= ~0x1000;
            returnUserFlags |= 0x2000;
        }
        else if ((flags & 0x1000) != 0)
        {
            returnUserFlags &= ~0x2000;
            returnUserFlags |= 0x1000;
        }
        return returnUserFlags;
    }

    /**
     * Remaps EpubReader userprefs bit flags to View Options window selections
     * like two page mode, etc.
     */
    public static TreeMap getUserSettings(int flags, String dataType)
    {
        // Builds string values keyed by option name, using the same bit pairs as setUserSettings
        // plus 4 and 8 for "device"; a key is absent when neither bit of its pair is set. The
        // first-tested bit maps to "true" for pageShift but to "false" for twoPage,
        // twoPagePortrait, rtol and zoomMode. Example: flags 0x140 yields pageShift "true",
        // twoPage "false" and maxHistory "20". dataType is not read.
        TreeMap userFlags = new TreeMap();

        if ((flags & 0x100) != 0)
        {
            userFlags.put("pageShift", "true");
        }
        else if ((flags & 0x200) != 0)
        {
            userFlags.put("pageShift", "false");
        }

        if ((flags & 0x40) != 0)
        {
            userFlags.put("twoPage", "false");
        }
        else if ((flags & 0x80) != 0)
        {
            userFlags.put("twoPage", "true");
        }

        if ((flags & 0x400) != 0)
        {
            userFlags.put("twoPagePortrait", "false");
        }
        else if ((flags & 0x800) != 0)
        {
            userFlags.put("twoPagePortrait", "true");
        }

        if ((flags & 0x10) != 0)
        {
            userFlags.put("rtol", "false");
        }
        else if ((flags & 0x20) != 0)
        {
            userFlags.put("rtol", "true");
        }

        if ((flags & 0x2000) != 0)
        {
            userFlags.put("zoomMode", "false");
        }
        else if ((flags & 0x1000) != 0)
        {
            userFlags.put("zoomMode", "true");
        }

        if ((flags & 4) != 0)
        {
            userFlags.put("device", "S1");
        }
        else if ((flags & 8) != 0)
        {
            userFlags.put("device", "S2");
        }

        userFlags.put("maxHistory", "20");
        // When isS2Device() is true, twoPage and twoPagePortrait are forced to "true" and zoomMode
        // to "false" after the flags are read, overriding whatever the flags said.
        if (SessionManager.isS2Device())
        {
            userFlags.put("twoPage", "true");
            userFlags.put("twoPagePortrait", "true");
            userFlags.put("zoomMode", "false");
        }

        return userFlags;
    }

    /**
     * Returns a fixed userPrefs constant chosen by device and orientation: one value when
     * isS2Device() is true, otherwise one for portrait and another for landscape, and 0 for any
     * other orientation value. bookType is not read.
     */
    public static int getDefaults(String bookType)
    {
        int userPrefs = 0;

        int orientation = Configuration.ORIENTATION_PORTRAIT;
        try
        {
            // If this chain throws NullPointerException, orientation stays at its portrait
            // default.
            orientation = SessionManager.getAppContext().getResources()
                    .getConfiguration().orientation;
        }
        catch (NullPointerException e)
        {
        }

        if (SessionManager.isS2Device())
        {
            userPrefs = 10648;
        }
        else
        {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                userPrefs = 5460;
            }
            else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                userPrefs = 5524;
            }
        }
        return userPrefs;
    }

    /**
     * When includeSonySideLoad is true, deletes the files of every book from getAllSonyBooks
     * through removeBook without converting rows. Then it resets the duplicates table, wipes
     * content in both databases, runs the sanity check and fires the listener. Any exception ends
     * the sequence at that step and is only logged, so later steps, including the listener, do not
     * run.
     */
    public static void doDeauth(boolean includeSonySideLoad)
    {
        LogAdapter.verbose("BookUtils", "DB Deauth: START");
        try
        {
            if (includeSonySideLoad)
            {
                LogAdapter.verbose("BookUtils", "deleteSonyBooksFromFileSystem() START");
                ArrayList<Book> sonyBooks = BookDbOperation.getInstance().getAllSonyBooks();
                if (sonyBooks.size() > 0)
                {
                    for (Book book : sonyBooks)
                    {
                        if (book != null)
                        {
                            // Passes false, so these rows are not converted to entitlements here.
                            BookUtils.removeBook(book, false);
                        }
                    }
                }
            }
            BookDbOperation.getInstance().resetDupesDBTable();
            BookDbOperation.getInstance().wipeSonyContents();
            ExternalBookDbOperation.getInstance().wipeSonyContents();
            BookDbOperation.getInstance().performSanityCheck();
            BookDbOperation.fireDbListener();
        }
        catch (Exception e)
        {
            LogAdapter.verbose("BookUtils", "DB Deauth: exception: " + e.getMessage());
        }

    }

    /**
     * Clears the duplicates table and converts each row from getAllSonyPhysicalBooks into a
     * download-state entitlement, saving with false; no files are deleted here.
     */
    public static void doSDRemove()
    {
        LogAdapter.verbose("BookUtils", "DB doSDRemove: START");
        BookDbOperation.getInstance().resetDupesDBTable();
        ArrayList<Book> rows = BookDbOperation.getInstance().getAllSonyPhysicalBooks();

        for (Book book : rows)
        {
            convertBookToEntitlement(book);
            BookDbOperation.getInstance().update(book, false);
        }
    }

    /**
     * Completes a download. The "error" value "NothingToSeeMoveAlong" marks success, and then the
     * file named by "path" is added with "primarykey", so the new book takes that entitlement's
     * id. A rejected add, or a failed download, resets the entitlement to state "download". The
     * non-blocking add is used, so a true result only means processing started. The
     * download-complete listener fires only on the success branch.
     */
    public static void addBookAfterDownload(ContentValues values)
    {
        final String error = values.getAsString("error");
        String primaryKey = values.getAsString("primarykey");
        if (error.equals("NothingToSeeMoveAlong"))
        {
            LogAdapter.verbose("BookUtils", "Download was a success");
            String downloadPath = values.getAsString("path");
            String fileName;
            // Example: "/a/b/x.epub" gives "x.epub"; a path without a slash is used whole as the
            // file name.
            int pos = downloadPath.lastIndexOf("/");
            if (pos < 0)
            {
                fileName = downloadPath;
            }
            else
            {
                fileName = downloadPath.substring(pos + 1);
            }
            boolean retval = addBookFromFileName(SessionManager.getAppContext(), fileName,
                    downloadPath, false, primaryKey);
            if (retval == false)
            {
                resetEntitlementToDownlad(primaryKey);
            }
            BookDbOperation.fireDownloadCompleteListener();
        }
        else
        {
            LogAdapter.verbose("BookUtils", "Download failed, error :" + error);
            resetEntitlementToDownlad(primaryKey);
        }
    }

    /**
     * Puts the row back into state "download" and saves with true; a key with no row is only
     * logged.
     */
    public static void resetEntitlementToDownlad(String bookpk)
    {
        Book book = BookDbOperation.getInstance().getBookByPrimaryKey(bookpk);

        if (book != null)
        {
            book.setBook_state("download");
            BookDbOperation.getInstance().update(book, true);
        }
        else
        {
            LogAdapter.verbose("BookUtils", "book returned from getBookByPrimaryKey for primaryKey="
                    + bookpk + " is NULL.");
        }

    }

    /**
     * Returns a display string for a book's format, or the empty string for an empty path. With
     * the store available, the format comes from the stored row, falling back to metadata
     * dc:format and then the MIME type; a found value is saved back so later calls skip
     * extraction. Known MIME types are then replaced by localized strings and others returned raw.
     * Without the store, only the extension is consulted.
     */
    public static String getBookFormatFromPath(final String bookPath)
    {
        LogAdapter.verbose("BookUtils", "getBookFormatFromPath: " + bookPath);
        if (TextUtils.isEmpty(bookPath))
        {
            return "";
        }

        Resources resources = ReaderApp.getInstance().getApplicationContext().getResources();
        String bookFormat = null;

        // Default for the extension branch when no listed extension matches, so an .epub file or
        // an unlisted extension gets the EPUB string; the store branch overwrites it with the
        // stored format.
        bookFormat = resources.getString(StringIds.epubFormatString);

        if (true == ReaderAppInfo.getReaderStoreInfo().isStoreAvailable())
        {
            Book book = BookDbOperation.getInstance().getBookByPath(bookPath);
            bookFormat = book.getBookFormat();
            LogAdapter.verbose("BookUtils", "getBookFormatFromPath: " + bookFormat);

            if (TextUtils.isEmpty(bookFormat))
            {
                String mimeType = getMimetypeFromPath(bookPath);
                ThumbMeta$Metadata metadata = getMeta(SessionManager.getAppContext(), bookPath,
                        mimeType);

                LogAdapter.verbose("BookUtils", "getBookFormatFromPath: " + "mimeType: "
                        + mimeType + ", metadata: " + metadata);

                if (metadata != null)
                {
                    bookFormat = metadata.getElementAtIndex("dc:format", 0);
                    LogAdapter.verbose("BookUtils", "getBookFormatFromPath: dc:format: " + bookFormat);

                    if (TextUtils.isEmpty(bookFormat))
                    {
                        if (!TextUtils.isEmpty(mimeType))
                        {
                            bookFormat = mimeType;
                        }
                    }

                    // The row is saved only when metadata was found; with no metadata the empty
                    // stored format is returned as is.
                    book.setBookFormat(bookFormat);
                    BookDbOperation.getInstance().update(book, true);
                }
            }

            if ("application/epub+zip".equals(bookFormat))
            {
                bookFormat = resources.getString(StringIds.epubFormatString);
            }
            else if ("application/x-dotbook".equals(bookFormat))
            {
                bookFormat = resources.getString(StringIds.dotBookFormatString);
            }
            else if ("application/xmdf".equals(bookFormat))
            {
                bookFormat = resources.getString(StringIds.xmdfFormatString);
            }
            else if ("application/pdf".equals(bookFormat))
            {
                bookFormat = resources.getString(StringIds.pdfFormatString);
            }
            else if ("application/cbz".equals(bookFormat))
            {
                bookFormat = resources.getString(StringIds.cbzFormatString);
            }
        }
        else
        {
            if (bookPath.toLowerCase().endsWith(".pdf"))
            {
                bookFormat = resources.getString(StringIds.pdfFormatString);
            }
            else if (bookPath.toLowerCase().endsWith(".zbf"))
            {
                bookFormat = resources.getString(StringIds.xmdfFormatString);
            }
            else if (bookPath.toLowerCase().endsWith(".book"))
            {
                bookFormat = resources.getString(StringIds.dotBookFormatString);
            }
            else if (bookPath.toLowerCase().endsWith(".mnh"))
            {
                bookFormat = resources.getString(StringIds.mnhFormatString);
            }
            else if (bookPath.toLowerCase().endsWith(".cbz"))
            {
                bookFormat = resources.getString(StringIds.cbzFormatString);
            }
        }

        LogAdapter.verbose("BookUtils", "getBookFormatFromPath: " + "return: " + bookFormat);
        return bookFormat;

    }

    /**
     * Unlike getCanOpen, passes bookPath straight to checkPlayableContent without converting from
     * reader-relative form, so the path is used exactly as given. The result is true only for
     * DrmUserNotActivated.
     */
    public static boolean getIsUserNotActivated(String bookPath)
    {
        boolean rc = false;
        rc = (ThumbMeta.checkPlayableContent(bookPath, null) == DocumentOpenErrors.DrmUserNotActivated);
        LogAdapter.info("BookUtils", "getIsUserNotActivated(): " + rc);
        return rc;
    }

}
