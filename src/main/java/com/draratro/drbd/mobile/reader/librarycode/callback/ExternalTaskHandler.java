/*
 * Sends a dequeued ExternalTask to the handler class for its type, after gating on store support,
 * login and device suspension read from SessionManager. Most network types are also skipped when
 * NetworkPreferences.isRoamingOn() is true, and type 11 also needs isWifiOn(). A task that fails a
 * gate, or has an unhandled type, returns with nothing done and no error.
 * scheduleGoogleBooksDownloads feeds new type-13 tasks back into ExternalTaskScheduler.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.preferences.NetworkPreferences;

public class ExternalTaskHandler {
    private static ExternalTaskHandler instance = null;

    private ExternalTaskHandler() {
    }

    /**
     * Creates the single instance on the first call, under the class monitor, so concurrent first
     * calls get the same object.
     */
    public static ExternalTaskHandler getInstance() {
        synchronized (ExternalTaskHandler.class) {
            if (instance == null) {
                instance = new ExternalTaskHandler();
            }
        }
        return instance;
    }

    public static void execute(ExternalTask externalTask) {
        boolean isLoggedIn;
        boolean isStoreSupported;
        int type = externalTask.getType();
        isLoggedIn = SessionManager.isLoggedIn();
        isStoreSupported = SessionManager.isStoreSupported();
        NetworkPreferences networkPreferences = NetworkPreferences.getInstance();
        LogAdapter.d("ExternalTaskHandler", "Execute: task: " + type);
        LogAdapter.d("ExternalTaskHandler", "Execute: isUserLoggedIn: [" + isLoggedIn + "], isStoreAvailable: [" + isStoreSupported + "]");
        // Logging only; the same isWifiOn() and isRoamingOn() values gate the cases below.
        LogAdapter.d("ExternalTaskHandler", "Execute: isNetworkConnected: [" + networkPreferences.isWifiOn() + "], isAirplaneModeOn: [" + networkPreferences.isRoamingOn() + "]");
        // Three gates must all pass: store supported unless type is 16 or 17; logged in unless
        // type is 0, 1, 6, 13, 16 or 17; device not suspended unless type is 0 or 1. Worked cases:
        // a type-7 task while logged out is dropped. A type-16 task runs with no store support and
        // no login if the device is not suspended. While suspended, only types 0 and 1 get
        // through.
        if ((isStoreSupported || type == 16 || type == 17)
                && ((isLoggedIn || type <= 1 || type == 13 || type == 6 || type == 16 || type == 17)
                && (!SessionManager.isDeviceSuspended() || type <= 1))) {
            switch (type) {
                case 0: //TASK_AUTHENTICATE_USER
                    LogAdapter.d("ExternalTaskHandler", "AUTHENTICATE_USER");
                    new AuthenticationHandler(externalTask, false);
                    return;
                case 1: //TASK_AUTHORIZE_USER
                    LogAdapter.d("ExternalTaskHandler", "AUTHORIZE_USER");
                    // With isRoamingOn() true the task ends here, with no retry and no listener
                    // callback.
                    if (!networkPreferences.isRoamingOn()) {
                        new AuthenticationHandler(externalTask, true);
                        return;
                    }
                    return;
                case 2: //TASK_SYNC_BOOKMARKS
                    LogAdapter.d("ExternalTaskHandler", "SYNC_BOOKMARKS");
                    if (!networkPreferences.isRoamingOn()) {
                        new BookmarkSyncHandler(externalTask);
                        return;
                    }
                    return;
                case 3: //TASK_SYNC_NOTES
                    LogAdapter.d("ExternalTaskHandler", "SYNC_NOTES");
                    return;
                case 4: //TASK_SYNC_HIGHLIGHTS
                    LogAdapter.d("ExternalTaskHandler", "SYNC_HIGHLIGHTS");
                    if (!networkPreferences.isRoamingOn()) {
                        new BookmarkSyncHandler(externalTask);
                        return;
                    }
                    return;
                case 5: //TASK_DEAUTHORIZE_USER
                    LogAdapter.d("ExternalTaskHandler", "DEAUTHORIZE_USER");
                    new DeauthorizationHandler(externalTask);
                    return;
                case 6: //TASK_GET_FULFILLMENT
                    LogAdapter.d("ExternalTaskHandler", "GET_FULLFILMENT");
                    if (!networkPreferences.isRoamingOn()) {
                        // ACS4 DRM goes to FulfillmentHandler with the BookPayload unchanged; any
                        // other DRM type swaps the payload for a SyncState before BookDownloader
                        // runs.
                        if (DrmManager.getInstance().getDrmType() == DrmType.ACS4) {
                            new FulfillmentHandler(externalTask);
                            return;
                        }
                        SyncState syncState = new SyncState();
                        // The new payload is a SyncState with count 2 and the book; a null
                        // BookPayload ends the task without a download.
                        syncState.count = 2;
                        BookPayload bookPayload = (BookPayload) externalTask.getPayload();
                        if (bookPayload != null) {
                            syncState.book = bookPayload.book;
                            externalTask.setPayload(syncState);
                            new BookDownloader(externalTask);
                            return;
                        }
                        return;
                    }
                    // When isRoamingOn() is true, the book's state is set to download and saved. A
                    // NoInternet error is then reported with count 0 and an empty store id, and
                    // nothing is fetched.
                    BookPayload bookPayload2 = (BookPayload) externalTask.getPayload();
                    Book book = bookPayload2.book;
                    book.setBook_state("download");
                    BookDbOperation.getInstance().update(book, true);
                    new ErrorActionHandler().reportAction(0, ActivationStatus.NoInternet, AdobeErrorType.NotConnectedToTheInternet, "");
                    return;
                case 7: //TASK_GET_ENTITLEMENT
                    LogAdapter.d("ExternalTaskHandler", "GET_ENTITLEMENT");
                    if (!networkPreferences.isRoamingOn()) {
                        new EntitlementHandler(externalTask, EntitlementsState.getInstance());
                        return;
                    }
                    return;
                case 8: //TASK_SYNC_READING_POSITION
                    // The payload must be a ReadPosition; it is cast for this log line before the
                    // roaming check, so another class throws ClassCastException even when roaming
                    // would skip the sync.
                    LogAdapter.d("ExternalTaskHandler", "SYNC_READING_POSITIONS: opcode: " + ((ReadPosition) externalTask.getPayload()).pageIndex);
                    if (!networkPreferences.isRoamingOn()) {
                        new ReadingPositionSync(externalTask);
                        return;
                    }
                    return;
                case 11: //TASK_GET_RECOMMENDATIONS
                    LogAdapter.d("ExternalTaskHandler", "GET_RECOMMENDATIONS");
                    // Needs isRoamingOn() false and isWifiOn() true; RecommendationHandler is
                    // built without the task.
                    if (!networkPreferences.isRoamingOn() && networkPreferences.isWifiOn()) {
                        new RecommendationHandler();
                        return;
                    }
                    return;
                case 12: //TASK_GET_FAILED_GOOGLE_BOOKS
                    LogAdapter.d("ExternalTaskHandler", "GET_FAILED_GOOGLE_BOOKS");
                    if (!networkPreferences.isRoamingOn()) {
                        scheduleGoogleBooksDownloads();
                        return;
                    }
                    return;
                case 13: //TASK_GET_DOWNLOAD
                    LogAdapter.d("ExternalTaskHandler", "GET_DOWNLOAD");
                    // Type 13 skips the roaming check and, by the gate above, the login check too.
                    new BookDownloader(externalTask);
                    return;
                case 14: //TASK_DOWNLOAD_FREE_BOOKS
                    LogAdapter.d("ExternalTaskHandler", "GET_DOWNLOAD_FREE_BOOKS");
                    if (!networkPreferences.isRoamingOn()) {
                        EntitlementHandler.reqToDownloadFreeBooks();
                        return;
                    }
                    return;
                case 15: //TASK_DEAUTHORIZE_CLIENT_ONLY
                    LogAdapter.d("ExternalTaskHandler", "DEAUTHORIZE_USER_IN_CLIENT_ONLY");
                    new ClientDeauthHandler(externalTask);
                    return;
                case 16: //TASK_ACTIVATE_DEVICE
                    LogAdapter.d("ExternalTaskHandler", "ACTIVATE_DEVICE");
                    new AdobeAuthorizeHandler(externalTask);
                    return;
                case 17: //TASK_DEACTIVATE_DEVICE
                    LogAdapter.d("ExternalTaskHandler", "DEACTIVATE_DEVICE");
                    new DeviceRegistrationHandler(externalTask);
                    return;
                // Types 9 and 10, and any other unlisted value, do nothing.
                default:
                    return;
            }
        }
    }

    /**
     * Reads the comma-separated download_google_books setting and enqueues one type-13 task for
     * each non-empty entry. Each task carries a SyncState with count 0 and the entry as text.
     * Example: a,,b yields a, an empty entry and b, so two tasks are added. An empty value, or an
     * exception while reading, adds nothing. Each addTask still goes through the scheduler's
     * filter.
     */
    private static void scheduleGoogleBooksDownloads() {
        String[] split;
        try {
            String stringValue = ConfigPreferences.getInstance().getStringValue("download_google_books");
            if (TextUtils.isEmpty(stringValue)) {
                split = null;
            } else {
                // The character class splits on commas only; String.split drops trailing empty
                // strings, and the loop skips leading or inner ones.
                split = stringValue.split("[,]");
            }
        } catch (Exception e) {
            split = null;
        }
        if (split != null) {
            for (int i = 0; i < split.length; i++) {
                String str = split[i];
                if (!TextUtils.isEmpty(str)) {
                    ExternalTask externalTask = new ExternalTask(13);
                    SyncState syncState = new SyncState();
                    syncState.count = 0;
                    syncState.text = str;
                    externalTask.setPayload(syncState);
                    ExternalTaskScheduler.getInstance().addTask(externalTask);
                }
            }
        }
    }
}
