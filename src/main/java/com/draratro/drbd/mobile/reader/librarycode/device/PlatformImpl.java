/*
 * Implements PlatformInterface for the reader service. It repairs Marlin DRM storage after three
 * specific error codes, forwards download progress and completion to ContentStatus notifications
 * and EntitlementManager messages, and answers network queries from NetworkPreferences.
 * checkForDrmCorruption and onDrmError check the same codes: the first deletes data and rewrites
 * the result map when the check type is 2, and otherwise hands off to onDrmError, which forces a
 * logout and a restart. The size limits, the path getters and several update callbacks return
 * fixed values or do nothing.
 */
package com.draratro.drbd.mobile.reader.librarycode.device;

import android.os.Message;

import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.callback.ContentStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.device.DeviceIdentity;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.preferences.NetworkPreferences;
import com.draratro.drbd.reader.serviceplatformif.PlatformInterface;
import com.draratro.drbd.reader.settings.ContentItem;

import java.io.File;
import java.util.Map;

/**
 * Platform Interface implementation
 * 
 */
public final class PlatformImpl implements PlatformInterface {
	private static final String logTag = null;

	final public boolean checkDoubleBookByUrl(String bookUrl) {
		return false;
	}

	/**
	 * Acts only when the DRM type is MARLIN. It reads "ErrorCode" from the map, and a value that
	 * does not parse as an int throws NumberFormatException out of this method.
	 */
	public final void checkForDrmCorruption(int typeCheckExceptionParam, Map hashmap){
		Object o;

		if (DrmManager.getInstance().getDrmType() == DrmType.MARLIN) {
			o = hashmap.get("ErrorCode");
		} else {
			return;
		}

        String errCodeString = o.toString();
        LogAdapter.verbose(logTag, "checkForDrmCorruption(ErrorCode=" + errCodeString + ")");

        int error_code = Integer.parseInt (errCodeString);
        LogAdapter.verbose(logTag, "checkForDrmCorruption(error_code=" + error_code + ")");

        // For example, an ErrorCode of "65281" parses to 0xFF01 and takes the sdata branch that
        // keeps Z0000000; any other code leaves the map unchanged.
        if (error_code == 0xFF00 || error_code == 0xFF01 || error_code == 0xFF02)
        {
        	// Check type 2 repairs the storage here; every other type for these codes goes to
        	// onDrmError instead.
        	if (typeCheckExceptionParam == 2)
        	{
        		// Delete the corrupted DRM data:
        		//
        		//   DATA_DIR/nphome
        		//     OR
        		//   DATA_DIR/nphome/sdata/
        		try{
        			// The data directory comes from the context held by NetworkPreferences. Any
        			// failure while locating or deleting is logged, and the device ID is still
        			// cleared below.
        			String dataDir = NetworkPreferences.getInstance().getContext().getApplicationInfo().dataDir;
        			String path;
        			if (error_code == 0xFF00) { // Entire home directory
        				path = dataDir + "/nphome";
        				LogAdapter.verbose(logTag, "checkForDrmCorruption: deleting directory: \"" + path + "\"");

        				// Delete the entire directory.
        				boolean deleteSuccess = FileSystem.deleteDirectory( new File(path) );

        				LogAdapter.verbose(logTag, "checkForDrmCorruption: done deleting directory(success=" + deleteSuccess + "): \"" + path + "\"");
        			} else if (error_code == 0xFF01) {
        				String sdataPath = dataDir + "/nphome/sdata";

        				// Delete the sdata directory, except for Z0000000.
        				File[] allowedDirs = {
        						new File(sdataPath + "/Z0000000"),
        				};
        				LogAdapter.verbose(logTag, "checkForDrmCorruption: deleting directory: \"" + sdataPath + "\" except for " + sdataPath + "/Z0000000 directory.");

        				// The directories in allowedDirs are passed to the deletion as the ones to
        				// keep.
        				boolean deleteSuccess = FileSystem.deleteDirectory( new File(sdataPath), allowedDirs );

        				LogAdapter.verbose(logTag, "checkForDrmCorruption: done deleting directory(success=" + deleteSuccess + "): \"" + sdataPath + "\"");
        			} else if (error_code == 0xFF02) {
        				String sdataPath = dataDir + "/nphome/sdata";

        				// Delete the sdata directory, except for Z0000000 and P0000000.
        				File[] allowedDirs = {
        						new File(sdataPath + "/Z0000000"),
        						new File(sdataPath + "/P0000000"),
        				};
        				LogAdapter.verbose(logTag, "checkForDrmCorruption: deleting directory: \"" + sdataPath + "\" except for " + sdataPath + "/{Z0000000,P0000000} directories.");

        				boolean deleteSuccess = FileSystem.deleteDirectory( new File(sdataPath), allowedDirs );

        				LogAdapter.verbose(logTag, "checkForDrmCorruption: done deleting directory(success=" + deleteSuccess + "): \"" + sdataPath + "\"");
        			}
        		} catch (Exception e) {
        			LogAdapter.errorWithException(logTag, "checkForDrmCorruption: Caught Exception: " + e.toString(), e);
        		}

        		// Clear the device ID
        		try{
        			// Runs in its own try block, so a failure here does not stop the map from
        			// being rewritten below.
        			DeviceIdentity.clearDeviceId();
        		} catch (Exception e) {
        			LogAdapter.errorWithException(logTag, "checkForDrmCorruption: Caught Exception: " + e.toString(), e);
        		}

        		// Override Result, Error, ErrorCode and ErrorString items in the store_data structure
        		hashmap.put("Result", true);
        		// Rewrites the result entries so that the caller reads a successful outcome with
        		// error code 0 and an empty error string.
        		hashmap.put("Error", AdobeErrorType.NothingToSeeMoveAlong);
        		hashmap.put("ErrorCode", 0);
        		hashmap.put("ErrorString", "");
        	}
        	else {
        		onDrmError( error_code );
        	}
        }
        
        return;
	}

	/**
	 * Returns a fixed 0, as getMobileNetworkDownloadLimitSizeBytes does.
	 */
	public final long getContentDownloadLimitSizeBytes() {
		long contentDownloadLimitSizeBytes = 0L;

		return contentDownloadLimitSizeBytes;
	}

	public final String getDeviceID() {
		return NetworkPreferences.getInstance().getDeviceID();
	}

	public final long getMobileNetworkDownloadLimitSizeBytes() {
		return 0L;
	}

	/**
	 * Delegates to getReaderContentPath, so both return null.
	 */
	final public String getReaderContentPartitions() {
		return getReaderContentPath();
	}

	public final String getReaderContentPath() {
		return null;
	}

	final public String getReaderTempPath() {
		return null;
	}

	// Tell whether a mobile network connection is active
	public final boolean isMobileNetworkConnected(){
		LogAdapter.verbose("PlatformImpl: ", " isMobileNetworkConnected ");

		// Answers from the mobile flag kept by NetworkPreferences rather than by querying the
		// system here.
		return NetworkPreferences.getInstance().isMobileOn();
	}

	// Tell the network availability
	public final boolean isNetworkAvailable(){
		LogAdapter.verbose("PlatformImpl: ", " isNetworkAvailable ");

		// Availability is answered from the Wi-Fi flag in NetworkPreferences alone.
		return NetworkPreferences.getInstance().isWifiOn();
	}

	public final void onDownloadComplete(String downloadUrl, String fileLocation,
			boolean success, AdobeErrorType dlError, String bookPrimaryKey,
			String bookID) {
		try {
			LogAdapter.verbose("PlatformImpl",
					"onDownloadComplete: bookPrimaryKey: " + bookPrimaryKey +
					", state: " + success + ", fileLocation: \"" + fileLocation + "\", URL: \"" + downloadUrl + "\"");

			// Nested try: a bookPrimaryKey that is not numeric only skips removing the
			// notification, and the error dispatch below still runs.
			try {
				// Remove the status notification
				ContentStatus.removeStatus(Integer.parseInt(bookPrimaryKey));
			} catch(Exception e) {
				LogAdapter.verbose("PlatformImpl", "onDownloadComplete: Exception: " + e.toString());
			}

			// AuthorizedByAnotherUser and LicFulfilledByAnotherUser are sent to EntitlementManager
			// as message codes 43 and 45, and other errors are ignored here. A null dlError makes
			// the switch throw, and the outer catch logs it.
			switch (dlError) {
			case AuthorizedByAnotherUser:
				Message ms = new Message();
				ms.what = 43;
				EntitlementManager.getInstance().handleMessage(ms);
				break; 
			case LicFulfilledByAnotherUser:
				Message ms1 = new Message();
				ms1.what = 45;
				EntitlementManager.getInstance().handleMessage(ms1);
				break;
			default:
				break;
			}
		} catch(Exception e) {
			LogAdapter.verbose("PlatformImpl", "onDownloadComplete: Exception: " + e.toString());
		}

		return;
	}

	public final void onDownloadProgress(String bookPrimaryKey, int progress) {
		try {
			LogAdapter.verbose("PlatformImpl", "onDownloadProgress: bookPrimaryKey: " + bookPrimaryKey + ", progress: " + progress + "%");

			// bookPrimaryKey must parse as an int; otherwise the progress update is skipped and
			// only logged.
			ContentStatus.updateStatus(Integer.parseInt(bookPrimaryKey), progress);
		} catch(Exception e) {
			LogAdapter.verbose("PlatformImpl", "onDownloadProgress: Exception: " + e.toString());
		}
	}

	public final void onDrmError(int error_code){
		LogAdapter.verbose("PlatformImpl", "onDrmError(error_code=" + error_code + ")");

		// Checks the DRM type and the codes again, so a direct call with any other code or DRM
		// type does nothing.
		if (DrmManager.getInstance().getDrmType() == DrmType.MARLIN &&
				(error_code == 0xFF00 || error_code == 0xFF01 || error_code == 0xFF02)) {
			try {
				LogAdapter.verbose("PlatformImpl", "onDrmError(error_code=" + error_code + "): Relogin needed");
				// Logout runs before the restart; an exception in either one is logged, and the
				// restart may then not happen.
				SessionManager.forceLogoutAfterDrmCorruption();
				LogAdapter.verbose("PlatformImpl", "onDrmError(error_code=" + error_code + "): Calling HomeActivity.PROCEED_TO_LOGIN_TOKEN_SCREEN");
				ReaderApp.getInstance().restartWithService();
			} catch (Exception e) {
				LogAdapter.verbose("PlatformImpl", "Exception: " + e.toString());
			}
		}
	}

	public final void onReaderServiceConnected() {
		LogAdapter.verbose(logTag, "onReaderServiceConnected");

		// Each service connection sends the device information through SessionManager.
		SessionManager.sendDeviceInfo();
	}

	public final void onReaderServiceDisconnected() {
		LogAdapter.verbose(logTag, "onReaderServiceDisconnected");
	}

	/**
	 * This callback and the three after it accept their arguments and do nothing.
	 */
	@Override
	public final void returnBookComplete(String filename, String result,
			boolean status) {
		return;
	}

	@Override
	public final void updateBookDB(String filename, String title, boolean status,
			AdobeErrorType errMessage, String athorName, String key) {
		return;
	}

	@Override
	public final void updateStatus(String filename, String str, boolean status) {
		return;
	}
	
	@Override
	public final void updateSystemConfig(ContentItem config) {
		return;
	}
}
