/*
 * Pulls the user's entitlement feed from the store one page at a time, turns each Atom entry into
 * a Book row in the local database, and then starts any downloads listed in preferences for the
 * newly inserted books. The constructor does all the work: it announces the process, opens an
 * ActivationService session, calls runSync, and in a finally block reports the finish. runSync
 * calls processEntitlements with a growing start index until a page returns no entries or fails,
 * then writes what is still pending and decides whether to store the feed's updated time as the
 * next sync time. processEntitlements parses one response and fills mBooksToUpdate and
 * mBooksToInsert, writing both through BookDbOperation.addEntitlements whenever their combined
 * size reaches mTransactionLimit. Book ids it handles are held in ExclusiveSet, mirrored in
 * mCurrentAddedIds, until a batch is written or an error path calls clearExclusiveSet.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.draratro.drbd.android.app.NotificationBuilder;
import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.Ssx.Xml;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.util.DateUtils;
import com.draratro.drbd.java.util.StreamUtils;
import com.draratro.drbd.java.util.StringUtils2;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.EntitlementEntry;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.ExclusiveSet;
import com.draratro.drbd.mobile.reader.librarycode.util.SyncUtils;
import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.ProxyResponse;
import com.draratro.drbd.reader.activation.StoreOpsFactory;
import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

/**
 * Holds the state of a single sync run: the pending lists, the flags and the ids held in
 * ExclusiveSet. In this class every instance method is private and is reached only from the
 * constructor chain, so each construction performs exactly one pass over the feed. The static
 * helpers share no instance state and can be called on their own.
 */
public final class EntitlementHandler
{
    /**
     * Optional: null is allowed, and every use is guarded. The constructor sends it the start
     * callback before the session exists, and the finish callback with the task's cancel flag from
     * its finally block.
     */
    private EntitlementListener mEntitlementsListener = null;

    /**
     * Taken from the task bundle key isDownloadReq. When it is true, a failed request is reported
     * even during an incremental sync, which would otherwise hide NoInternet and
     * SSLPeerUnverified, and the error handler is explicitly given a null book.
     */
    private boolean mIsDownloadReq = false;
    /**
     * Read from the bundle with a default of 0. It is used only to build the text of the syncing
     * notice through SyncUtils.getEntitlementSyncingMessage.
     */
    private int mDateRangeSelection = 0;
    /**
     * Starts true and is only ever cleared, never set back. It is cleared by a failed page, a
     * batch write with failures, a DownloadException, a failure while queueing an insert, or
     * cancellation. runSync writes the remaining batch, stores the new sync time and resets the
     * full-update flag only while this is still true, so any one of those events makes the next
     * run query from the old sync time again.
     */
    private boolean mUpdateEntitlementSyncTime = true;
    /**
     * The feed's updated value from the latest page that walked at least one entry. runSync saves
     * it as the next lm query value. It stays null when no page produced entries, and in that case
     * a clean run only resets the full-update flag.
     */
    private String mLastSyncUpdatedTime = null;

    /**
     * Request session created in the constructor and set to null after runSync returns.
     * processEntitlements sends every page through it without a null check. When a request comes
     * back null, the error count, last status, error type and store id are read from this session,
     * not from the response.
     */
    private ActivationService mProxyRequester;
    
    // setup initial value in case that there will be no entitlement entries in the response
    boolean mEntitlementEntriesFound = false;
    
    /**
     * Uptime in milliseconds when the paging loop starts. It is used only to log the run's total
     * duration at the end of runSync.
     */
    private long mDebugTime = 0;
    /**
     * Number of pending updates plus inserts that triggers a database write inside
     * processEntitlements. Example: with pages of 50 new books, the 25th and the 50th queued entry
     * each trigger a write of 25 rows. Unchanged existing books are never queued, so they do not
     * count toward the limit. Whatever is left after the last page is written by runSync.
     */
    private int mTransactionLimit = 25;
    /**
     * Created in runSync right before the first page, so processEntitlements depends on runSync
     * having run first. Holds existing books whose entitlement data changed, or every existing
     * book in full update mode. It is cleared after each batch write and on every error path.
     */
    private ArrayList<EntitlementEntry> mBooksToUpdate = null;
    /**
     * New books that have a non-empty book id. After each batch write this same list is handed to
     * downloadQueuedBooks before it is cleared; that hand-off is how freshly inserted books get
     * their queued downloads started.
     */
    private ArrayList<EntitlementEntry> mBooksToInsert = null;

    /**
     * List of book IDs that were added into the ExclusiveSet
     */
    private List<String> mCurrentAddedIds = new ArrayList<String>();

    /**
     * Runs the whole sync on the calling thread before returning. Any exception from the notices,
     * the session setup or runSync is logged and swallowed. The finally block still sends
     * onEntitlementsProcessFinish and notifyEntitlementsProcessDestroyed, so the finish callbacks
     * run even when setup or the sync fails.
     */
    public EntitlementHandler(final ExternalTask task, final EntitlementListener listener)
    {
        try
        {
            // Sent before the listener's start callback. The matching
            // notifyEntitlementsProcessDestroyed sits in the finally block, so it goes out even if
            // creating the session throws.
            EntitlementManager.notifyEntitlementsProcessCreated();
            mEntitlementsListener = listener;
            if (mEntitlementsListener != null)
            {
                mEntitlementsListener.onEntitlementsProcessStart(null);
            }
            // A new session for each run. It must exist before runSync, because
            // processEntitlements sends through mProxyRequester directly.
            mProxyRequester = StoreOpsFactory.create();
            runSync(task);
            // Reached only when runSync returns normally; if an exception escapes first, the
            // session is neither cleared nor released.
            mProxyRequester.clearSession();
            mProxyRequester = null;
        }
        catch (Exception e)
        {
            LogAdapter.errorWithException("HandleEntitlement", "start", e);
        }
        finally
        {
            if (mEntitlementsListener != null)
            {
                // The cancel state is read at finish time, so a cancel that arrives after the last
                // page was processed is still reported to the listener.
                final boolean cancelled = task.isCancelled();
                mEntitlementsListener.onEntitlementsProcessFinish(cancelled);
            }
            EntitlementManager.notifyEntitlementsProcessDestroyed();
        }
    }

    /**
     * Fetches and applies one page of the feed, starting at the 1-based current_index with at most
     * max_count entries. It returns the number of entries walked on this page, which includes
     * skipped 404 entries, duplicate ids and entries whose processing threw. It returns 0 for an
     * empty page or the special error count below, and -1 when the request failed or the page was
     * abandoned. runSync adds a positive result to its start index and stops on 0 or -1.
     */
    private int processEntitlements(final ExternalTask task, final String syncTime, final boolean fullUpdateMode,
            final int current_index, final int max_count, String template)
    {
        ProxyResponse response = null;

        if (!task.isCancelled())
        {
            // Taken only to log how long the HTTP request took.
            final long debugTime = SystemClock.uptimeMillis();
            // The template that runSync picked, detailed or summary, is placed inside the field
            // filter. Example: summary gives the filter {$tp=summary}, which is URL-encoded as the
            // flds value.
            final String entitlementFilters = "{$tp=" + template + "}";
            String query = "flds=" + Ssx.urlEncode(entitlementFilters);
            // lm is added only when a sync time is known. A first sync, or a run whose sync time
            // was overridden with an empty value, sends flds alone.
            if (!TextUtils.isEmpty(syncTime))
            {
                query += "&lm=" + Ssx.urlEncode(syncTime);
            }
            final String s = "performHttpRequest:" + " contentID: " + "ebook" + ", query:" + query
                    + ", current_index: " + current_index;
            LogAdapter.verbose("HandleEntitlement", s);
            // Paging comes only from current_index and max_count; the first call from runSync
            // passes index 1.
            response = mProxyRequester.sendRequest(3, "ebook", query, max_count, current_index, "GET", "");
            final long deltaDebugTime = SystemClock.uptimeMillis() - debugTime;
            LogAdapter.verbose("HandleEntitlement", "HTTP time: " + DateUtils.formatSeconds(deltaDebugTime)
                    + " seconds");
        }

        // A null response while the task is still running counts as a failed request. All details
        // about the failure come from the session, because there is no response to read them from.
        if (!task.isCancelled() && response == null)
        {
            if (mProxyRequester != null)
            {
                // This check comes before any error reporting, so this case never shows an error.
                // Returning 0 ends the paging loop normally and leaves the sync-time flag
                // untouched, so runSync can still save the progress it made.
                if (mProxyRequester.getErrorCount() == -40802)
                {
                    return 0; // this error is treated as "no entitlements"
                }

                ErrorActionHandler errorHandler = new ErrorActionHandler();
                if (mIsDownloadReq)
                {
                    errorHandler.setBook(null);
                }

                final ActivationStatus status = mProxyRequester.getLastStatus();
                final String s = "check if network error should be shown" + " - notice: " + status
                        + ", fullUpdateMode: " + fullUpdateMode + ", isDownloadReq: " + mIsDownloadReq;
                LogAdapter.verbose("HandleEntitlement", s);

                // Only an incremental sync that the user did not start as a download hides
                // NoInternet and SSLPeerUnverified. A full update or a download request passes
                // every status to reportAction. Both paths return -1, so runSync drops the pending
                // lists and keeps the old sync time.
                if (!fullUpdateMode && !mIsDownloadReq)
                {
                    if (status == ActivationStatus.NoInternet || status == ActivationStatus.SSLPeerUnverified)
                    {
                        // don't report loss of net connection or SSL errors for a background sync
                        return -1;
                    }
                }

                errorHandler.reportAction(mProxyRequester.getErrorCount(), status, mProxyRequester.getErrorType(),
                        mProxyRequester.getStoreId());
            }
            // Also reached, without any report, when mProxyRequester is null.
            return -1;
        }
        else
        {
            // Counts every entry the loop moves past, whatever happened to it. This is the value
            // the method returns, and runSync uses it to advance the start index of the next page.
            int entitlementsRetreivedCount = 0;
            // Counts only the entries skipped for error code 404; it is used in the final log line
            // and nowhere else.
            int entitlementErrorCount = 0;
            int lastProcessedEntry;

            // Authors of the current entry in first-seen order, with duplicates dropped. Both
            // author collections are cleared after each entry, so they never mix two books.
            final Set<String> bookAuthors = new LinkedHashSet<String>();
            // Kept parallel to bookAuthors: a sort key is added only when its author was new, so
            // index i in both collections refers to the same author.
            final List<String> bookAuthorSorters = new ArrayList<String>();
            Ssx xml = SsxFactory.createSsx();

            try
            {
                // collect entitlements response content in case that there were any issues with the response or the
                // parsing of the response
                if (LogAdapter.loggingEnabled)
                {
                    try
                    {
                        final String comment = "<!-- URL: {" + response.url + "} -->\n";
                        // The file name adds the thread id and the wall-clock time in
                        // milliseconds, so each page of each run is written to its own dump file
                        // on external storage.
                        final File debugOutput = new File(StorageUtils.getSdCardDir() + "/entitlements.xml" + "."
                                + Thread.currentThread().getId() + "." + new Date().getTime());

                        // The request URL goes in first as an XML comment line, followed by the
                        // raw body bytes. Any I/O failure is caught just below, logged, and never
                        // stops the parsing that follows.
                        final FileOutputStream os = new FileOutputStream(debugOutput);
                        os.write(comment.getBytes());
                        os.write(response.content);
                        os.close();
                    }
                    catch (Exception e)
                    {
                        LogAdapter.errorWithException("HandleEntitlement", "processEntitlements", e);
                    }
                }

                Xml rootSsxNode;

                /**
                 * The following try-catch block attempts to parse the response content to an SSX node. If this first
                 * parsing attempt fails, the content is cut after the closing feed tag and parsed again.
                 */
                try
                {
                    long debugXmlTime = SystemClock.uptimeMillis();
                    // retryCount is used as the number of content bytes to parse, both here and in
                    // the fallback path below.
                    rootSsxNode = xml.parse(response.content, 0, response.retryCount, "");
                    final long deltaXmlTime = SystemClock.uptimeMillis() - debugXmlTime;
                    LogAdapter.verbose("HandleEntitlement", "XML time: " + DateUtils.formatSeconds(deltaXmlTime)
                            + " seconds");
                }
                catch (Exception exceptionOnFirstParsing)
                {
                    LogAdapter.errorWithException("HandleEntitlement", "Caught Exception from parsing XML: ",
                            exceptionOnFirstParsing);

                    // The fallback decodes the same byte range with the platform default charset,
                    // searches that text for the close tag, and parses the result again.
                    String contentString = new String(response.content, 0, response.retryCount);
                    if (TextUtils.isEmpty(contentString))
                    {
                        return -1;
                    }

                    // keep only the content up to the closing feed tag
                    String feedString = "</feed>";
                    int index = contentString.indexOf(feedString);
                    if (index < 0)
                    {
                        return -1;
                    }
                    // Example: a 100-character body whose close tag starts at index 90 is cut to
                    // its first 97 characters, which drops everything after the tag. Without a
                    // close tag the page is abandoned with -1.
                    contentString = contentString.substring(0, index + feedString.length());

                    byte[] feedBytes = contentString.getBytes();
                    // A second parse failure is not caught here. It goes to the outer catch, which
                    // releases the held ids, clears both lists and ends paging with a count of 0.
                    rootSsxNode = xml.parse(feedBytes, 0, feedBytes.length, "");
                }

                // Read before the entries are walked. It becomes the next sync time only if this
                // page walked at least one entry and the run later ends cleanly.
                String update_time_string = rootSsxNode.get("updated");
                String auth_id;

                Xml entitlementEntryNode = rootSsxNode.getNode("entry");
                final String found = "entitlementEntriesFound=" + mEntitlementEntriesFound;
                LogAdapter.verbose("HandleEntitlement", found);
                // The start notice goes out once per run, when the first entry shows up. In full
                // update mode every later page sends it again, including a page with no entries.
                if ((entitlementEntryNode != null) && (!mEntitlementEntriesFound))
                {
                    // entitlement response contains one or more entries notifying listener about process start
                    mEntitlementEntriesFound = true;
                    final String s = "Setting entitlementEntriesFound=" + mEntitlementEntriesFound;
                    LogAdapter.verbose("HandleEntitlement", s);
                    EntitlementManager.notifyEntitlementsProcessStart(SyncUtils
                            .getEntitlementSyncingMessage(mDateRangeSelection));
                }
                else if (fullUpdateMode)
                {
                    EntitlementManager.notifyEntitlementsProcessStart(SyncUtils
                            .getEntitlementSyncingMessage(mDateRangeSelection));
                }

                Xml lastEntry = null;
                // The lastEntry guard stops the loop if nextSameName returns the same node.
                while ((entitlementEntryNode != null) && (!task.isCancelled())
                        && (lastEntry != entitlementEntryNode))
                {
                    try
                    {
                        auth_id = entitlementEntryNode.get("id"); // required value
                        // An entry without an id is skipped only when its cat:code is 404. With
                        // any other code, or none, processing continues with the empty auth_id.
                        if (TextUtils.isEmpty(auth_id))
                        {
                            try
                            {
                                // entries without an id but with error code 404 are skipped
                                final String errorCode = entitlementEntryNode.get("cat:code");
                                if (!TextUtils.isEmpty(errorCode) && errorCode.equals("404"))
                                {
                                    LogAdapter.verbose("HandleEntitlement", "processEntitlements:"
                                            + " entitlement has error code 404"
                                            + " (entitlement was not found). skipping entitlement.");
                                    entitlementErrorCount++;
                                    // A skipped 404 entry still counts toward the returned total,
                                    // so the next page's start index moves past it.
                                    entitlementsRetreivedCount++;
                                    // The advance happens here because continue skips the advance
                                    // at the end of the loop. lastEntry is updated so the loop
                                    // guard can detect a node that returns itself.
                                    final Xml nextEntry = entitlementEntryNode.nextSameName();
                                    lastEntry = entitlementEntryNode;
                                    entitlementEntryNode = nextEntry;
                                    continue;
                                }
                            }
                            catch (Exception e)
                            {
                                LogAdapter.errorWithException("HandleEntitlement", "processEntitlements", e);
                            }
                        }

                        // Both links come from the entry's link elements and are null when no
                        // matching rel exists. The content link is what downloadQueuedBooks later
                        // hands to BookDownloadRequest.
                        final String link_detail = getWebDetailUrl(entitlementEntryNode);
                        final String link_content = getContentDownloadUrl(entitlementEntryNode);
                        // The plain title element. When the book record is filled it takes
                        // precedence over the dc:title text.
                        final String title = entitlementEntryNode.get("title");
                        final Xml bookIdNode = entitlementEntryNode.getNode("dc:identifier");

                        String store_id = "";
                        String sony_book_id = "";
                        Xml lastBookIdNode = null;
                        Xml currentBookIdNode = bookIdNode;

                        // Walks every dc:identifier sibling. The last sonyBookId and the last
                        // storeId seen are kept, and identifiers of any other type are ignored.
                        while ((currentBookIdNode != null) && (lastBookIdNode != currentBookIdNode))
                        {
                            String type = currentBookIdNode.get("@cat:type");
                            if (type != null)
                            {
                                if (type.equals("sonyBookId"))
                                {
                                    sony_book_id = currentBookIdNode.get();
                                }
                                else if (type.equals("storeId"))
                                {
                                    store_id = currentBookIdNode.get();
                                }
                            }
                            lastBookIdNode = currentBookIdNode;
                            currentBookIdNode = currentBookIdNode.nextSameName();
                        }

                        String enhanced_type = "";
                        String genre_book_type = "";
                        String product_type = "";

                        // get extra info
                        final Xml formatNode = entitlementEntryNode.getNode("dc:format");
                        currentBookIdNode = formatNode;

                        // Format values are lower-cased before they are compared, so the feed's
                        // capitalisation of the enhanced type, subtype and product type does not
                        // matter.
                        while ((currentBookIdNode != null) && (lastBookIdNode != currentBookIdNode))
                        {
                            final String scheme = currentBookIdNode.get("@cat:scheme");
                            if (!TextUtils.isEmpty(scheme))
                            {
                                if (scheme.equals("productEnhancedType"))
                                {
                                    enhanced_type = currentBookIdNode.get();
                                    if (!TextUtils.isEmpty(enhanced_type))
                                    {
                                        enhanced_type = enhanced_type.toLowerCase();
                                    }
                                }
                                else if (scheme.equals("productSubType"))
                                {
                                    genre_book_type = currentBookIdNode.get();
                                    if (!TextUtils.isEmpty(genre_book_type))
                                    {
                                        genre_book_type = genre_book_type.toLowerCase();
                                    }
                                }
                                else if (scheme.equals("productType"))
                                {
                                    product_type = currentBookIdNode.get();
                                    if (!TextUtils.isEmpty(product_type))
                                    {
                                        product_type = product_type.toLowerCase();
                                    }
                                }
                            }
                            lastBookIdNode = currentBookIdNode;
                            currentBookIdNode = currentBookIdNode.nextSameName();
                        }
                        // The sub type decides the book type, unless it is missing and the
                        // product type is magazine or comic.
                        if (!TextUtils.isEmpty(genre_book_type) || TextUtils.isEmpty(product_type)
                                || (!product_type.equals("magazine") && !product_type.equals("comic")))
                        {
                            // Examples: subtype manga with product type comic gives manga. No
                            // subtype with type magazine keeps magazine. No subtype with type
                            // audiobook gives the empty string, which the mapping below turns into
                            // book.
                            product_type = genre_book_type;
                        }

                        // check if Enhanced product
                        if (!TextUtils.isEmpty(enhanced_type))
                        {
                            // Only enhanced and read-along are kept. Any other non-empty value is
                            // logged and cleared, so setEnhancedContent then stores an empty
                            // string.
                            if (!enhanced_type.equals("enhanced"))
                            {
                                if (!enhanced_type.equals("read-along"))
                                {
                                    LogAdapter
                                            .verbose("HandleEntitlement",
                                                    "processEntitlements: dc:format@productEnhancedType is not a valid value: "
                                                            + enhanced_type);
                                    enhanced_type = "";
                                }
                            }
                        }

                        // title
                        String sort_title = "";
                        String book_title = "";

                        final Xml dcTitleNode = entitlementEntryNode.getNode("dc:title");
                        if (dcTitleNode != null)
                        {
                            // Both title fields stay empty when the entry has no dc:title element.
                            sort_title = dcTitleNode.get("@cat:sortable");
                            book_title = dcTitleNode.get();
                        }

                        // authors
                        Xml dcCreatorNode = entitlementEntryNode.getNode("dc:creator");
                        while (dcCreatorNode != null)
                        {
                            // A creator with no text becomes the empty string, so one empty author
                            // can be recorded; a second empty one is then dropped as a duplicate.
                            String author = dcCreatorNode.get();
                            if (author == null)
                            {
                                author = "";
                            }

                            // Set.add returns false for an author already seen. Example: creators
                            // A, B, A give the authors A and B, and only the sort keys from the
                            // first A and from B are kept.
                            if (bookAuthors.add(author))
                            {
                                String author_sortable = dcCreatorNode.get("@cat:sortable");
                                if (author_sortable == null)
                                {
                                    author_sortable = "";
                                }

                                // Adding author sortable only if author was added to the array,
                                // to get all the author sortables corresponding to the
                                // unique authors.
                                bookAuthorSorters.add(author_sortable);
                            }

                            dcCreatorNode = dcCreatorNode.nextSameName();
                        }

                        // image links
                        String book_cover_link = null;
                        String book_cover_link_highres = null;
                        String book_cover_link_midres = null;

                        Xml catMediaNode = entitlementEntryNode.getNode("cat:media");
                        while (catMediaNode != null)
                        {
                            // Prefixed attributes are tried first and the unprefixed ones are the
                            // fallback, both for the media type and for each of the three cover
                            // URLs.
                            String mediaType = catMediaNode.get("@cat:type");
                            if (TextUtils.isEmpty(mediaType))
                            {
                                mediaType = catMediaNode.get("@type");
                            }

                            if (!TextUtils.isEmpty(mediaType))
                            {
                                if (mediaType.equals("coverArtFullRes"))
                                {
                                    book_cover_link = catMediaNode.get("@cat:url");
                                    if (TextUtils.isEmpty(book_cover_link))
                                    {
                                        book_cover_link = catMediaNode.get("@url");
                                    }
                                }
                                else if (mediaType.equals("coverArtHighRes"))
                                {
                                    book_cover_link_highres = catMediaNode.get("@cat:url");
                                    if (TextUtils.isEmpty(book_cover_link_highres))
                                    {
                                        book_cover_link_highres = catMediaNode.get("@url");
                                    }
                                }
                                else if (mediaType.equals("coverArtMidRes"))
                                {
                                    book_cover_link_midres = catMediaNode.get("@cat:url");
                                    if (TextUtils.isEmpty(book_cover_link_midres))
                                    {
                                        book_cover_link_midres = catMediaNode.get("@url");
                                    }
                                }
                            }
                            catMediaNode = catMediaNode.nextSameName();
                        }

                        // If the full res jpeg not present then take the highres
                        // first for image/cover link from the entitlement entry or take
                        // midres if highres is not valid file in the entry.
                        if ((TextUtils.isEmpty(book_cover_link)) || (!StringUtils2.isJpegFile(book_cover_link)))
                        {
                            // Example: when StringUtils2.isJpegFile rejects the full-resolution
                            // link, the high-resolution link is used if present, then the
                            // mid-resolution one, and otherwise the cover becomes the empty
                            // string. The high and mid links are not checked with isJpegFile.
                            if (!TextUtils.isEmpty(book_cover_link_highres))
                            {
                                book_cover_link = book_cover_link_highres;
                                LogAdapter.verbose("HandleEntitlement",
                                        "processEntitlements: book_cover_link: (coverArtHighRes) " + book_cover_link);
                            }
                            else if (!TextUtils.isEmpty(book_cover_link_midres))
                            {
                                book_cover_link = book_cover_link_midres;
                                LogAdapter.verbose("HandleEntitlement",
                                        "processEntitlements: book_cover_link: (coverArtMidRes) " + book_cover_link);
                            }
                            else
                            {
                                book_cover_link = "";
                            }
                        }
                        else
                        {
                            LogAdapter.verbose("HandleEntitlement",
                                    "processEntitlements: book_cover_link: (coverArtFullRes) " + book_cover_link);
                        }

                        // acquisition method
                        String accrual_method = entitlementEntryNode.get("dc:accrualMethod", null);
                        // A missing or empty dc:accrualMethod is stored as purchase.
                        if (TextUtils.isEmpty(accrual_method))
                        {
                            accrual_method = "purchase";
                        }

                        // file size
                        final String file_size = entitlementEntryNode.get("cat:fileSize");
                        // publisher
                        String publisher = entitlementEntryNode.get("dc:publisher");
                        // A missing publisher, like a missing genre below, is stored as the
                        // placeholder "..." rather than as an empty string.
                        if (TextUtils.isEmpty(publisher))
                        {
                            publisher = "...";
                        }

                        // genre
                        String book_genre = "";
                        String sortable_genre = "";

                        final ArrayList<String> genres = new ArrayList<String>();
                        Xml xml_node_subject = entitlementEntryNode.getNode("dc:subject");
                        currentBookIdNode = xml_node_subject;
                        // Every subject text is collected, but only the first one, trimmed,
                        // becomes the genre. The sort key is the last non-empty cat:sortable
                        // across all subjects, so it need not belong to that first subject.
                        while ((currentBookIdNode != null) && (lastBookIdNode != currentBookIdNode))
                        {
                            final String genre = currentBookIdNode.getText();
                            genres.add(genre);
                            final String genre_sorter = currentBookIdNode.get("@cat:sortable");

                            if (!TextUtils.isEmpty(genre_sorter))
                            {
                                sortable_genre = genre_sorter;
                            }
                            lastBookIdNode = currentBookIdNode;
                            currentBookIdNode = currentBookIdNode.nextSameName();
                        }

                        final int genresSize = genres.size();
                        if (genresSize > 0)
                        {
                            book_genre = genres.get(0).trim();
                        }
                        if (TextUtils.isEmpty(book_genre))
                        {
                            book_genre = "...";
                        }
                        // Series Info
                        final Xml catSeriesNode = entitlementEntryNode.getNode("cat:series");
                        String prism_pub_name = "";
                        String sony_book_series_id = "";
                        String sonyEpisodeSortKey = "";
                        String sort_series_name = "";
                        Xml lastSeriesNode = lastBookIdNode;
                        Xml currentSeriesNode = catSeriesNode;
                        // The values come from the last cat:series element. Each attribute is
                        // overwritten on every pass, even with an empty or missing value, so
                        // fields from different series elements never mix.
                        while ((currentSeriesNode != null) && (lastSeriesNode != currentSeriesNode))
                        {
                            prism_pub_name = currentSeriesNode.get("@name");
                            sonyEpisodeSortKey = currentSeriesNode.get("@ord");
                            sony_book_series_id = currentSeriesNode.get("@id");
                            sort_series_name = currentSeriesNode.get("@sortable");

                            lastSeriesNode = currentSeriesNode;
                            currentSeriesNode = currentSeriesNode.nextSameName();
                        }
                        // description: only the short description is kept
                        String short_desc = "";
                        final Xml dcDescriptionNode = entitlementEntryNode.getNode("dc:description");

                        Xml lastDescNode = lastSeriesNode;
                        Xml currentDescNode = dcDescriptionNode;
                        // When several descriptions are typed shortDesc, the last one replaces the
                        // earlier ones.
                        while ((currentDescNode != null) && (lastDescNode != currentDescNode))
                        {
                            final String desc_type = currentDescNode.get("@cat:type");
                            if (desc_type != null)
                            {
                                if (desc_type.equals("shortDesc"))
                                {
                                    short_desc = currentDescNode.get();
                                }
                            }
                            lastDescNode = currentDescNode;
                            currentDescNode = currentDescNode.nextSameName();
                        }

                        // entitlement purchase date
                        String purchase_time = entitlementEntryNode.get("usr:purchaseDate");

                        // the Sony book id is the book id unless the store uses the entitlement id
                        String b_id;
                        if (!ReaderAppInfo.getReaderStoreInfo().usesEntitlementIdAsBookId()
                                && !TextUtils.isEmpty(sony_book_id))
                        {
                            b_id = sony_book_id;
                        }
                        else
                        {
                            b_id = auth_id;
                        }

                        final String s = "processEntitlements: ReaderStore: "
                                + ReaderAppInfo.getReaderStoreInfo() + ", entitlement id: " + auth_id
                                + ", store id: " + store_id + ", sonyBookId: " + sony_book_id
                                + ", bookId: " + b_id;
                        LogAdapter.verbose("HandleEntitlement", s);

                        // Add book ID into the ExclusiveSet
                        LogAdapter.verbose("HandleEntitlement", "addIdToExclusiveSet: id: \"" + b_id
                                + "\", before add current count: " + mCurrentAddedIds.size());
                        boolean addedToExclusiveSet;
                        // mCurrentAddedIds lists what this handler has put into ExclusiveSet since
                        // the last batch write. A second entry with the same book id in the same
                        // batch is therefore handled as a duplicate and never looked up or queued
                        // again.
                        if (mCurrentAddedIds.contains(b_id))
                        {
                            LogAdapter.warning("HandleEntitlement", "addIdToExclusiveSet: id: \"" + b_id
                                    + "\", already added: ");
                            addedToExclusiveSet = false;
                        }
                        else
                        {
                            mCurrentAddedIds.add(b_id);
                            // clearExclusiveSet removes exactly the ids in mCurrentAddedIds, so
                            // every id added to ExclusiveSet here is also recorded in that list
                            // first.
                            ExclusiveSet.getInstance().add("HandleEntitlement", b_id);
                            LogAdapter.verbose("HandleEntitlement", "addIdToExclusiveSet: id: \"" + b_id
                                    + "\", after add current count: " + mCurrentAddedIds.size());
                            addedToExclusiveSet = true;
                        }

                        if (addedToExclusiveSet)
                        {
                            Book book = null;
                            boolean isBookExist = false;
                            try
                            {
                                // With a book id the row is looked up by that id. With an empty id
                                // it is found through the entitlementbookid column, using the
                                // entitlement id.
                                if (!TextUtils.isEmpty(b_id))
                                {
                                    book = BookDbOperation.getInstance().getBookByID(b_id);
                                    isBookExist = (book != null);
                                }
                                else
                                {
                                    book = BookDbOperation.getInstance().getBook(
                                            "select * from books where entitlementbookid = ?", auth_id);
                                    isBookExist = (book != null);
                                }
                            }
                            catch (final DownloadException e)
                            {
                                LogAdapter.errorWithException("HandleEntitlement",
                                        "BookDbOperation.getBookByID: Caught exception: ", e);
                                // A DownloadException during the lookup abandons the whole page.
                                // The held ids are released, and -1 makes runSync drop the pending
                                // lists and keep the old sync time.
                                clearExclusiveSet();
                                return -1;
                            }

                            // In incremental mode an existing book is only re-owned. If owner,
                            // ids, purchase flag and purchase time already match, nothing is
                            // queued. Otherwise only those five fields change, and every other
                            // stored field of the book is kept.
                            if ((isBookExist) && (!fullUpdateMode))
                            {
                                if ((book.getContent_owner().equals("content_owner_entitlement"))
                                        && (book.getBookid().equals(b_id))
                                        && (book.getEntitlement_book_id().equals(auth_id))
                                        && (book.isIs_purchased())
                                        && (book.getPurchase_time().equals(purchase_time)))
                                {
                                    // entry unchanged, nothing to update
                                }
                                else
                                {
                                    LogAdapter.verbose("HandleEntitlement",
                                            "processEntitlements: Udating existing book: "
                                                    + book.getContent_owner() + ", " + book.getBookid()
                                                    + ", " + book.getEntitlement_book_id() + ", "
                                                    + book.isIs_purchased() + ", "
                                                    + book.getPurchase_time());

                                    LogAdapter.verbose("HandleEntitlement", "    to entitlement: "
                                            + auth_id + ", " + purchase_time);

                                    try
                                    {
                                        book.setContent_owner("content_owner_entitlement");
                                        book.setBookid(b_id);
                                        book.setEntitlement_book_id(auth_id);
                                        book.setIs_purchased(true);
                                        book.setPurchase_time(purchase_time);

                                        // Queued for the next batch write. Any failure here is
                                        // rethrown as a DownloadException, which ends the page
                                        // with -1.
                                        mBooksToUpdate.add(new EntitlementEntry(book));
                                    }
                                    catch (final Exception e)
                                    {
                                        LogAdapter.errorWithException("HandleEntitlement",
                                                "processEntitlements", e);
                                        throw new DownloadException(e.toString());
                                    }
                                }
                            }
                            else
                            {
                                // Reached for new books in either mode, and for existing books in
                                // full update mode. Both get every entitlement field rewritten
                                // from the entry below.
                                if (!isBookExist)
                                {
                                    // A new row gets a creation time of now and a modified date of
                                    // Book.epoch. The state checks below compare against
                                    // Book.epoch.
                                    book = new Book();
                                    book.setCreateddate(new Timestamp(System.currentTimeMillis()));

                                    LogAdapter
                                            .verbose("HandleEntitlement",
                                                    "processEntitlements: book does not exist, setting created date to now, setting modified date to MIN_DATE_VAL.");

                                    book.setModifieddate(Book.epoch);
                                }

                                try
                                {
                                    // Fill in new book data
                                    if (!TextUtils.isEmpty(title))
                                    {
                                        book_title = title;
                                    }
                                    else if (TextUtils.isEmpty(book_title))
                                    {
                                        book_title = auth_id;
                                    }
                                    // Title precedence is the title element, then the dc:title
                                    // text, then the entitlement id. Example: when both title
                                    // texts are empty and the id is X, the stored title is X.
                                    book.setTitle(book_title);

                                    // Only existing books get their state recomputed. A modified
                                    // date equal to Book.epoch gives download without a storage
                                    // path and new with one. A later modified date gives download
                                    // without a path and normal with one. A book that is not yet
                                    // in the database always starts as download.
                                    if (isBookExist)
                                    {
                                        // set new book_state field that feeds the listview
                                        if (book.getModifieddate().equals(Book.epoch))
                                        {
                                            if (TextUtils.isEmpty(book.getStorage_path()))
                                            {
                                                if (!book.getBook_state().equals("download"))
                                                {
                                                    LogAdapter
                                                            .verbose("HandleEntitlement",
                                                                    "processEntitlements: book exists, modified date was not changed, storage path is empty, book state is: \""
                                                                            + book.getBook_state()
                                                                            + "\", changing book state to: \"download\"");

                                                    book.setBook_state("download");
                                                }
                                            }
                                            else
                                            {
                                                if (!book.getBook_state().equals("new"))
                                                {
                                                    LogAdapter
                                                            .verbose("HandleEntitlement",
                                                                    "processEntitlements: book exists, modified date was not changed, storage path is not empty, book state is: \""
                                                                            + book.getBook_state()
                                                                            + "\", changing book state to: \"new\"");

                                                    book.setBook_state("new");
                                                }
                                            }
                                        }
                                        else
                                        {
                                            //
                                            // book data already exists, was previously modified
                                            //
                                            if (TextUtils.isEmpty(book.getStorage_path()))
                                            {
                                                // book has a modified date set, but no file path
                                                if (!book.getBook_state().equals("download"))
                                                {
                                                    LogAdapter
                                                            .verbose("HandleEntitlement",
                                                                    "processEntitlements: book exists, modified date was changed, storage path is empty, book state is: \""
                                                                            + book.getBook_state()
                                                                            + "\", changing book state to: \"download\"");

                                                    book.setBook_state("download");
                                                }
                                            }
                                            else
                                            {
                                                // book data was previously modified and has a file path
                                                // book must be "normal"
                                                if (!book.getBook_state().equals("normal"))
                                                {
                                                    LogAdapter
                                                            .verbose("HandleEntitlement",
                                                                    "processEntitlements: book exists, modified date was changed, storage path is not empty, book state is: \""
                                                                            + book.getBook_state()
                                                                            + "\", changing book state to: \"normal\"");

                                                    book.setBook_state("normal");
                                                }
                                            }
                                        }

                                    }
                                    else
                                    {
                                        LogAdapter
                                                .verbose("HandleEntitlement",
                                                        "processEntitlements: book does not exist, setting book state to: \"download\"");

                                        book.setBook_state("download");
                                    }

                                    // The sync id is built by Book.makeSyncId from sony_book_id,
                                    // auth_id and store_id.
                                    final String syncBookId = Book.makeSyncId(null, sony_book_id, null, auth_id,
                                            store_id);
                                    final String syncLog = "syncBookId: " + syncBookId + ", purchase_date: "
                                            + purchase_time + ", isBookExist: " + isBookExist
                                            + ", title: " + book_title + ", link_content: " + link_content
                                            + ", link_detail: " + link_detail + ", sort_title: "
                                            + sort_title + ", product_series_name : " + prism_pub_name
                                            + ", product_series_id: " + sony_book_series_id
                                            + ", product_series_sort_name: " + sort_series_name
                                            + ", book_file_size: " + file_size + ", book_state: "
                                            + book.getBook_state() + ", create_date: "
                                            + book.getCreateddate() + ", modified_date: "
                                            + book.getModifieddate() + ", genre: " + book_genre
                                            + ", genre_sorter: " + sortable_genre + ", accrualMethod: "
                                            + accrual_method + ", enhanced_type: " + enhanced_type;
                                    LogAdapter.verbose("HandleEntitlement", syncLog);

                                    // map the product type to the book type
                                    if (TextUtils.isEmpty(product_type) || product_type.equals("book"))
                                    {
                                        // Empty and book map to book. comic, magazine, manga and
                                        // jbook map to themselves, and any other value also
                                        // becomes book, so the stored type is always one of those
                                        // five.
                                        book.setBookType("book");
                                    }
                                    else
                                    {
                                        if (product_type.equals("comic"))
                                        {
                                            book.setBookType("comic");
                                        }
                                        else if (product_type.equals("magazine"))
                                        {
                                            book.setBookType("magazine");
                                        }
                                        else if (product_type.equals("manga"))
                                        {
                                            book.setBookType("manga");
                                        }
                                        else if (product_type.equals("jbook"))
                                        {
                                            book.setBookType("jbook");
                                        }
                                        else
                                        {
                                            book.setBookType("book");
                                        }
                                    }

                                    // The id chosen above replaces any stored book id, including
                                    // for existing books in full update mode.
                                    final String bookId = b_id;
                                    book.setBookid(bookId);

                                    book.setEntitlement_book_id(auth_id);
                                    book.setStoreId(store_id);
                                    book.setSyncBookId(syncBookId);
                                    book.setPurchase_time(purchase_time);
                                    book.setShort_desc(short_desc);
                                    book.setContent_url(link_content);
                                    book.setWeb_detail(link_detail);
                                    book.setThumbnail_url(book_cover_link);
                                    book.setBookFormat("");
                                    book.setGenre(book_genre);
                                    book.setGenreSorter(sortable_genre);

                                    // Index 0 of the sort keys matches the first author because
                                    // both collections grow together. Example: creators A and B
                                    // give author A, allAuthors A newline B, and the sort keys
                                    // joined the same way.
                                    if (bookAuthors.size() > 0)
                                    {
                                        try
                                        {
                                            // The first author string is equivalent to the author field of Book Table
                                            final String author = bookAuthors.iterator().next();
                                            book.setAuthor(author);
                                            // Join multiple author strings separated by newline
                                            // and add the result to db AllAuthors field of Book table
                                            final String allAuthors = TextUtils.join("\n", bookAuthors);
                                            book.setAllAuthors(allAuthors);
                                            // The first sortable author string is equivalent to the authorSorter field of Book table
                                            final String authorSorter = bookAuthorSorters.get(0);
                                            book.setAuthorSorter(authorSorter);
                                            // Join multiple sortable author strings separated by newline
                                            // and add the result to db allAuthorsSorter field of Book table
                                            final String allAuthorsSorter = TextUtils.join("\n", bookAuthorSorters);
                                            book.setAllAuthorsSorter(allAuthorsSorter);
                                        }
                                        catch (final Exception e)
                                        {
                                            LogAdapter.errorWithException("HandleEntitlement",
                                                    "processEntitlements", e);
                                        }
                                    }
                                    else
                                    {
                                        // With no creators every author field is written as an
                                        // empty string, so an existing book loses its old authors
                                        // in full update mode.
                                        book.setAuthor("");
                                        book.setAllAuthors("");
                                        book.setAuthorSorter("");
                                        book.setAllAuthorsSorter("");
                                    }

                                    book.setIs_purchased(true);
                                    book.setContent_owner("content_owner_entitlement");

                                    book.setPrismPublicationName(prism_pub_name);
                                    book.setSonyPublicationNameId(sony_book_series_id);
                                    book.setSonyEpisodeSortKey(sonyEpisodeSortKey);
                                    book.setPublicationNameSorter(sort_series_name);
                                    book.setAccrual_method(accrual_method);
                                    book.setEnhancedContent(enhanced_type);
                                    book.setFile_size(file_size);
                                    book.setTitleSorter(sort_title);
                                    book.setPublisher(publisher);
                                }
                                catch (final DownloadException e)
                                {
                                    // A DownloadException is rethrown to abandon the page. Any
                                    // other failure while filling the fields is only logged, and
                                    // the partly filled book is still queued below.
                                    LogAdapter.errorWithException("HandleEntitlement", "processEntitlements", e);
                                    throw e;
                                }
                                catch (final Exception e)
                                {
                                    LogAdapter.errorWithException("HandleEntitlement", "processEntitlements", e);
                                }

                                // Book information
                                if (!isBookExist)
                                {
                                    LogAdapter.verbose("HandleEntitlement",
                                            "no existing book, add new book: " + book.getBookid());

                                    try
                                    {
                                        // A new book without a book id is never queued for insert,
                                        // but the entry still counts as processed and its id stays
                                        // held in ExclusiveSet until the next clear.
                                        if (!TextUtils.isEmpty(book.getBookid()))
                                        {
                                            mBooksToInsert.add(new EntitlementEntry(book));
                                        }
                                    }
                                    catch (final Exception e)
                                    {
                                        // A failure while queueing an insert also stops the sync
                                        // time from being saved at the end of the run.
                                        this.mUpdateEntitlementSyncTime = false;
                                        LogAdapter.errorWithException("HandleEntitlement", "processEntitlements", e);

                                        final String message = "HandleEntitlement: BookDbOperation.add(id=\""
                                                + auth_id + "\"): Caught exception:" + e.toString();
                                        throw new DownloadException(message);
                                    }
                                }
                                else if (fullUpdateMode)
                                {
                                    // In full update mode existing books are always queued for
                                    // update, whether or not anything changed.
                                    LogAdapter.verbose("HandleEntitlement",
                                            "existing book, full update mode, update existing book");
                                    try
                                    {
                                        book.setBookid(b_id);
                                        mBooksToUpdate.add(new EntitlementEntry(book));
                                    }
                                    catch (final Exception e)
                                    {
                                        LogAdapter.errorWithException("HandleEntitlement", "processEntitlements", e);

                                        final String message = "HandleEntitlement: BookDbOperation.update(id=\""
                                                + auth_id + "\")(2): Caught exception: " + e.toString();
                                        throw new DownloadException(message);
                                    }
                                }
                                else
                                {
                                    LogAdapter.verbose("HandleEntitlement",
                                            "existing book, not full update mode, don't update book");
                                }
                            }
                        }
                        else
                        {
                            // an id seen twice in this batch is skipped. The duplicate is counted
                            // in entitlementsRetreivedCount, so paging moves past it, and the loop
                            // goes on with the next entry.
                            entitlementsRetreivedCount++;
                            // The author collections are cleared here too, because continue skips
                            // the shared cleanup at the end of the loop.
                            bookAuthors.clear();
                            bookAuthorSorters.clear();
                            final Xml nextEntry = entitlementEntryNode.nextSameName();
                            lastEntry = entitlementEntryNode;
                            entitlementEntryNode = nextEntry;
                            continue;
                        }
                        // update transaction
                        LogAdapter.verbose("HandleEntitlement",
                                "processEntitlements: finished with entry " + entitlementsRetreivedCount);
                        // Example: with a limit of 25, the entry that brings updates plus inserts
                        // to 25 triggers the write. The count is checked after every processed
                        // entry, so a batch never holds more than the limit.
                        if (mTransactionLimit <= (mBooksToUpdate.size() + mBooksToInsert.size()))
                        {
                            final String updating = "processEntitlements: updating " + mBooksToUpdate.size()
                                    + " and inserting " + mBooksToInsert.size();
                            LogAdapter.verbose("HandleEntitlement", updating);

                            BookDbOperation.AddEntitlementsResult result;
                            // Writes both lists in one call. downloadQueuedBooks then checks
                            // isSuccess on each of these same EntitlementEntry objects before it
                            // starts any download.
                            result = BookDbOperation.getInstance().addEntitlements(mBooksToUpdate,
                                    mBooksToInsert, fullUpdateMode);

                            final int updateFailedCount = result.getUpdateFailedCount();
                            final int insertFailedCount = result.getInsertFailedCount();
                            if ((updateFailedCount != 0) || (insertFailedCount != 0))
                            {
                                // don't advance the sync time when saving failed, so the entitlements
                                // are fetched again
                                mUpdateEntitlementSyncTime = false;
                                final String failed = "processEntitlements: BookDbOperation.addEntitlements"
                                        + " had failed books: " + updateFailedCount + " updates failed"
                                        + " and " + insertFailedCount + " inserts failed.";
                                LogAdapter.verbose("HandleEntitlement", failed);
                            }
                            final String saved = "processEntitlements: saved " + result.getUpdateSuccessCount()
                                    + " updates and " + result.getInsertSuccessCount() + " inserts,"
                                    + " failed " + updateFailedCount + " updates and " + insertFailedCount
                                    + " inserts.";
                            LogAdapter.verbose("HandleEntitlement", saved);
                            if (result.getInsertSuccessCount() > 0)
                            {
                                // Listeners are notified only when at least one insert succeeded;
                                // successful updates alone do not notify them.
                                BookDbOperation.fireAddEntitlementsListener();
                            }

                            // start the downloads requested for the newly inserted books
                            downloadQueuedBooks(mBooksToInsert);

                            // Clearing the ExclusiveSet ids together with both lists starts a new
                            // batch. Ids seen before this point can appear again without being
                            // skipped.
                            clearExclusiveSet();
                            mBooksToUpdate.clear();
                            mBooksToInsert.clear();
                        }
                        // Reached after a queued entry and also after an unchanged existing book
                        // that queued nothing, so both move the paging index forward.
                        entitlementsRetreivedCount++;
                    }
                    catch (final DownloadException e)
                    {
                        // A DownloadException from the current entry abandons the page. The held
                        // ids are released, the sync time will not be saved, and -1 makes runSync
                        // drop both pending lists.
                        this.mUpdateEntitlementSyncTime = false;
                        LogAdapter.errorWithException("HandleEntitlement",
                                "processEntitlements: entry Exception: (updateEntitlementSyncTime=\""
                                        + this.mUpdateEntitlementSyncTime + "\"): ", e);
                        clearExclusiveSet();
                        return -1;
                    }
                    catch (final Exception e)
                    {
                        // Other exceptions affect only the current entry. It is still counted, so
                        // paging moves past it, and the loop goes on with the next entry.
                        entitlementsRetreivedCount++;
                        LogAdapter.errorWithException("HandleEntitlement", "processEntitlements: entry Exception: ", e);
                    }

                    try
                    {
                        // Cleared in its own try, so a failure here cannot stop the loop from
                        // moving to the next entry.
                        bookAuthors.clear();
                        bookAuthorSorters.clear();
                    }
                    catch (final Exception e)
                    {
                        LogAdapter.errorWithException("HandleEntitlement",
                                "processEntitlements: clear authors Exception: ", e);
                    }

                    lastEntry = entitlementEntryNode;
                    entitlementEntryNode = entitlementEntryNode.nextSameName();
                } // while loop

                // A cancel during the walk leaves entries unprocessed, so this page's feed time
                // must not become the stored sync time.
                final boolean isCancelled = task.isCancelled();
                if (isCancelled)
                {
                    mUpdateEntitlementSyncTime = false;
                }

                final String updated = "processEntitlements: updated_time: " + update_time_string
                        + ", updateEntitlementSyncTime: " + mUpdateEntitlementSyncTime + ", canceled: "
                        + isCancelled;
                LogAdapter.verbose("HandleEntitlement", updated);

                // remember the feed's updated time once entries were processed
                if (entitlementsRetreivedCount > 0)
                {
                    mLastSyncUpdatedTime = update_time_string;
                }
            }
            catch (final Exception e)
            {
                // Failures outside the per-entry handlers, such as a second parse failure, discard
                // this batch but still return the count reached so far, which may be 0 and then
                // ends paging.
                LogAdapter.errorWithException("HandleEntitlement", "processEntitlements", e);

                clearExclusiveSet();
                mBooksToUpdate.clear();
                mBooksToInsert.clear();
            }

            // Between 0 and the number of entries on the page, because each entry is counted at
            // most once; -1 comes only from the early returns above.
            lastProcessedEntry = entitlementsRetreivedCount;

            if (LogAdapter.loggingEnabled)
            {
                if (entitlementErrorCount > 0)
                {
                    final String s = "processEntitlements: count: " + lastProcessedEntry
                            + ", not found error count: " + entitlementErrorCount;
                    LogAdapter.verbose("HandleEntitlement", s);
                }
                else
                {
                    final String s = "processEntitlements: count: " + lastProcessedEntry;
                    LogAdapter.verbose("HandleEntitlement", s);
                }
            }
            return lastProcessedEntry;
        }
    }

    /**
     * 
     * @param entitlementsNode
     * @return rel="web-detail" url
     */
    public static String getWebDetailUrl(Xml entitlementsNode)
    {
        // Returns the href of the first link whose rel is exactly web-detail, case-sensitive, or
        // null when the entry has no such link.
        String linkDetailHref = null;

        Xml linkDetailNode = entitlementsNode.getNode("link");
        Xml lastLinkDetailNode = null;
        Xml currentLinkDetailNode = linkDetailNode;

        while ((currentLinkDetailNode != null) && (lastLinkDetailNode != currentLinkDetailNode))
        {
            if ("web-detail".equals(currentLinkDetailNode.get("@rel")))
            {
                linkDetailHref = currentLinkDetailNode.get("@href");
                break;
            }

            lastLinkDetailNode = currentLinkDetailNode;
            currentLinkDetailNode = currentLinkDetailNode.nextSameName();
        }
        return linkDetailHref;
    }

    /**
     * 
     * @param response
     * @return content download url of the first entry
     */
    private static String getUrlFromResponse(ProxyResponse response)
    {
        // Parses a whole response and returns the download link of its first entry. A null
        // response gives the empty string, while a parse failure or a first entry without a
        // download link gives null, so callers can get two different not-found values.
        Ssx xml = SsxFactory.createSsx();
        final String link_content;

        if (response == null)
        {
            link_content = "";
        }
        else
        {
            try
            {
                final Xml root = xml.parse(response.content, 0, response.retryCount, "");
                Xml entitlementEntryNode = root.getNode("entry");
                Xml lastEntitlementEntryNode = null;
                Xml currentEntitlementEntryNode = entitlementEntryNode;

                // only the first entry is examined
                while ((currentEntitlementEntryNode != null) && (lastEntitlementEntryNode != currentEntitlementEntryNode))
                {
                    final String link = getContentDownloadUrl(currentEntitlementEntryNode);
                    if (!TextUtils.isEmpty(link))
                    {
                        return link;
                    }

                    lastEntitlementEntryNode = currentEntitlementEntryNode;
                }
            }
            catch (Exception e)
            {
                LogAdapter.errorWithException("HandleEntitlement", "getUrl(HTTPResponse)", e);
            }

            link_content = null;
        }
        return link_content;
    }

    /**
     * 
     * @param proxyRequest
     * @param book
     * @return content download url
     */
    public static String getUrlForEntitlement(ActivationService proxyRequest, Book book)
    {
        // Requests the detailed record of a single entitlement and pulls its download link out of
        // the response. It returns null when sending throws or when no response comes back; in the
        // second case the failure is reported through ErrorActionHandler for this book. The
        // session is reset only after a response arrives.
        String s = "getUrlForEntitlement entitlment_id: " + book.getEntitlement_book_id();
        LogAdapter.verbose("HandleEntitlement", s);

        ProxyResponse response = null;

        try
        {
            final ActivationService o = proxyRequest;
            final String entitlementFilters = "{$tp=detailed}";

            final String query = "flds=" + Ssx.urlEncode(entitlementFilters);
            // The book's entitlement id takes the place of the ebook content id used for the feed,
            // and the paging arguments ask for up to 500 entries starting at index 1.
            response = o.sendRequest(3, book.getEntitlement_book_id(), query, 500, 1, "GET", "");
        }
        catch (Exception e)
        {
            LogAdapter.errorWithException("HandleEntitlement", "getUrlForEntitlement", e);
            return null;
        }

        final String link_content;

        // Only a null response is reported to the user; an exception while sending was already
        // logged and returned null above, without any report.
        if (response == null)
        {
            ErrorActionHandler errorHandler = new ErrorActionHandler();
            errorHandler.setBook(book);
            errorHandler.reportAction(proxyRequest.getErrorCount(), proxyRequest.getLastStatus(),
                    proxyRequest.getErrorType(), proxyRequest.getStoreId());

            link_content = null;
        }
        else
        {
            link_content = getUrlFromResponse(response);
            final String url = "getUrlForEntitlement url: " + link_content;
            LogAdapter.verbose("HandleEntitlement", url);

            proxyRequest.reset();
        }

        return link_content;
    }

    /**
     * Requests the downloads kept in the MBBS data (Marlin DRM only)
     */
    public static void reqToDownloadFreeBooks()
    {
        // Acts only under DrmType.MARLIN and only when MbbsDataManager has a pending list. When
        // the user is signed out, a failure notification is shown and the whole list is dropped.
        // When signed in, each item is requested at most once and the list is cleared afterwards,
        // whether or not anything was sent.
        if (DrmManager.getInstance().getDrmType() == DrmType.MARLIN)
        {
            ArrayList<AuthInfo> mbbs_data = MbbsDataManager.getPendingDownloads();

            LogAdapter.verbose("HandleEntitlement", "reqToDownloadFreeBooks mbbs_data: " + mbbs_data);

            if (mbbs_data != null)
            {
                boolean isSignIn = SessionManager.isLoggedIn();
                if (!isSignIn)
                {
                    showDownloadFailed2();
                    MbbsDataManager.clearPendingDownloads();
                }
                else
                {
                    int i;
                    for (i = 0; i < mbbs_data.size(); i++)
                    {
                        AuthInfo dmInfo = mbbs_data.get(i);
                        String s = "reqToDownloadFreeBooks dminfo: " + dmInfo.deviceId + "\t" + dmInfo.userId
                                + "\t" + dmInfo.authToken;
                        LogAdapter.verbose("HandleEntitlement", s);

                        // deviceId is looked up as a book id. An item whose book already exists in
                        // the database is skipped without a request.
                        if ((!TextUtils.isEmpty(dmInfo.deviceId))
                                && (BookDbOperation.getInstance().getBookByID(dmInfo.deviceId) != null))
                        {
                            String skipping = "reqToDownloadFreeBooks SKIPPING: " + dmInfo.deviceId;
                            LogAdapter.verbose("HandleEntitlement", skipping);
                            continue;
                        }

                        if (!dmInfo.signedIn)
                        {
                            // The request map carries the DRM type name plus three values copied
                            // from the item: storeUrl as serviceID, authToken as actionTokenUrl
                            // and userId as downloadBookUrl.
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("DRM", DrmManager.getInstance().getDrmType().toString());

                            params.put("serviceID", dmInfo.storeUrl);
                            params.put("actionTokenUrl", dmInfo.authToken);
                            params.put("downloadBookUrl", dmInfo.userId);

                            ReaderServiceBinding.getInstance().requestService(3, params);

                            dmInfo.signedIn = true;
                        }
                    }
                    MbbsDataManager.clearPendingDownloads();
                }
            }
        }
    }

    /**
     * Drives the paging loop, writes what is left of the batch, and decides what is saved in
     * SessionManager. The saved sync time and the full-update flag are read first and may be
     * replaced by values from the task's Bundle payload. After the loop the feed time is stored
     * only for an uncancelled run without failures, and a cancelled initial full sync stores a
     * time from SyncUtils.calcEntitlementSyncTime(1) instead.
     */
    private void runSync(final ExternalTask task)
    {
        int totalCount = 0;
        String syncTime = SessionManager.getEntitlementSyncTime();
        boolean fullUpdateMode = SessionManager.hasEntitlementFullUpdates();
        try
        {
            // Pages hold 50 entries unless logging is on and a max_entitlement_req_count file on
            // external storage holds another number. A trailing newline is removed first. Example:
            // a file containing 10 and a newline gives pages of 10, and any read or parse failure
            // falls back to 50.
            int maxCountPerRequest = 50;
            if (LogAdapter.loggingEnabled)
            {
                try
                {
                    File file = new File(StorageUtils.getSdCardDir() + "/max_entitlement_req_count");
                    if (file.exists())
                    {
                        FileInputStream stream = new FileInputStream(file);
                        StringBuffer buffer = new StringBuffer(StreamUtils.readString(stream));
                        if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == '\n')
                        {
                            buffer.deleteCharAt(buffer.length() - 1);
                        }
                        maxCountPerRequest = Integer.parseInt(buffer.toString());
                    }
                }
                catch (Exception e)
                {
                    LogAdapter.errorWithException("HandleEntitlement", "run()", e);
                    maxCountPerRequest = 50;
                }
                try
                {
                    // Memory and storage figures are only logged; a failure here does not affect
                    // the sync.
                    Runtime runtime = Runtime.getRuntime();
                    LogAdapter.verbose("HandleEntitlement",
                            "Debug.getNativeHeapAllocatedSize: " + Debug.getNativeHeapAllocatedSize());
                    LogAdapter.verbose("HandleEntitlement", "Debug.getNativeHeapSize: " + Debug.getNativeHeapSize());
                    LogAdapter.verbose("HandleEntitlement",
                            "Debug.getNativeHeapFreeSize: " + Debug.getNativeHeapFreeSize());
                    LogAdapter.verbose("HandleEntitlement", "runtime.maxMemory: " + runtime.maxMemory());
                    LogAdapter.verbose("HandleEntitlement", "runtime.totalMemory: " + runtime.totalMemory());
                    LogAdapter.verbose("HandleEntitlement", "runtime.freeMemory: " + runtime.freeMemory());
                    StorageUtils.logInternalStorage(SessionManager.getAppContext());
                    StorageUtils.logExternalStorage(SessionManager.getAppContext());
                }
                catch (Exception e)
                {
                    LogAdapter.errorWithException("HandleEntitlement", "run()", e);
                }
            }
            else
            {
                maxCountPerRequest = 50;
            }
            // The pending lists exist only from this point, so processEntitlements must not run
            // before here.
            mBooksToUpdate = new ArrayList<EntitlementEntry>();
            mBooksToInsert = new ArrayList<EntitlementEntry>();

            boolean initialFullSync;
            // An initial full sync means no saved sync time, the full-update flag set and no
            // payload. Only this case receives a computed sync time when it is cancelled.
            if (TextUtils.isEmpty(syncTime) && fullUpdateMode && task.getPayload() == null)
            {
                LogAdapter.verbose("HandleEntitlement", "run: initial full sync for login or upgrade");
                initialFullSync = true;
            }
            else
            {
                LogAdapter.verbose("HandleEntitlement", "run: entitlementSyncTime: " + syncTime
                        + ", getEntitlementFullUpdates: " + fullUpdateMode);
                initialFullSync = false;
            }

            // Bundle values override the defaults after initialFullSync has been decided, so a
            // payload can change fullUpdateMode or the sync time without making the run an initial
            // full sync. A syncTimeOverride key replaces syncTime even when its value is empty.
            Bundle bundle = (Bundle) task.getPayload();
            if (bundle != null)
            {
                LogAdapter.verbose("HandleEntitlement", "run: task bundle: " + bundle);
                mIsDownloadReq = bundle.getBoolean("isDownloadReq", mIsDownloadReq);
                mDateRangeSelection = bundle.getInt("dateRangeSelection", 0);
                fullUpdateMode = bundle.getBoolean("fullUpdateMode", fullUpdateMode);
                if (bundle.containsKey("syncTimeOverride"))
                {
                    syncTime = bundle.getString("syncTimeOverride");
                }
            }
            mDebugTime = SystemClock.uptimeMillis();

            String template;
            int processedCount;
            // Both branches reset processedCount to 0 and differ only in the template. The same
            // store setting later decides whether a follow-up task is scheduled.
            if (ReaderAppInfo.getReaderStoreInfo().usesDetailedEntitlements())
            {
                template = "detailed";
                processedCount = 0;
            }
            else
            {
                template = "summary";
                processedCount = 0;
            }

            // request the entitlements page by page until nothing more comes back
            while (!task.isCancelled())
            {
                LogAdapter.verbose("HandleEntitlement", "run: start entitlement process: [start_index: "
                        + (totalCount + 1) + ", max_count_per_req: " + maxCountPerRequest + ", total_count: "
                        + totalCount + "]");
                // Example with 50 per page: the first call starts at index 1. If it returns 50,
                // the next call starts at 51; if that page returns 7, the third call starts at 58,
                // and when it returns 0 the loop ends.
                processedCount = processEntitlements(task, syncTime, fullUpdateMode, totalCount + 1,
                        maxCountPerRequest, template);
                // -1 discards the unwritten batch and blocks saving the sync time; the loop then
                // ends because processedCount is not positive. Rows written by earlier batch
                // writes stay in the database.
                if (processedCount == -1)
                {
                    mUpdateEntitlementSyncTime = false;
                    clearExclusiveSet();
                    mBooksToUpdate.clear();
                    mBooksToInsert.clear();
                }
                else
                {
                    totalCount += processedCount;
                }
                LogAdapter.verbose("HandleEntitlement", "run: processed " + processedCount + " entitlements");
                LogAdapter.verbose("HandleEntitlement", "run: end entitlement process: [start_index: "
                        + (totalCount + 1) + ", max_count_per_req: " + maxCountPerRequest + ", total_count: "
                        + totalCount + "]");
                if (task.isCancelled() || processedCount <= 0)
                {
                    break;
                }
            }

            // Pending entries are written only when the run was not cancelled and nothing failed.
            // Otherwise the clears below drop them, and the unchanged sync time makes a later run
            // query from the old time again.
            final boolean cancelled = task.isCancelled();
            if (!cancelled && mUpdateEntitlementSyncTime)
            {
                if (mBooksToUpdate.size() + mBooksToInsert.size() > 0)
                {
                    BookDbOperation.AddEntitlementsResult result = BookDbOperation.getInstance()
                            .addEntitlements(mBooksToUpdate, mBooksToInsert, fullUpdateMode);
                    final int updateFailedCount = result.getUpdateFailedCount();
                    final int insertFailedCount = result.getInsertFailedCount();
                    if (updateFailedCount != 0 || insertFailedCount != 0)
                    {
                        mUpdateEntitlementSyncTime = false;
                        LogAdapter.verbose("HandleEntitlement", "run: BookDbOperation.addEntitlements had failed books: "
                                + updateFailedCount + " updates failed and " + insertFailedCount + " inserts failed.");
                    }
                    LogAdapter.verbose("HandleEntitlement", "run: saved " + result.getUpdateSuccessCount()
                            + " updates and " + result.getInsertSuccessCount() + " inserts, failed "
                            + updateFailedCount + " updates and " + insertFailedCount + " inserts.");
                    if (result.getInsertSuccessCount() > 0)
                    {
                        BookDbOperation.fireAddEntitlementsListener();
                    }
                    // The same download hand-off that follows a batch write inside
                    // processEntitlements, applied to the last, partial batch.
                    downloadQueuedBooks(mBooksToInsert);
                }
                if (LogAdapter.loggingEnabled)
                {
                    LogAdapter.verbose("HandleEntitlement", "run: Finished entitlement books: "
                            + DateUtils.formatSeconds(SystemClock.uptimeMillis() - mDebugTime)
                            + " seconds [TransactionLimit: " + mTransactionLimit + "]");
                }
            }
            // Reached on every normal exit, so ids held in ExclusiveSet are released whether the
            // run succeeded, failed or was cancelled; the catch below does the same when an
            // exception escapes.
            clearExclusiveSet();
            mBooksToUpdate.clear();
            mBooksToInsert.clear();
            LogAdapter.verbose("HandleEntitlement", "run: [total entitlements processed: " + totalCount
                    + ", last_sync_updated_time: " + mLastSyncUpdatedTime + ", updateEntitlementSyncTime: "
                    + mUpdateEntitlementSyncTime + ", canceled: " + cancelled + "]");

            // Four outcomes. A cancelled initial full sync stores a computed time. A clean run
            // with a feed time stores that time and clears the full-update flag. A clean run
            // without a feed time only clears the flag. Anything else leaves both saved values as
            // they were.
            if (cancelled && initialFullSync)
            {
                String calculatedSyncTime = SyncUtils.calcEntitlementSyncTime(1);
                LogAdapter.verbose("HandleEntitlement",
                        "run: initial full sync has been cancelled; setEntitlementSyncTime: " + calculatedSyncTime);
                SessionManager.setEntitlementSyncTime(calculatedSyncTime);
            }
            else if (!cancelled && !TextUtils.isEmpty(mLastSyncUpdatedTime) && mUpdateEntitlementSyncTime)
            {
                LogAdapter.verbose("HandleEntitlement", "run: setEntitlementSyncTime: " + mLastSyncUpdatedTime
                        + ", setEntitlementFullUpdates: false");
                SessionManager.setEntitlementSyncTime(mLastSyncUpdatedTime);
                SessionManager.setEntitlementFullUpdates(false);
            }
            else if (!cancelled && mUpdateEntitlementSyncTime)
            {
                LogAdapter.verbose("HandleEntitlement", "run: setEntitlementFullUpdates: false");
                SessionManager.setEntitlementFullUpdates(false);
            }
            else
            {
                LogAdapter.verbose("HandleEntitlement", "run: not setting last_sync_time");
            }

            // Only after an uncancelled run, and only for stores that use detailed entitlements, a
            // further ExternalTask is scheduled; any scheduling error is logged and ignored.
            if (!task.isCancelled() && ReaderAppInfo.getReaderStoreInfo().usesDetailedEntitlements())
            {
                try
                {
                    LogAdapter.verbose("HandleEntitlement", "reqToDownloadRest ");
                    ExternalTask restTask = new ExternalTask(14);
                    ExternalTaskScheduler.getInstance().addTask(restTask);
                }
                catch (Exception e)
                {
                    LogAdapter.errorWithException("HandleEntitlement", "run()", e);
                }
            }

            LogAdapter.verbose("HandleEntitlement", "run: entitlementEntriesFound=" + mEntitlementEntriesFound);
            LogAdapter.verbose("HandleEntitlement", "run: fullUpdateMode=" + fullUpdateMode);
            // Messages go out only when entries were seen or full update mode is on, and an app
            // context exists. A cancelled run sends one code and a run whose last page returned 0
            // sends another. A run that ended on -1 sends nothing, because message.what stays 0.
            if ((mEntitlementEntriesFound || fullUpdateMode) && SessionManager.getAppContext() != null)
            {
                Message message = new Message();
                if (cancelled)
                {
                    message.what = 42;
                }
                else if (processedCount == 0)
                {
                    message.what = 41;
                }
                if (message.what != 0)
                {
                    EntitlementManager.handleMessage(message);
                }
            }
        }
        catch (Exception e)
        {
            LogAdapter.errorWithException("HandleEntitlement", "run()", e);
            clearExclusiveSet();
        }
        finally
        {
            // Uses the same condition as the start notice in processEntitlements, with
            // fullUpdateMode including any bundle override.
            if (mEntitlementEntriesFound || fullUpdateMode)
            {
                EntitlementManager.notifyEntitlementsProcessFinish(task.isCancelled());
            }
        }
    }

    /**
     * Removes an id from the comma separated list of entitlement ids queued for download
     * 
     * @param downloadEntitleIds
     * @param removedId
     */
    static void removeFromEntitlementList(String downloadEntitleIds, String removedId)
    {
        // Rewrites the download_entitlements preference without removedId. Example: a,b,c minus b
        // gives a,c, and minus a gives b,c. Every matching copy is removed. A null list raises an
        // exception that is logged, and the preference is then left unchanged.
        try
        {
            String[] ids;
            try
            {
                ids = downloadEntitleIds.split("[,]");
            }
            catch (PatternSyntaxException e)
            {
                LogAdapter.errorWithException("HandleEntitlement", "removeFromEntitlementList: only one id available", e);
                ids = null;
            }
            StringBuilder builder = new StringBuilder();
            if (ids != null)
            {
                for (int i = 0; i < ids.length; i++)
                {
                    if (!ids[i].equals(removedId))
                    {
                        builder.append(ids[i]);
                        if (i != ids.length - 1)
                        {
                            builder.append(",");
                        }
                    }
                }
            }
            ConfigPreferences.getInstance().setStringValue("download_entitlements", builder.toString());
        }
        catch (Exception e)
        {
            LogAdapter.errorWithException("HandleEntitlement", "removeFromEntitlementList", e);
        }
    }

    /**
     * Starts the downloads requested for the given entries
     * 
     * @param queue
     */
    private void downloadQueuedBooks(ArrayList<EntitlementEntry> queue)
    {
        // For each entry whose isSuccess is true, starts a BookDownloadRequest when the book's
        // entitlement id or book id appears in the download_entitlements preference. A signed-out
        // user gets no downloads, plus a failure notification under DrmType.MARLIN. Failed entries
        // are only logged, and any exception for one entry is logged before the loop moves on.
        int i;
        for (i = 0; i < queue.size(); i++)
        {
            try
            {
                Book book = queue.get(i).getBook();
                if (queue.get(i).isSuccess())
                {
                    String url = book.getContent_url();
                    String id = book.getEntitlement_book_id();
                    String title = book.getTitle();

                    String download_entitle_ids = ConfigPreferences.getInstance().getStringValue(
                            "download_entitlements");

                    String s = "downloadQueuedBook: url: " + url + ", id: " + id + ", title: " + title
                            + ", download_entitle_ids : " + download_entitle_ids;
                    LogAdapter.info("HandleEntitlement", s);

                    // The login check is repeated for each entry, so under DrmType.MARLIN a
                    // signed-out user can get one notification per successful entry; the fixed
                    // notification id makes later ones replace earlier ones.
                    if (!SessionManager.isLoggedIn())
                    {
                        if (DrmManager.getInstance().getDrmType() == DrmType.MARLIN)
                        {
                            showDownloadFailed2();
                        }
                        continue;
                    }
                    if ((TextUtils.isEmpty(id)) || (TextUtils.isEmpty(download_entitle_ids)))
                    {
                        continue;
                    }
                    //
                    // Check to see if this entitlement id matches an item in the comma separated
                    // list of ids queued for download
                    //
                    if (!TextUtils.isEmpty(id))
                    {
                        // The entitlement id is dropped from MbbsDataManager's pending downloads
                        // before any matching, whether or not a download is started for it.
                        MbbsDataManager.removePendingDownload(id);
                    }
                    // A preference holding a single id is tried first. If downloadBook reports
                    // failure, the same id is tried once more through the split path below,
                    // because splitting a string without commas gives that one id.
                    if (!download_entitle_ids.contains(","))
                    {
                        if (download_entitle_ids.equals(id) || download_entitle_ids.equals(book.getBookid()))
                        {
                            String queued = "downloadQueuedBook: download queued book: id: " + id + ", url: " + url;
                            LogAdapter.verbose("HandleEntitlement", queued);
                            BookDownloadRequest downloader = new BookDownloadRequest(this, download_entitle_ids);
                            boolean success = downloader.downloadBook(url, id, book);
                            if (success)
                            {
                                continue;
                            }
                        }
                    }

                    String[] downloadAllEntitleIds = null;
                    {
                        try
                        {
                            // split on possible comma delimited list
                            downloadAllEntitleIds = download_entitle_ids.split("[,]");
                        }
                        catch (Exception e)
                        {
                            LogAdapter.errorWithException("HandleEntitlement",
                                    "downloadQueuedBook: only one id available", e);
                        }
                    }

                    if (downloadAllEntitleIds == null)
                    {
                        // just one id
                        if (download_entitle_ids.equals(id) || download_entitle_ids.equals(book.getBookid()))
                        {
                            String one = "downloadQueuedBook: download one queued book: id: " + id + ", url: " + url;
                            LogAdapter.verbose("HandleEntitlement", one);
                            BookDownloadRequest downloader = new BookDownloadRequest(this, download_entitle_ids);
                            downloader.downloadBook(url, id, book);
                        }
                        continue;
                    }

                    // Each listed id is compared with both the entitlement id and the book id. The
                    // loop stops at the first successful download, and the whole preference string
                    // is passed to BookDownloadRequest.
                    for (int j = 0; j < downloadAllEntitleIds.length; j++)
                    {
                        if (downloadAllEntitleIds[j].equals(id) || downloadAllEntitleIds[j].equals(book.getBookid()))
                        {
                            String multiple = "downloadQueuedBook: download multiple books: id: " + id + ", url: " + url;
                            LogAdapter.verbose("HandleEntitlement", multiple);
                            BookDownloadRequest downloader = new BookDownloadRequest(this, download_entitle_ids);
                            boolean success = downloader.downloadBook(url, id, book);
                            if (success)
                                break;
                        }
                    }
                }
                else
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Entitlement Entry has Failed status for entitlement_id: \"")
                            .append(book.getEntitlement_book_id()).append("\", book title: \"")
                            .append(book.getTitle()).append("\" [skipping request to download the book]");

                    LogAdapter.verbose("HandleEntitlement", sb.toString());
                }
            }
            catch (Exception e)
            {
                LogAdapter.errorWithException("HandleEntitlement", "downloadQueuedBooks Exception: ", e);
            }
        }
    }

    /**
     * Returns the "content-download" link of the entitlement, or else the last
     * "content-download-acsm" or "content-download-mbbs" link
     * 
     * @param entitlement
     * @return download url
     */
    private static String getContentDownloadUrl(Xml entitlement)
    {
        String link_content = null;
        Xml nodeLinkVisit = entitlement.getNode("link"); // There may be many links
        Xml lastNodeLinkVisit = null;
        Xml currentNodeLinkVisit = nodeLinkVisit;
        // Example: links with rel acsm, mbbs and then content-download give the content-download
        // href. Links acsm and then mbbs give the mbbs href, because a later fallback overwrites
        // an earlier one. No match returns null.
        while ((currentNodeLinkVisit != null) && (lastNodeLinkVisit != currentNodeLinkVisit))
        {
            String url = currentNodeLinkVisit.get("@href");
            String link_rel = currentNodeLinkVisit.get("@rel");

            if ("content-download".equals(link_rel))
            {
                link_content = url;
                break;// "content-download" has the highest priority
            }

            // if "content-download" doesn't exist use the one that does
            if ("content-download-acsm".equals(link_rel) || "content-download-mbbs".equals(link_rel))
            {
                link_content = url;
            }

            lastNodeLinkVisit = currentNodeLinkVisit;
            currentNodeLinkVisit = currentNodeLinkVisit.nextSameName();
        }

        return link_content;
    }

    /**
     * Removes the added book IDs from the exclusive set and clears the local list
     */
    private void clearExclusiveSet()
    {
        final int currentSize = mCurrentAddedIds.size();

        final String s = "clearExclusiveSet: current count: " + currentSize;
        LogAdapter.verbose("HandleEntitlement", s);
        String[] stringArray = new String[currentSize];
        // Uses the same HandleEntitlement tag that add used. With an empty list nothing is
        // removed, so it can run on every batch write and error path without extra checks.
        ExclusiveSet.getInstance().remove("HandleEntitlement", mCurrentAddedIds.toArray(stringArray));
        mCurrentAddedIds.clear();
    }

    /**
     * Posts a warning notification that joins the download-failed title and message. It does
     * nothing without an app context and logs any failure. The pending intent wraps an empty
     * Intent.
     */
    private static void showDownloadFailed2()
    {
        LogAdapter.verbose("HandleEntitlement", "showDownloadFailed: ");

        Context context = SessionManager.getAppContext();
        if (context != null)
        {
            try
            {
                String title = context.getString(StringIds.downloadFailedTitle) + ". "
                        + context.getString(StringIds.downloadFailedMessage);

                PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
                Notification notify = NotificationBuilder.createStandardNotification(context,
                        android.R.drawable.stat_sys_warning, title, context.getApplicationInfo().name, pi);
                NotificationManager notifyMgr = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // A fixed notification id, so each new failure notice replaces the earlier one
                // instead of adding another.
                notifyMgr.notify(10003, notify);
            }
            catch (Exception ex)
            {
                LogAdapter.errorWithException("HandleEntitlement", "showDownloadFailed()", ex);
            }
        }
    }
}
