package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.Context;

import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.preferences.NetworkPreferences;

import java.io.File;

/*
* Utilities for Device DeRegistration.
* Clear/reset database tables on deauth
*/
public class DeauthUtil
{
	private static final String logTag = DeauthUtil.class.getSimpleName();

	/**
	 * Recursively delete the "nphome" folder in the application data directory.
	 */
	public static void deleteNpHomeDirectory() {
		NetworkPreferences networkPreferences = NetworkPreferences.getInstance();
		Context packageContext = networkPreferences.getContext();
		String appDataDir = packageContext.getApplicationInfo().dataDir;

		String dirName = appDataDir + "/nphome";
		LogAdapter.verbose(logTag, "Forced deauth for upgrade: deleting directory: " + "\"" + dirName + "\"");
		// The result is only logged, and a failed delete does not stop the caller.
		boolean success = FileSystem.deleteDirectory(new File(dirName));
		LogAdapter.verbose(logTag, "deleteNpHomeDirectory: done deleting directory(success=" + success + "): " + "\"" + dirName + "\"");
	}

	public static void resetConfigAndDatabase() {
		// Account data is cleared before the config flag and database tables are reset.
		SessionManager.clearAccountData();

		// Clear the upgrade-from-M2 flag.
		ConfigPreferences cfg = ConfigPreferences.getInstance();
		cfg.setBoolValue("IsUpgradeFromM2", false);

		updateDbTablesOnReset();
	}

	public static void updateDbTablesOnReset() {
		try {
			// Any failure here is swallowed so the deauth step below still runs.
			RecommendationDbOperation.getInstance().deleteTable();
		} catch (Exception e1) {
			// Failure to clear recommendations is ignored.
		}
		
		// The recommendation table is cleared either way, but book deauth runs only when
		// needsVendorContentDeletionsOnUpgrade2() is false.
		if (!SessionManager.needsVendorContentDeletionsOnUpgrade2()) {
			BookUtils.doDeauth(false);
		}
	}
}
