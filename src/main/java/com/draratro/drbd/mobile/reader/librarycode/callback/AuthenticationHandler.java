/*
 * Runs one activation or association update against the ActivationService from StoreOpsFactory.
 * All of the work happens inside the constructor, on the calling thread. The task's DownloadConfig
 * payload supplies the credentials map, the Handler and listener, and the SessionManager to
 * update. notifyListener posts an AuthenticationResultRunnable, so the listener runs on the
 * Handler's thread and reads its details from the same service object. ExternalTaskHandler builds
 * this with b false for type 0 and b true for type 1.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.SyncUtils;
import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.StoreOpsFactory;
import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.preferences.NetworkPreferences;
import com.draratro.drbd.reading2.android.ReadingConfig;

import java.util.HashMap;

public final class AuthenticationHandler {
    /**
     * Session whose login result the activate path records; it falls back to the SessionManager
     * singleton when the payload gives none.
     */
    private SessionManager account;
    Handler handler;
    AuthenticationListener listener;

    /**
     * b true runs updateAssociation and the suspension checks; b false runs activate and records
     * the login result on the account.
     */
    public AuthenticationHandler(final ExternalTask externalTask, final boolean b) {
        this.handler = null;
        this.listener = null;
        final ActivationService reader = StoreOpsFactory.create();
        // A null payload leaves the map empty and handler and listener null, so the attempt still
        // runs but no result can be posted.
        final DownloadConfig downloadConfig = (DownloadConfig) externalTask.getPayload();
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        if (downloadConfig != null) {
            this.handler = downloadConfig.handler;
            this.listener = downloadConfig.listener;
            this.account = downloadConfig.readerApp;
            hashMap.put("eBSUserName", downloadConfig.actionTokenUrl);
            hashMap.put("eBSPassword", downloadConfig.downloadUrl);
            hashMap.put("adobeUserName", downloadConfig.serviceId);
            hashMap.put("adobePassword", downloadConfig.accessToken);
        }
        if (this.account == null) {
            this.account = SessionManager.getInstance();
        }
        try {
            if (b) {
                final boolean userLoggedIn = SessionManager.isLoggedIn();
                boolean b2;
                // A logged-in user's update posts nothing to the listener; only the logged-out
                // branch notifies it.
                if (userLoggedIn) {
                    b2 = reader.updateAssociation(hashMap, false);
                    ReadingConfig.reloadDeviceInfo();
                } else {
                    b2 = reader.updateAssociation(hashMap, true);
                    ReadingConfig.reloadDeviceInfo();
                    if (b2) {
                        // On success the entitlement sync time is reset to an empty string before
                        // the listener is told.
                        SessionManager.setEntitlementSyncTime("");
                        notifyListener(reader, this.handler, this.listener, true);
                    } else {
                        notifyListener(reader, this.handler, this.listener, false);
                    }
                }
                // A stored suspension flag takes over. Success clears it and sends message 26 to
                // HomeActivity. Failure keeps it set, sends 25 and reports the error. Both return
                // before the failure handling below.
                if (SessionManager.isDeviceSuspended()) {
                    if (b2) {
                        NetworkPreferences.getInstance().setBoolValue("isDeviceSuspended", false);
                        final SherlockFragmentActivity activity = SessionManager.getInstance().getActivity();
                        if (activity != null && SessionManager.getInstance().getActivity() instanceof HomeActivity) {
                            final Message message = new Message();
                            message.what = 26;
                            ((HomeActivity) activity).sendMsg(message);
                        }
                        return;
                    }
                    NetworkPreferences.getInstance().setBoolValue("isDeviceSuspended", true);
                    final SherlockFragmentActivity activity = SessionManager.getInstance().getActivity();
                    if (activity != null && SessionManager.getInstance().getActivity() instanceof HomeActivity) {
                        final Message message = new Message();
                        message.what = 25;
                        ((HomeActivity) activity).sendMsg(message);
                    }
                    new ErrorActionHandler().reportAction(reader.getErrorCount(), reader.getLastStatus(), reader.getErrorType(), reader.getStoreId());
                    return;
                }
                if (!b2) {
                    final ActivationStatus lastStatus = reader.getLastStatus();
                    LogAdapter.d("HandleAuthentication", "loggedIn: " + userLoggedIn + ", notice: " + lastStatus);
                    // Worked case: a logged-in user whose last status is NoInternet gets no error
                    // report, while a logged-out user is reported for any failure status.
                    if (!userLoggedIn || (lastStatus != ActivationStatus.NoInternet && lastStatus != ActivationStatus.SSLPeerUnverified)) {
                        new ErrorActionHandler().reportAction(reader.getErrorCount(), reader.getLastStatus(), reader.getErrorType(), reader.getStoreId());
                    }
                }
            } else {
                boolean loginResult = false;
                // Only ActivationStatus.AllGood counts as success; the sync time and full-update
                // flag change only then.
                if (reader.activate(hashMap) == ActivationStatus.AllGood) {
                    LogAdapter.d("HandleAuthentication", "Just Activated, zapping entitlementsSyncTime");
                    loginResult = true;
                    ReadingConfig.reloadDeviceInfo();
                    SessionManager.setEntitlementSyncTime(SyncUtils.calcInitialEntitlementSyncTime());
                    SessionManager.setEntitlementFullUpdates(true);
                }
                this.account.setLoginResult(loginResult);
                switch (loginResult ? 1 : 0) {
                    case 0:
                        LogAdapter.d("HandleAuthentication Error: ", "");
                        notifyListener(reader, this.handler, this.listener, false);
                        break;
                    default:
                        LogAdapter.d("HandleAuthentication OK: ", "");
                        notifyListener(reader, this.handler, this.listener, true);
                        break;
                }
            }
        } catch (Exception exception) {
            // Only the activate path tells the listener about an exception, so its caller still
            // gets a false result; the update path just logs.
            if (!b) {
                LogAdapter.d("HandleAuthentication Exception: ", exception.toString());
                notifyListener(reader, this.handler, this.listener, false);
            }
            LogAdapter.errorWithException("HandleAuthentication", "Exception: " + exception.toString(), exception);
        }
        // Reached after the activate path, the non-suspended update path or an exception; the
        // suspension branches return before it.
        reader.clearSession();
    }

    /**
     * Posts only when both handler and listener are set; otherwise the outcome is dropped
     * silently.
     */
    private static void notifyListener(final ActivationService activationService, final Handler handler, final AuthenticationListener listener, final boolean b) {
        if (handler != null && listener != null) {
            handler.post(new AuthenticationResultRunnable(activationService, listener, b));
        }
    }
}
