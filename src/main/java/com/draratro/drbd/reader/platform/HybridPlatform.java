/*
 * Implements PlatformInterface on Android. Book lookup and post-download inserts go through the
 * library's content provider, free space comes from StatFs, content and temp directories come from
 * StorageUtils, and network state comes from NetworkUtils and UserAgent. The Context for every
 * provider call is taken from the PreferenceStore singleton. The only instance state is
 * insertIndex, which is sent with each download insert. Several callbacks (progress, DRM errors,
 * status and config updates, DRM corruption) are empty or only log.
 */
package com.draratro.drbd.reader.platform;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.text.TextUtils;

import com.draratro.drbd.android.net.NetworkUtils;
import com.draratro.drbd.java.net.UrlDecoder;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.network.UserAgent;
import com.draratro.drbd.reader.serviceplatformif.PlatformInterface;
import com.draratro.drbd.reader.settings.ContentItem;
import com.draratro.drbd.reader.settings.PreferenceStore;

import java.io.File;
import java.util.Map;

public final class HybridPlatform implements PlatformInterface {

    /**
     * Sent as "indexToBeInserted" with each updateBookDB row; nothing in this class changes it
     * from 1000.
     */
    int insertIndex = 1000;

    public HybridPlatform() {
        LogAdapter.verbose("HybridPlatformImpl", "HybridPlatformImpl constructor");
    }

    /**
     * Reports true only when a library row for the URL, or for its decoded form, has a non-empty
     * bookstate other than "download" or "downloadingprogress", meaning a copy is already there
     * beyond the download stage.
     */
    @Override
	public final boolean checkDoubleBookByUrl(String url) {
        boolean isBookExist = false;

        LogAdapter.verbose("HybridPlatformImpl", "checkBookByUrl: url: " + url);

        // A null or empty URL skips both queries and returns false.
        if (!TextUtils.isEmpty(url)) {
            Context context = PreferenceStore.getInstance().getContext();
            Uri mBooksUri = Uri.parse("content://com.draratro.drbd.mobile.reader.librarycode.db/books");
            Cursor cursor = null;
            try {
                // The query uses an empty projection and an exact match on contenturl.
                cursor = context.getContentResolver().query(
                    mBooksUri,
                    new String[] {},
                    "contenturl=?",
                    new String[] {
                        String.valueOf(url)
                    }, null);
                LogAdapter.verbose("HybridPlatformImpl", " checkBookByUrl: cursor: " + cursor);
                if (cursor != null)
                    LogAdapter.verbose("HybridPlatformImpl", " checkBookByUrl: cursor.getCount() : "
                        + cursor.getCount());
                if (cursor != null)
                {
                    try
                    {
                        LogAdapter.verbose("HybridPlatformImpl",
                            "checkBookByUrl: cursor.getCount(): " + cursor.getCount());
                        // Only the first row is examined. If there are no rows, moveToFirst
                        // returns false and getString throws; the catch below then treats that as
                        // not found.
                        cursor.moveToFirst();
                        int colNum1 = cursor.getColumnIndex("bookstate");
                        String bookState = cursor.getString(colNum1);
                        // For example, "downloadingprogress" gives false, an empty or null state
                        // gives false, and any other non-empty state gives true.
                        isBookExist = TextUtils.isEmpty(bookState) ? false : !(bookState.equals("download") || bookState
                            .equals("downloadingprogress"));
                    } finally
                    {
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                LogAdapter.verbose("HybridPlatformImpl", " checkBookByUrl: contenturl: " + url + " ex: "
                    + ex.toString() + " It means book not found");
            }
        }
        // retry with the URL-decoded form
        if (!isBookExist && !TextUtils.isEmpty(url)) {
            // This second lookup runs only when the first found nothing, so a row stored under the
            // decoded form of the URL is also matched.
            String decodedUrl = UrlDecoder.decode(url);

            Context context = PreferenceStore.getInstance().getContext();
            Uri mBooksUri = Uri.parse("content://com.draratro.drbd.mobile.reader.librarycode.db/books");
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                    mBooksUri,
                    new String[] {},
                    "contenturl=?",
                    new String[] {
                        String.valueOf(decodedUrl)
                    }, null);
                if (cursor != null)
                {
                    try
                    {
                        LogAdapter.verbose("HybridPlatformImpl",
                            "checkBookByUrl: cursor.getCount(): " + cursor.getCount());
                        cursor.moveToFirst();
                        int colNum1 = cursor.getColumnIndex("bookstate");
                        String bookState = cursor.getString(colNum1);
                        isBookExist = TextUtils.isEmpty(bookState) ? false : !(bookState.equals("download") || bookState
                            .equals("downloadingprogress"));
                    } finally
                    {
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                LogAdapter.verbose("HybridPlatformImpl", "checkBookByUrl: contenturl: " + decodedUrl + " ex: "
                    + ex.toString() + " It means book not found");
            }
        }
        LogAdapter.verbose("HybridPlatformImpl", "checkBookByUrl: isBookExist: " + isBookExist);
        return isBookExist;
    }
    @Override
	public final void checkForDrmCorruption(int rc, Map info) {
    }

    /**
     * Returns the free bytes under the content path, capped by the region setting "limitSize" when
     * that setting is non-zero, and never less than 1.
     */
    @Override
	public final long getContentDownloadLimitSizeBytes() {
    	long sdsizeLimit = 0;
        try {
            // A missing or non-numeric setting leaves the limit at 0, which means no cap.
            sdsizeLimit = Long.valueOf(RegionSettings2.getInstance().getSetting("limitSize"));
        } catch (Exception ignoreex) {}

        String contentPath = getReaderContentPath();

        long sdsize = -1;
        if (!TextUtils.isEmpty(contentPath)) {
            StatFs statFs = new StatFs(contentPath);
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            // Free bytes are block size times available blocks; for example, 4096 × 1000 gives
            // 4,096,000.
            sdsize = (blockSize * availableBlocks);
        }

        LogAdapter.verbose("HybridPlatformImpl", "getContentDownloadLimitSizeBytes sdsize: " + sdsize);

        // With no free space, or no path (sdsize stays -1), the method returns 1. With 4,096,000
        // free and a limit of 1,000,000, it returns 1,000,000; with a limit of 0, it returns
        // 4,096,000.
        if (sdsize < 1) {
            sdsize = 1;
        } else {
            if (sdsizeLimit != 0 && sdsize >= sdsizeLimit) {
                sdsize = sdsizeLimit;
            }
        }
        return sdsize;
    }

    @Override
	public final String getDeviceID() {
    	return UserAgent.getInstance().getClientId();
    }

    @Override
	public final long getMobileNetworkDownloadLimitSizeBytes() {
    	// A fixed 50 MiB, which is 52,428,800 bytes.
    	return 50 * 1024 * 1024;
    }

    @Override
	public final String getReaderContentPartitions() {
        // Reports a single partition, namely the content path itself.
        return getReaderContentPath();
    }

    @Override
	public final String getReaderContentPath() {
        String drbdContentPath = null;

        // The returned path always ends with "/".
        drbdContentPath = StorageUtils.getDownloadsDir() + "/";
        try {
            File dir = new File(drbdContentPath);
            // mkdir creates only the last directory level. A failure is ignored, and the path is
            // returned anyway.
            if (!dir.exists()) {
                dir.mkdir();
            }
        } catch (Exception ignoreex) {
        }

        return drbdContentPath;
    }

    @Override
	public final String getReaderTempPath() {
	// Unlike the content path, no trailing slash is added here; the directory is created in the
	// same create-if-missing way.
	String drbdTempPath = StorageUtils.getSdCardCacheDir(PreferenceStore.getInstance().getContext());
	try {
	    File dir = new File(drbdTempPath);
	    if (!dir.exists()) {
	        dir.mkdir();
	    }
	} catch (Exception ignoreex) {
        }

	return drbdTempPath;
    }

    @Override
	public final boolean isMobileNetworkConnected() {
        LogAdapter.verbose("HybridPlatformImpl", "isMobileNetworkConnected");
        boolean bIsMobileNetworkConnected = false;
        Context context = PreferenceStore.getInstance().getContext();
        bIsMobileNetworkConnected = NetworkUtils.isMobileNetwork(context);
        return bIsMobileNetworkConnected;
    }

    @Override
	public final boolean isNetworkAvailable() {
        LogAdapter.verbose("HybridPlatformImpl", "isNetworkAvailable");
        Context context = PreferenceStore.getInstance().getContext();
        return UserAgent.getInstance().isNetworkAvailable(context);
    }

    @Override
	public final void onDownloadComplete(String url, String fileLocation, boolean updateBookState,
        AdobeErrorType rc, String isbn, String pdfFilePath) {
        LogAdapter.verbose("HybridPlatformImpl", "onDownloadComplete : URL: " + url + "\tfileLocation: " + fileLocation
            + "\tstate: " + updateBookState + "\tprimary_key: " + isbn);
        // Completion handling is just the same database insert that updateBookDB performs.
        updateBookDB(url, fileLocation, updateBookState, rc, isbn, pdfFilePath);
    }

    @Override
	public final void onDownloadProgress(String url, int progress) {
    }

    @Override
	public final void onDrmError(int error) {
    }

    @Override
	public final void onReaderServiceConnected() {
        LogAdapter.verbose("HybridPlatformImpl", "onReaderServiceConnected");
    }

    @Override
	public final void onReaderServiceDisconnected() {
        LogAdapter.verbose("HybridPlatformImpl", "onReaderServiceDisconnected");
    }

    @Override
	public final void returnBookComplete(String rightsId, String contentURL, boolean success) {
    	LogAdapter.verbose("HybridPlatformImpl", "returnBookComplete: bookid: " + contentURL + ", loanid: " + rightsId
            + ", result: " + success);
    }

    /**
     * Inserts one row through the provider's bookInsertAfterDownload URI, carrying the URL, file
     * path, state flag, isbn as primary key, the error name and insertIndex. Any exception is
     * logged and swallowed, so callers are not told when the insert fails.
     */
    @Override
	public final void updateBookDB(String url, String fileLocation, boolean updateBookState, AdobeErrorType rc,
        String isbn, String pdfFilePath) {
        LogAdapter.verbose("HybridPlatformImpl", "updateBookDB : URL: " + url + "\tfileLocation: " + fileLocation
            + "\tstate: " + updateBookState + "\tprimary_key: " + isbn);

        Context context = PreferenceStore.getInstance().getContext();
        Uri mBookInsertAfterDownloadUri = Uri
            .parse("content://com.draratro.drbd.mobile.reader.librarycode.db/bookInsertAfterDownload");
        try {
            ContentValues values = new ContentValues();
            values.put("indexToBeInserted", insertIndex);

            values.put("url", url);
            values.put("path", fileLocation);
            values.put("state", updateBookState);
            values.put("primarykey", isbn);
            // A null rc throws here, inside the try, so the row is not inserted and the failure is
            // only logged.
            values.put("error", rc.name());
            context.getContentResolver().insert(mBookInsertAfterDownloadUri, values);
        } catch (Exception ex) {
            LogAdapter.errorWithException("HybridPlatformImpl", "updateBookDB: Caught Exception: " + ex.toString(), ex);
        }
    }
    /**
     * Status updates are accepted and ignored.
     */
    @Override
    public final void updateStatus(String loanId, String uid, boolean status) {

    }
    /**
     * System configuration updates are accepted and ignored.
     */
    @Override
    public final void updateSystemConfig(ContentItem aSysConf) {

    }
}
