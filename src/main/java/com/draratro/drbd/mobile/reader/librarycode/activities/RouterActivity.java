/*
 * Acts as the app's entry screen: it shows a splash, checks storage, the external database version
 * and app initialization on a background task, then walks through a chain of gate screens (EULA,
 * upgrade, external DB, region, analytics opt-in) before handing off to home, login, a web page or
 * a book. Each gate is started with startActivityForResult and a numeric request code, and
 * onActivityResult usually re-enters launchStartupActivities so the chain re-checks state after
 * every step. A declined gate finishes this activity, except that the static killedByAndroid flag
 * swallows the first such result after the class is loaded. Incoming VIEW intents are resolved to
 * a file path, copied into the Reader folder on external storage when needed, and opened, possibly
 * after on-demand activation. The needsScan and needsSync fields carry what earlier steps learned
 * into launchHomeActivity.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.draratro.drbd.mobile.reader.librarycode.DeauthorizationType;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ResourceIdConstants;
import com.draratro.drbd.mobile.reader.librarycode.SDScanManager;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.common.CertLoader;
import com.draratro.drbd.mobile.reader.librarycode.common.DeauthorizeUserInClientOnly;
import com.draratro.drbd.mobile.reader.librarycode.common.FontLoader;
import com.draratro.drbd.mobile.reader.librarycode.common.OnDemandActivationHandler;
import com.draratro.drbd.mobile.reader.librarycode.common.OnDemandActivationHandler$OnDemandActivationListenerReadingLaunch;
import com.draratro.drbd.mobile.reader.librarycode.common.PreloadContentsLoader;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.AppPreferences;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DeauthorizationCallback;
import com.draratro.drbd.mobile.reader.librarycode.util.ContentSchemeHandler;
import com.draratro.drbd.mobile.reader.librarycode.util.FileUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.MTPScanUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.ReadingActivityLauncher;
import com.draratro.drbd.reader.activation.DeviceKeys;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.preferences.NetworkPreferences;
import com.draratro.drbd.reading2.android.ReadingConfig;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.Utility;
import com.draratro.drbd.reading2.android.legacy.Errors$CoreException;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The "router" activity When the Reader app is launched, this activity is
 * launched to check conditions before launching the default activity
 * 
 */
public class RouterActivity extends SonyActivity implements OnDemandActivationHandler$OnDemandActivationListenerReadingLaunch,
		DeauthorizationCallback {

	private static final String TAG = "RouterActivity";

	/**
	 * Starts true when the class loads and is read by every decline or cancel branch in
	 * onActivityResult: the first such result is ignored and flips it to false, and later ones
	 * finish the activity. Being static, it is shared by all instances and survives recreation of
	 * this activity within the same process.
	 */
	public static boolean killedByAndroid = true;

	private AlertDialog migrationDialog = null;
	/**
	 * Set by the login, upgrade and external DB results and by a region change in no-region mode,
	 * reset to false when init completes, and read only by the delayed runnable in
	 * launchHomeActivity to pick the kind of scan.
	 */
	boolean needsScan, needsSync;
	/**
	 * False for a launch through onCreate, true once onResume re-runs init for an intent delivered
	 * through onNewIntent; launchBookReadingExternal refuses content URIs while it is true.
	 */
	private boolean fromOnNewIntent;
	/**
	 * Held so onDestroy can cancel the running task; onResume replaces it when a new intent
	 * arrives.
	 */
	private ReaderAppInitBackgroundTask initTask = null;
	/**
	 * Set by onNewIntent and consumed by the next onResume, which starts a fresh init task for the
	 * new intent.
	 */
	private boolean newIntentPending = false;
	/**
	 * Created lazily by the first book that needs activation and reused for later books; onResume
	 * and onSaveInstanceState update its saved-state flag.
	 */
	private OnDemandActivationHandler onDemandActivationHandler;

	/**
	 * Returns true only when FileUtil.copyFile finishes without throwing. On failure it shows a
	 * non-cancelable dialog whose OK button finishes the activity and returns false, so callers
	 * stop without launching the book.
	 */
	private boolean copyBookToReaderFolder(File fromFile, File toFile) {
		boolean fileCopied = false;
		try {
			FileUtil.copyFile(fromFile, toFile);
			fileCopied = true;
		} catch (Exception ex) {
			LogAdapter.errorWithException(TAG, "copyBookToReaderFolder exception: " + ex.toString(), ex);
			String errorTitle = getString(StringIds.copyErrorTitle);
			String errorMessage = getString(StringIds.copyErrorMessage);
			new AlertDialog.Builder(RouterActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false).setTitle(errorTitle).setMessage(errorMessage)
					.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LogAdapter.debug(TAG, "Exception caught while copying file to Reader folder");
							finish();
						}
					}).show();
		}
		return fileCopied;
	}

	/**
	 * Dismisses the migration dialog if it is showing.
	 */
	final void dismissMigrationDialog() {
		if (migrationDialog != null && migrationDialog.isShowing() == true) {
			LogAdapter.debug(TAG, "dismissMigrationDialog()");
			migrationDialog.dismiss();
		}
	}

	private String getFilePathFromUri(Uri uri) {
		String sFilePath = null;
		try {
			String sUri = Uri.decode(uri.toString());
			if (sUri.startsWith("file:///")) {
				// Remove "file://" from bookPath
				sFilePath = sUri.replaceFirst("file://", "");
			} else if (sUri.startsWith("file:/")) {
				// Remove "file:/" from bookPath
				sFilePath = sUri.replaceFirst("file:/", "");
			}
		} catch (Exception ex) {
			LogAdapter.errorWithException(TAG, "launchBookReadingExternal exception: " + ex.toString(), ex);
		}
		return sFilePath;
	}

	/**
	 * The EULA is skipped when it was already accepted or when SessionManager reports an S1 or S2
	 * device, even if it was never accepted there.
	 */
	private boolean isEulaNeeded() {
		boolean isEulaNeeded = true;
		if (EulaActivity.isEulaAccepted(this) || SessionManager.isS2Device() || SessionManager.isS1Device()) {
			if (EulaActivity.isEulaAccepted(this)) {
				EulaActivity.setEulaAccepted(this, true);
			}
			LogAdapter.verbose(TAG, "EULA already accepted");
			isEulaNeeded = false;
		} else {
			LogAdapter.verbose(TAG, "EULA not accepted yet");
		}
		return isEulaNeeded;
	}

	/**
	 * The decision reads the extras of getIntent() rather than the parameter;
	 * proceedToLandingScreen passes getIntent() in, so both are the same intent on that path.
	 */
	private boolean isFromNotification(Intent intent) {
		boolean isFromNotification = false;

		// Is this incoming intent from notification?
		if ((null != getIntent().getExtras()) && (null != getIntent().getExtras().getString("packageName"))) {
			// Intent is as a result of tapping on notification
			isFromNotification = true;
		}
		LogAdapter.verbose(TAG, "Intent was from notification? " + isFromNotification);
		return isFromNotification;
	}

	/**
	 * A null path, which launchBookReadingExternal passes after a failed rename, shows a toast and
	 * finishes. A notification launch goes through HomeActivity with the book forwarded; any other
	 * launch opens the book directly after the activation check, with activate set to true.
	 */
	private void launchBookReading(String bookPath, final boolean fromNotification, final int annotationID) {
		if (bookPath != null) {
			if (fromNotification) {
				// This is for the LibraryView section
				EasyTracker.getTracker().sendEvent("LibraryView", "Launch_ReadingView", "Notification", 0L);
				launchHomeActivityWithBookForward(bookPath, annotationID);
			} else {
				EasyTracker.getTracker().sendEvent("LibraryView", "Launch_ReadingView", "External", 0L);
				launchBookReadingWithOnDemandActivationCheck(null, bookPath, annotationID, true);
			}
		} else {
			EntitlementManager.showToastOnUiThread(this, StringIds.cannotOpenBook, Toast.LENGTH_LONG);
			finish();
		}
	}

	/**
	 * Resolves the intent to a local file path, then either opens the file where it lies, when it
	 * is already inside the Reader folder, or copies it there first and opens the copy. Every exit
	 * path either starts a screen, shows a finishing dialog or toast, or only logs.
	 */
	private void launchBookReadingExternal(Intent intent, boolean fromNotification, boolean fromOnNewIntent) {
		String sFilePath = "";
		int annotationID = 0;
		Uri uri;
		LogAdapter.debug(TAG, "launchBookReadingExternal: " + intent + ", extras: " + intent.getExtras());

		// Without the application instance the later calls on it cannot be made, so the method
		// only shows a toast and returns.
		if (ReaderApp.getInstance() == null) {
			EntitlementManager.showToastOnUiThread(this, StringIds.cannotOpenBook, Toast.LENGTH_LONG);
			LogAdapter.error(TAG, "Sorry! ReaderApp not yet instantiated! Try again!!");
			return;
		}

		uri = intent.getData();
		if (uri == null) {
			try {
				// An intent without data may still carry the path as an "intent" string extra.
				sFilePath = intent.getStringExtra("intent");
				LogAdapter.debug(TAG, "launchBookReading  getIntent().getData() == null, PATH is " + sFilePath);
			} catch (Exception ex) {
				LogAdapter.error(TAG, "launchBookReadingExternal exception: " + ex.toString());
			}
		} else {
			LogAdapter.debug(TAG, "launchBookReading  getIntent().getData() != null, URI is " + uri.toString());
			String scheme = intent.getScheme();
			if ("file".equals(scheme)) {
				sFilePath = getFilePathFromUri(uri);
			} else if ("content".equals(scheme)) {
				// Cannot open file as it would give Permission Denial for launching from onNewIntent()
				if (fromOnNewIntent) {
					LogAdapter.error(TAG,
							"Cannot open file as it would give Permission Denial for launching from onNewIntent()");
					EntitlementManager.showToastOnUiThread(this, StringIds.cannotOpenBook, Toast.LENGTH_LONG);
					finish();
					return;
				}

				// Get filepath using ContentSchemeHandler
				ContentSchemeHandler contentSchemeHandler = new ContentSchemeHandler(this);
				// The content handler first tries to map the URI to a file; a scheme-less result
				// is used as a plain path and a "file:" result is stripped by getFilePathFromUri.
				// When no file can be found, saveContentData stores the content itself and returns
				// that path.
				contentSchemeHandler.parseUri(uri);
				Uri fileUri = contentSchemeHandler.getFileData();
				if (fileUri != null) {
					if (fileUri.getScheme() == null) {
						sFilePath = fileUri.toString();
					} else {
						sFilePath = getFilePathFromUri(fileUri);
					}
				} else {
					sFilePath = contentSchemeHandler.saveContentData(uri);
				}
			}
		}

		try {
			// Defaults to -1 when the extra is absent; the initial 0 survives only if getIntExtra
			// throws.
			annotationID = intent.getIntExtra("annotationID", -1);
		} catch (Exception ex) {
			LogAdapter.errorWithException(TAG, "launchBookReadingExternal exception: " + ex.toString(), ex);
		}

		File rootPath = Environment.getExternalStorageDirectory();
		try {
			// The absolute path builds the copy destination, while the canonical path is used for
			// the prefix test so that an aliased or linked storage root still compares equal to
			// the source's canonical path.
			String sReaderFolder = rootPath.getAbsolutePath() + "/Reader";
			String sReaderFolderCanonicalPath = rootPath.getCanonicalPath() + "/Reader";
			String sourceFilePath, destinationFilePath;

			LogAdapter.verbose(TAG, "launchBookReadingExternal: source filePath received: " + sFilePath);

			// A null path from a missing extra or an unrecognised URI is normalised so that
			// startsWith and new File below do not throw.
			if (sFilePath == null) {
				sFilePath = "";
			}
			// Relative paths such as "Reader/a.epub", produced from "file:/Reader/a.epub", are
			// anchored at the SD card directory.
			if (sFilePath.startsWith("Reader/")) {
				sFilePath = StorageUtils.getSdCardDir() + "/" + sFilePath;
			}

			File sourceFile = new File(sFilePath);
			if (sourceFile.exists()) {

				sourceFilePath = sourceFile.getCanonicalPath();
				LogAdapter.debug(TAG, "launchBookReadingExternal: sourceFileCanonicalPath: " + sourceFilePath);
				LogAdapter.debug(TAG, "launchBookReadingExternal: destinationDirectoryCanonical: "
						+ sReaderFolderCanonicalPath);

				// Example: with a canonical root of /storage/emulated/0 the prefix is
				// /storage/emulated/0/Reader, so a source at /storage/emulated/0/Reader/a.epub is
				// opened in place. Low space here only warns, since nothing has to be copied.
				if (null != sourceFilePath && sourceFilePath.startsWith(sReaderFolderCanonicalPath)) {
					boolean hasExternalSpace = StorageUtils.hasExternalSpace(this);
					if (!hasExternalSpace) {
						EntitlementManager.showToastOnUiThread(this, StringIds.lowExternalSpace, Toast.LENGTH_LONG);
					}
					LogAdapter.verbose(TAG,
							"launchBookReadingExternal: File already in the right Reader folder. Launching with source file: "
									+ sFilePath);
					launchBookReading(sourceFilePath, fromNotification, annotationID);
				} else {
					// Outside the Reader folder a copy is required, so low external space is
					// fatal: the dialog finishes the activity.
					boolean hasExternalSpace = StorageUtils.hasExternalSpace(this);
					if (!hasExternalSpace) {
						showLowExternalMemoryDialog();
						return;
					}

					// Copy source Book to Destination directory
					destinationFilePath = sReaderFolder + "/" + sourceFile.getName();
					// The destination keeps the source file name; /Download/a.epub, for example,
					// becomes <root>/Reader/a.epub.
					LogAdapter.debug(TAG, "launchBookReadingExternal: destinationFilePath: " + destinationFilePath);
					File destinationFile = new File(destinationFilePath);
					// When a file with that name already exists, the book is copied to "tempfile"
					// first and then renamed over it, so the existing file is only replaced after
					// the copy has fully succeeded.
					if (destinationFile.exists()) {
						// File exists, so just rename
						// First copy source Book to temp directory
						String sTempFilePath = sReaderFolder + "/tempfile";
						File tmpFile = new File(sTempFilePath);
						boolean fileCopied = copyBookToReaderFolder(sourceFile, tmpFile);
						if (fileCopied) {
							// Now rename
							if (tmpFile.renameTo(destinationFile) == true) {
								LogAdapter
										.info(TAG,
												"launchBookReadingExternal: destination file exists. source copied to temp file and renamed to source filename. Launching with destination file: "
														+ destinationFilePath);
								launchBookReading(destinationFilePath, fromNotification, annotationID);
							} else {
								LogAdapter.error(TAG, "renameTo failed : from, to " + tmpFile.getCanonicalPath()
										+ ", " + destinationFile.getCanonicalPath());
								// A failed rename reuses the null-path branch of
								// launchBookReading, which shows a toast and finishes.
								launchBookReading(null, false, 0);
							}
						}
					} else {
						// Neither source File exists in Reader Folder nor destination file. Just copy
						boolean fileCopied = copyBookToReaderFolder(sourceFile, destinationFile);
						if (fileCopied == true) {
							LogAdapter.info(TAG,
									"launchBookReadingExternal: copied file successfully to Reader folder: "
											+ destinationFilePath);
							// Notify MTP/Media Scanner about the new file
							MTPScanUtil.addFileP(this, destinationFilePath);
							// The new file is reported to MTPScanUtil before reading starts, so it
							// shows up to MTP and media scans.
							launchBookReading(destinationFilePath, fromNotification, annotationID);
						}
					}
				}
			} else {
				// A missing source file sends the user to the home screen instead of finishing.
				LogAdapter.error(TAG, "File does not exist. May have been removed");
				EntitlementManager.showToastOnUiThread(this, StringIds.fileNotFound, Toast.LENGTH_LONG);
				launchHomeActivity();
			}
		} catch (IOException ex) {
			LogAdapter.errorWithException(TAG, "CanonicalPath exception: " + ex.toString(), ex);
		}
		return;
	}

	/**
	 * The scan is chosen inside the delayed runnable, from the flags at that moment: needsScan and
	 * needsSync both true while logged in runs a full scan plus entitlement fetch; needsScan true
	 * otherwise only starts a scan if idle; needsScan false starts no scan.
	 */
	private void launchHomeActivity() {
		LogAdapter.debug(TAG, "launchHomeActivity");
		LogAdapter.debug(TAG, "needsScan?: " + needsScan);
		LogAdapter.debug(TAG, "needsSync?: " + needsSync);
		LogAdapter.debug(TAG, "loggedIn()?: " + SessionManager.isLoggedIn());

		// The Handler is created on the UI thread, so the runnable runs there 350 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (needsScan && needsSync && SessionManager.isLoggedIn()) {
					SDScanManager.getInstance().runSDScanAndFetchEntitlements2();
				} else if (needsScan && !(needsSync && SessionManager.isLoggedIn())) {
					SDScanManager.getInstance().startScanIfIdle();
				}

				Intent homeActivityIntent = new Intent(RouterActivity.this, HomeActivity.class);

				// Forward a browser intent's action and data to HomeActivity
				if ("com.draratro.drbd.reader.BROWSER".equals(getIntent().getAction())) {
					LogAdapter.debug(TAG, "launchHomeActivity: " + getIntent().toString());
					// Copies only the browser intent's action and data into the HomeActivity
					// intent; its extras are not forwarded.
					homeActivityIntent.fillIn(getIntent(), Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
				}

				// Request code 0; when HomeActivity returns, onActivityResult finishes this
				// activity unless killedByAndroid is still set.
				startActivityForResult(homeActivityIntent, 0);
			}
		}, 350);
	}

	// Launching HomeActivity with forward of the book to be opened
	private void launchHomeActivityWithBookForward(String bookPath, int annotationID) {
		// HomeActivity receives the book's section, path and annotation id as extras, instead of
		// this activity starting reading itself.
		LogAdapter.debug(TAG, "launchHomeActivityWithBookForward: " + bookPath);
		String bookSection = ReadingActivityLauncher.getBookSection(bookPath);
		Intent homeActivityIntent = new Intent(this, HomeActivity.class);
		homeActivityIntent.putExtra("opensection", bookSection);
		homeActivityIntent.putExtra("openbookpath", bookPath);
		homeActivityIntent.putExtra("openbookannotationid", annotationID);
		startActivityForResult(homeActivityIntent, 0);
	}

	/**
	 * Request code 5; its result is handled in onActivityResult, where any other outcome than the
	 * two handled ones finishes this activity.
	 */
	private void launchLoginActivity() {
		try {
			LogAdapter.debug(TAG, "launchLoginActivity");
			final Intent loginActivityIntent = new Intent(this, LoginActivity.class);
			startActivityForResult(loginActivityIntent, 5);
		} catch (Exception ex) {
			LogAdapter.errorWithException(TAG, "launchLoginActivity: Exception - " + ex.toString(), ex);
		}
	}

	/**
	 * Central step of the startup chain, re-entered after the EULA, region, upgrade and external
	 * DB screens return. Each pass re-evaluates the state, so a gate that was satisfied is skipped
	 * and the next one is shown, until proceedToLandingScreen is reached.
	 */
	private void launchStartupActivities() {
		if (isEulaNeeded() == true) {
			Intent eulaActivityIntent = new Intent(this, EulaActivity.class);
			LogAdapter.debug(TAG, "launch EulaActivity");
			startActivityForResult(eulaActivityIntent, 7);
		} else {
			// Initialize and open Book DB.
			BookDbOperation.getInstance().closeBookDB();
			// The book DB is closed before it is initialised so that every re-entry works with a
			// freshly opened database rather than opening it twice.
			BookDbOperation.getInstance().initBookDB(this);

			// The external book DB is only opened when no upgrade is pending.
			if (SessionManager.getInstance().isActive()) {
				// For a logged-in user whose upgrade deletes vendor content, a non-cancelable
				// dialog with only a proceed button is shown, so the upgrade screen is the only
				// way forward.
				if (SessionManager.isLoggedIn() && SessionManager.needsVendorContentDeletionsOnUpgrade2()) {
					// Ask for the user's consent before deleting content on upgrade.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(StringIds.migrationTitle)
							.setMessage(StringIds.migrationMessage)
							.setCancelable(false)
							.setPositiveButton(StringIds.migrationProceed,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dismissMigrationDialog();
											Intent upgradeActivityIntent = new Intent(RouterActivity.this,
													UpgradeActivity.class);
											LogAdapter.debug(TAG, "launchUpgradeActivity");
											startActivityForResult(upgradeActivityIntent, 37);
										}
									});

					// Kept in the field so dismissMigrationDialog can close it before the upgrade
					// screen starts.
					migrationDialog = builder.create();
					migrationDialog.show();
				} else {
					Intent upgradeActivityIntent = new Intent(this, UpgradeActivity.class);
					LogAdapter.debug(TAG, "launchUpgradeActivity");
					startActivityForResult(upgradeActivityIntent, 37);
				}

			} else {
				ExternalBookDbOperation externalBookDB = ExternalBookDbOperation.getInstance();
				externalBookDB.closeExternalBookDB();
				ExternalBookDbOperation.getInstance().initExternalBookDB(this);
				boolean isLoading = SessionManager.getInstance().isLoadingFlag();
				boolean isSaving = SessionManager.getInstance().isSavingFlag();

				// A pending load or save on the external DB routes to SDCardInsertActivity with
				// request code 38; its result re-enters this method.
				if (isLoading || isSaving) {
					LogAdapter.debug(TAG, "launchExtSDUpgradeActivity: needsExtDbupgrade: "
							+ SessionManager.getInstance().isLoadingFlag() + " , needsSync:"
							+ SessionManager.getInstance().isSavingFlag());
					Intent extSDUpgradeActivityIntent = new Intent(this, SDCardInsertActivity.class);
					startActivityForResult(extSDUpgradeActivityIntent, 38);
				}

				else {
					RegionSettings2 regionSettings = ReaderApp.getInstance().getRegionManager();
					// The region code is processed before the country-list version check that
					// follows.
					regionSettings.processRegionCode(this);
					boolean isCountryListVersionDifferent = false;
					// The follow-up activities are started after a 200ms delay.
					isCountryListVersionDifferent = regionSettings.isCountryListVersionDifferent(this);
					// A changed country list opens the region dialog with request code 36; on
					// RESULT_OK the chain is re-entered.
					if (isCountryListVersionDifferent) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								LogAdapter.debug(TAG, "launchRegionSettings");
								Intent regionSettingsIntent = new Intent(RouterActivity.this,
										RegionSettingsDialogActivity.class);
								startActivityForResult(regionSettingsIntent, 36);
							}
						}, 200);
					} else if (SessionManager.isUserDataTrackingDisabled()
							&& RegionSettings2.getInstance().isGoogleAnalyticsSupported()) {
						// Request code 41; a RESULT_OK from this opt-in screen goes straight to
						// proceedToLandingScreen without re-running the chain.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								LogAdapter.debug(TAG, "launchGoogleAnalyticsSettingsActivity");
								Intent gaSettingsIntent = new Intent(RouterActivity.this,
										GoogleAnalyticsOptionDialogActivity.class);
								startActivityForResult(gaSettingsIntent, 41);
							}
						}, 200);
					} else {
						proceedToLandingScreen();
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogAdapter.debug(TAG, "**********   onActivityResult   ********** requestCode: " + requestCode
				+ ", resultCode: " + resultCode + ", killedByAndroid: " + killedByAndroid);

		switch (requestCode) {
		case 7:
			LogAdapter.verbose(TAG, "requestCode == PROCEED_TO_EULA_SCREEN");
			switch (resultCode) {
			case RESULT_OK:
				LogAdapter.verbose(TAG, "EULA accepted");
				// isEulaNeeded now returns false, so this pass continues to the DB and upgrade
				// steps.
				launchStartupActivities();
				break;
			default:
				if (killedByAndroid == true) {
					LogAdapter.verbose(TAG, "killedByAndroid is true, not finishing");
					killedByAndroid = false;
				} else {
					LogAdapter.verbose(TAG, "EULA declined, finishing");
					finish();
				}
				break;
			}
			break;

		case 5:
			LogAdapter.verbose(TAG, "requestCode == PROCEED_TO_LOGIN_SCREEN");
			switch (resultCode) {
			case RESULT_OK:
				// A fresh login asks launchHomeActivity for a full scan plus sync.
				needsScan = true;
				needsSync = true;
				launchHomeActivity();
				break;
			// Result code 77 goes home without setting the scan or sync flags.
			case 77:
				launchHomeActivity();
				break;
			default:
				if (killedByAndroid == true) {
					LogAdapter.verbose(TAG, "killedByAndroid is true, not finishing");
					killedByAndroid = false;
				} else {
					finish();
				}
				break;
			}
			break;
		case 36:
			LogAdapter.verbose(TAG, "requestCode == PROCEED_TO_REGION_SETTINGS_SCREEN");
			switch (resultCode) {
			case RESULT_OK:
				// Region Settings Dialog is only shown if SessionManager.isActive() is not true
				// Thereafter, check isLoadingFlag and isSavingFlag 
				// If either is true, then show SDCard dialog, else 
				// If Google Analytics is supported, check for isUserDataTrackingDisabled and show GA activity, else
				// Proceed to landing screen
				launchStartupActivities();
				break;
			default:
				if (killedByAndroid == true) {
					LogAdapter.verbose(TAG, "killedByAndroid is true, not finishing");
					killedByAndroid = false;
				} else {
					finish();
				}
				break;
			}
			break;
		case 37:
			LogAdapter.verbose(TAG, "requestCode == PROCEED_TO_UPGRADE_SCREEN");
			switch (resultCode) {
			case RESULT_OK:
				// Only a successful upgrade sets the flags, but the forced-logout check below runs
				// for every result.
				needsScan = true;
				needsSync = true;
				break;
			default:
				break;
			}
			if (requireForcedLogout()) {
				DeauthorizeUserInClientOnly deauthUser = DeauthorizeUserInClientOnly.getInstance();
				// This activity is the callback, so the outcome arrives in onResult, which
				// restarts the app or finishes.
				deauthUser.deauth(this, this);
			} else {
				launchStartupActivities();
			}
			break;
		case 38:
			LogAdapter.verbose(TAG, "requestCode == PROCEED_TO_UPGRADE_EXTDB_SCREEN");
			switch (resultCode) {
			case RESULT_OK:
				// A successful external DB step requests a scan only, not a sync.
				needsScan = true;
				break;
			default:
				break;
			}
			launchStartupActivities();
			break;
		case 0:
			LogAdapter.verbose(TAG, "requestCode == PROCEED_TO_HOME_SCREEN");
			if (killedByAndroid == true) {
				LogAdapter.verbose(TAG, "not finishing");
				killedByAndroid = false;
			} else
				finish();
			break;
		case 2:
		case 30:
			LogAdapter.verbose(TAG, "requestCode == PROCEED_TO_BOOKREADING_SCREEN");
			// Results from the reading screens are passed on to ReadingActivityLauncher before
			// this activity decides whether to finish.
			ReadingActivityLauncher.onReadingActivityResult(this, requestCode, resultCode, data);
			if (killedByAndroid == true) {
				LogAdapter.verbose(TAG, "killedByAndroid is true, not finishing");
				killedByAndroid = false;
			} else
				finish();
			break;
		case 40:
			LogAdapter.verbose(TAG, "requestCode == PROCEED_TO_WEBVIEW");
			if (killedByAndroid == true) {
				LogAdapter.verbose(TAG, "killedByAndroid is true, not finishing");
				killedByAndroid = false;
			} else {
				finish();
			}
			break;
		case 41:
			LogAdapter.verbose(TAG, "requestCode == PROCEED_TO_GOOGLE_ANALYTICS_SETTINGS_SCREEN");
			switch (resultCode) {
			case RESULT_OK:
				proceedToLandingScreen();
				break;
			default:
				if (killedByAndroid == true) {
					LogAdapter.verbose(TAG, "killedByAndroid is true, not finishing");
					killedByAndroid = false;
				} else {
					finish();
				}
				break;
			}
			break;
			
		default:
			// Unknown request codes always finish, whatever the result code is.
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored on this screen.
	}

	@Override
	public void onConfigurationChanged(Configuration value) {
		LogAdapter.debug(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(value);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogAdapter.debug(TAG, "onCreate: getIntent(): " + getIntent().toString());
		WebStoreActivity.clearCache(this);
		// Restore variables from savedInstanceState.
		if (savedInstanceState != null) {
			LogAdapter.verbose(TAG, "bundle savedInstanceState: state:" + savedInstanceState.getString("RAsaveKey"));
			// The key is written only by onSaveInstanceState, so its presence means the activity
			// is being recreated. The app is then initialised synchronously and onCreate returns
			// without the splash or init task, leaving the flow to the results that come back.
			if (savedInstanceState.containsKey("RAsaveKey")) {
				// Check ReaderApp init.
				ReaderApp readerapp = ReaderApp.getInstance();
				if (readerapp != null && readerapp.isInitialized() == false) {
					LogAdapter.debug(TAG, "init from savedinstance in onCreate()");
					readerapp.initForProcess(); // Init Reader App.
				}

				setTheme(ResourceIdConstants.appTheme);
				super.onCreate(savedInstanceState);
				return; // Nothing to do if savedInstanceState contains data from onSaveInstance().
			}
		}

		// The theme is set before super.onCreate so that it applies to the window the activity
		// creates.
		setTheme(ResourceIdConstants.appTheme);
		super.onCreate(savedInstanceState);
		ReaderApp.getInstance().getRegionManager();
		ReaderApp.getInstance().getPreferences();
		setSplashScreen();
		fromOnNewIntent = false;

		// The task reports back through onPostExecute on the UI thread, which calls
		// onAppInitBackgroundTaskComplete.
		initTask = new ReaderAppInitBackgroundTask(this, this);
		initTask.execute();

	}

	@Override
	protected void onDestroy() {
		LogAdapter.verbose(TAG, "onDestroy: isFinishing: " + isFinishing() + ", killedByAndroid: " + killedByAndroid);

		// Stop SDScan and Sync operations if any
		SDScanManager sdScanManager = SDScanManager.getInstance();
		// Scans and syncs started by launchHomeActivity are stopped together with this activity.
		sdScanManager.cancelOnAppDestroy();

		if (null != initTask) {
			// AsyncTask does not call onPostExecute for a cancelled task, so a late result cannot
			// start screens on a destroyed activity.
			initTask.cancel(true);
			initTask = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes proceedToLandingScreen, isFromNotification and
		// launchHomeActivity read the new intent.
		setIntent(intent);

		// The init task for this intent is run from onResume(); remember that
		// the intent arrived through onNewIntent.
		LogAdapter.debug(TAG, "onNewIntent: " + intent);

		newIntentPending = true;
	}

	@Override
	protected void onPause() {
		LogAdapter.info(TAG, "onPause()");
		super.onPause();
	}

	private void proceedToLandingScreen() {
		// Runs after every gate has passed. It records the region state, then picks exactly one
		// destination from the current intent, checked in order: VIEW intent, browser action,
		// external-URL extra, home when logged in or in no-region mode, otherwise login.
		String currentRegionCode = ReaderApp.getInstance().getRegionManager().getRegionCodeFromPreferences(this);
		LogAdapter.verbose(TAG, "proceedToLandingScreen: currentRegionCode: \"" + currentRegionCode + "\"");
		SessionManager.sendRegionInfo(currentRegionCode);
		boolean isnoRegion = false;
		// The code "--" puts the app into no-region mode; any other value clears it.
		if ("--".equals(currentRegionCode)) {
			ReaderApp.getInstance().setNoRegion(true);
			isnoRegion = true;
		} else {
			ReaderApp.getInstance().setNoRegion(false);
		}

		Intent intent = getIntent();
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
			LogAdapter.debug(TAG, "launchBookReadingExternal: isFromOnNewIntent : " + fromOnNewIntent);
			launchBookReadingExternal(intent, isFromNotification(intent), fromOnNewIntent);
		} else if(intent != null && "com.draratro.drbd.reader.BROWSER".equals(intent.getAction())) {
			LogAdapter.debug(TAG, "proceedToLandingScreen: ACTION_BROWSER: " + intent);
			WebStoreActivity.launchUrlFromExternalApp(this, intent.getDataString());
		} else if(intent != null && intent.hasExtra("com.draratro.drbd.reader.URL_FROM_EXTERNAL_APP")) {
			LogAdapter.debug(TAG, "proceedToLandingScreen: EXTRA_URL_FROM_EXTERNAL_APP: " + intent);
			String url = intent.getStringExtra("com.draratro.drbd.reader.URL_FROM_EXTERNAL_APP");
			Intent webIntent = new Intent(this, WebStoreActivity.class);
			webIntent.setData(Uri.parse(url));
			// These flags are extras read by WebStoreActivity; the page result comes back as
			// request code 40, which finishes this activity.
			webIntent.putExtra("skip.uri.conversion", true);
			webIntent.putExtra("authorize.url", true);
			webIntent.putExtra("from.external.app", true);
			LogAdapter.debug(TAG, "proceedToLandingScreen: WebStoreActivity intent: " + webIntent);
			startActivityForResult(webIntent, 40);
		} else if (intent != null && (SessionManager.isLoggedIn() || isnoRegion)) {
			LogAdapter.debug(TAG, "proceedToLandingScreen: launchHomeActivity: " + intent);
			boolean regionSettingsChanged = intent.getBooleanExtra("RegionsSettingsChanged", false);
			// Changing the region while in no-region mode requests a scan, but not a sync.
			if (isnoRegion && regionSettingsChanged) {
				needsScan = true;
			}
			launchHomeActivity();
		} else {
			LogAdapter.debug(TAG, "processPackageUpgradeAndMoveToNextScreen: launchLoginActivity: " + intent);
			launchLoginActivity();
		}
	}

	// Check if action needs to be taken
	private boolean requireForcedLogout() {
		// Called after the upgrade screen returns. For a logged-in user with the MARLIN DRM type
		// it is true when "uInfo" is set but "uInfo2" is empty; for other DRM types it follows the
		// vendor-content deletion check. Logged-out users always get false.
		boolean forcedLogout = false;

		ConfigPreferences configPrefs = ConfigPreferences.getInstance();
		DrmType drmType = DrmManager.getInstance().getDrmType();

		if (SessionManager.isLoggedIn()) { // User is logged in
			// if device id migration has completed but backup of
			// uInfo2 hasn't been done. (deauthorize corner case)
			if (drmType == DrmType.MARLIN) {
				// If the user is a marlin user.
				final String uinfo2 = configPrefs.getStringValue("uInfo2");
				String uinfo = configPrefs.getStringValue("uInfo");
				if (!TextUtils.isEmpty(uinfo) && // uinfo stored
						TextUtils.isEmpty(uinfo2)) { // uinfo2 empty
					// Remove uinfo.
					configPrefs.setStringValue("uInfo", null);
					// "uInfo" is cleared before returning true, so a second call for the same
					// state returns false.
					forcedLogout = true;
				} else {
					forcedLogout = false;
				}
			} else {
				// DRM type is not MARLIN.
				// Check if content needs to be deleted on upgrade
				forcedLogout = SessionManager.needsVendorContentDeletionsOnUpgrade2();
			}
		} else {
			// Not logged in. Do nothing (forcedLogout is already false)
			forcedLogout = false;
		}

		LogAdapter.verbose(TAG, "requireForcedLogout(): " + forcedLogout);

		return forcedLogout;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the saved-state flag set in onSaveInstanceState and lets the handler run any
		// dialogs it deferred while that flag was set.
		if (onDemandActivationHandler != null) {
			onDemandActivationHandler.setSaveInstance(false);
			onDemandActivationHandler.processDeferredDialogs();
		}
		// A pending new intent gets a full init pass with fromOnNewIntent set, the same way
		// onCreate starts one.
		if (newIntentPending) {
			newIntentPending = false;
			fromOnNewIntent = true;
			initTask = new ReaderAppInitBackgroundTask(this, this);
			initTask.execute();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save bundle data in order to check restoring from contents.
		LogAdapter.verbose(TAG, "onSaveInstanceState() , saving string.");
		// This marker is what onCreate checks to take the restore path.
		outState.putString("RAsaveKey", "RAsaveValue");
		super.onSaveInstanceState(outState);
		// Tells the activation handler that instance state has been saved; onResume clears the
		// flag again.
		if (onDemandActivationHandler != null)
			onDemandActivationHandler.setSaveInstance(true);
	}

	@Override
	protected void onStop() {
		LogAdapter.info(TAG, "onStop");
		super.onStop();
	}

	private void setSplashScreen() {
		// requestWindowFeature must come before setContentView, so the title bar is removed first;
		// combo builds use their own splash layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// set splash image
		if (ReaderAppInfo.getReaderStoreInfo().isCombo()) {
			setContentView(LayoutIds.comboSplash);
		} else {
			setContentView(LayoutIds.splash);
		}
	}

	/**
	 * Shown when init or preprocessing fails; it cannot be cancelled and its only button finishes
	 * this activity.
	 */
	private void showAppInitFailureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringIds.errorTitle).setMessage(StringIds.appInitFailure).setCancelable(false)

		.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish(); // Close RouterActivity
			}
		});
		builder.create().show();
	}

	/**
	 * Used only when a book must be copied into the Reader folder and there is not enough external
	 * space.
	 */
	private void showLowExternalMemoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringIds.errorTitle).setMessage(getString(StringIds.lowExternalMemory)).setCancelable(false)

		.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Close RouterActivity
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Shown when the init check finds too little internal space; the only way out finishes this
	 * activity.
	 */
	private void showLowMemoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringIds.errorTitle).setMessage(StringIds.lowInternalMemory).setCancelable(false)

		.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Close RouterActivity
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shown when the external book DB has a newer version; the only way out finishes this
	 * activity.
	 */
	private void showNewerExternalDBDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringIds.errorTitle).setMessage(StringIds.newerExternalDb).setCancelable(false)

		.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Close RouterActivity
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showSdCardBadDialog() {
		ReaderApp readerApp = ReaderApp.getInstance();
		// With keep-alive set, only a toast is shown, the flag is cleared and the activity
		// finishes. Otherwise a cancelable dialog is shown whose cancel and OK both finish.
		if (readerApp != null && readerApp.isKeepAlive() == true) {
			Toast.makeText(RouterActivity.this, getResources().getString(StringIds.sdCardUnavailable), Toast.LENGTH_LONG).show();
			readerApp.setKeepAlive(false);
			finish();
		} else {
			AlertDialog.Builder badAlert = new AlertDialog.Builder(this);

			badAlert.setTitle(StringIds.sdCardBadTitle).setMessage(StringIds.sdCardBadMessage).setCancelable(true)

			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Exit application
					finish();
				}
			}).setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Exit application
					finish();
				}
			});
			AlertDialog alert = badAlert.create();
			alert.show();
		}
	}

	private void showSystemSettingChangedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringIds.errorTitle).setMessage(StringIds.systemSettingChanged).setCancelable(false)

		.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				EntitlementManager entManager = EntitlementManager.getInstance();
				// Deauthorization reports back through onResult, which restarts the app on success
				// or finishes otherwise.
				entManager.startDeauthorization(RouterActivity.this, DeauthorizationType.NONE, RouterActivity.this);
			}
		});
		builder.create().show();
	}

	@Override
	public void finish() {

		LogAdapter.verbose(TAG, "finish(), killedByAndroid: " + killedByAndroid);
		super.finish();
	}

	/**
	 * Loads fonts, preload contents and the SSL certificate on first run or
	 * after an app update.
	 * 
	 * @return false if any of the loaders failed
	 */
	final boolean preprocessForAppLaunch() {
		// Called from the background task. On the first run and after a version change it runs the
		// loaders in a fixed order (font, store preload, third-party preload, certificate) and
		// stops at the first failure. The app version is stored only when every step succeeds, so
		// a failed run is retried on the next launch.
		boolean result = true;
		// Compare the current version prefs with the latest version.
		final String latestVersion = NetworkPreferences.getInstance().getAppVersion();
		Context appContext = SessionManager.getAppContext();
		if ( AppPreferences.isFirstRun(appContext) ) {
			// Loading Font
			FontLoader fontLoader = new FontLoader(appContext);
			PreloadContentsLoader preloadContentsLoader = new PreloadContentsLoader(appContext);
			CertLoader certLoader = new CertLoader(appContext);
			if ( fontLoader.loadFont() == false ) {
				LogAdapter.warning(TAG, "loading Font is failed.");
				result = false;
			} else {
				// Loading Preload Contents for ReaderStore
				if ( preloadContentsLoader.loadPreloadContentsForST() == false ) {
					LogAdapter.warning(TAG, "loading Preload for ST is failed.");
					result = false;
				} else {
					// Loading Preload Contents for 3rdParty
					if ( preloadContentsLoader.loadPreloadContents() == false ) {
						LogAdapter.warning(TAG, "loading Preload for 3rdParty is failed.");
						result = false;
					} else {
						// Copy the SSL certificate.
						if (certLoader.loadCert() == false) {
							LogAdapter.warning(TAG, "loading SSL cert file is failed.");
							result = false;
						} else {
							ConfigPreferences.getInstance().setStringValue(DeviceKeys.deviceVersionKey, latestVersion);
							// The first-run flag is cleared only after every loader has succeeded.
							AppPreferences.setFirstRunComplete(appContext);
						}
					}
				}
			}
		} else {
			// Compare app version with previous. when an app is updated, try to reload these resources.
			String currentVersion = ConfigPreferences.getInstance().getStringValue(DeviceKeys.deviceVersionKey);

			// Nothing is reloaded when the stored version matches, and the method then returns
			// true.
			if(!latestVersion.equals(currentVersion)) {
				FontLoader fontLoader = new FontLoader(appContext);
				PreloadContentsLoader preloadContentsLoader = new PreloadContentsLoader(appContext);
				CertLoader certLoader = new CertLoader(appContext);
				// Loading Font
				if ( fontLoader.loadFont() == false ) {
					LogAdapter.warning(TAG, "loading Font is failed.");
					result = false;
				} else {
					// Loading Preload Contents for ReaderStore
					if ( preloadContentsLoader.loadPreloadContentsForST() == false) {
						LogAdapter.warning(TAG, "loading Preload for ST is failed.");
						result = false;
					} else {
						// Combo builds do not load the third-party preload contents.
						boolean is_combo = ReaderAppInfo.getReaderStoreInfo().isCombo();
						// For combo builds the condition short-circuits, so the third-party
						// preload is skipped and the certificate is loaded directly.
						if ( (is_combo) || 
								(!is_combo && (preloadContentsLoader.loadPreloadContents() == true)) ) {
							if (certLoader.loadCert() == false) {
								LogAdapter.warning(TAG, "loading SSL cert file is failed.");
								result = false;
							} else {
								ConfigPreferences.getInstance().setStringValue(DeviceKeys.deviceVersionKey, latestVersion);
								// Reset the entitlement sync time.
								ConfigPreferences.getInstance().setStringValue("entitlementsynctime", "");
							}
						} else {
							LogAdapter.warning(TAG, "loading Preload for 3rdParty is failed.");
							result = false;
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public void launchBookReadingWithOnDemandActivationCheck(Book book, String bookPath, int annotationId,
			boolean activate) {
		// When activation is required, the handler is created once and reused; otherwise reading
		// starts in the background right away. The Book argument is never forwarded, only the
		// path.
		if (ReadingActivityLauncher.isActivationRequired(RouterActivity.this, bookPath)) {
			if (onDemandActivationHandler == null) {
				onDemandActivationHandler = new OnDemandActivationHandler(RouterActivity.this, RouterActivity.this);
			}
			onDemandActivationHandler.startActivation(onDemandActivationHandler, null /* Book */, bookPath, annotationId, activate);
		} else {
			ReadingActivityLauncher.launchBookReadingBackground(RouterActivity.this, null /* Book */, bookPath,
					annotationId);
		}
	}

	@Override
	public void onDemandActivationResult(boolean success, Book book, String bookPath, int annotationId) {
		// On success the check runs again with activate set to false; a failed activation finishes
		// this activity.
		if (success) {
			launchBookReadingWithOnDemandActivationCheck(null /* Book */, bookPath, annotationId, false);
		} else {
			finish();
		}
	}

	@Override
	public void onResult(boolean success) {
		// Called by the deauthorization started after an upgrade or from the system-setting
		// dialog.
		if (success) {
			ReaderApp.getInstance().restartWithService();
		} else {
			finish();
		}
	}

	/**
	 * Results of the app init background task.
	 */
	private enum AppInitBackgroundTaskResult {
		/**
		 * AppLaunchDelay is the default result, returned when the app was already initialised;
		 * AppLaunch means it was just initialised in the background.
		 */
		AppInitFailure, AppLaunch, AppLaunchDelay, ShowSdCardBadDialog, ShowLowMemoryDialog, ShowNewerExternalDBDialog, ShowSystemSettingChangedDialog
	}

	/**
	 * AsyncTask that checks the storage state and initializes the app in the
	 * background, then reports the result back to this activity.
	 */
	private class ReaderAppInitBackgroundTask extends AsyncTask<Object, Object, AppInitBackgroundTaskResult> {
		/**
		 * Keeps the activity reference so the background work can call preprocessForAppLaunch and
		 * the result can be delivered to it.
		 */
		final RouterActivity activity;
		Context context;

		public ReaderAppInitBackgroundTask(RouterActivity activity, Context context) {
			super();
			this.activity = activity;
			this.context = context;
		}

		@Override
		protected AppInitBackgroundTaskResult doInBackground(Object... arg0) {
			return checkAppState();
		}

		private AppInitBackgroundTaskResult checkAppState() {
			// The checks run in order and the first one that fails decides the result: external
			// storage mounted, internal space, newer external DB, then initialisation. When all
			// pass and the app is already initialised, the default AppLaunchDelay is returned.
			AppInitBackgroundTaskResult defaultState = AppInitBackgroundTaskResult.AppLaunchDelay;

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
				LogAdapter.debug(TAG, "SDCard is bad from routerActivity");
				defaultState = AppInitBackgroundTaskResult.ShowSdCardBadDialog;

			} else if (StorageUtils.isInternalSpaceAvailable(context) == false) {
				LogAdapter.debug(TAG, "Not enough internal memory space from routerActivity");
				defaultState = AppInitBackgroundTaskResult.ShowLowMemoryDialog;
			} else if (ExternalBookDbOperation.getInstance().checkNewerExternalBookDBversion()) {
				LogAdapter.debug(TAG, "newer externaldb found from routerActivity");
				defaultState = AppInitBackgroundTaskResult.ShowNewerExternalDBDialog;
			} else if (!ReaderApp.getInstance().isInitialized()) {
				LogAdapter.debug(TAG, "Trying ReaderApp init");
				// After a successful init, a preprocessing failure turns the result into
				// AppInitFailure; only after that is the activation of a logged-in user checked.
				if (ReaderApp.getInstance().initInBackground()) {
					defaultState = AppInitBackgroundTaskResult.AppLaunch;
					if (!activity.preprocessForAppLaunch()) {
						defaultState = AppInitBackgroundTaskResult.AppInitFailure;
					} else {
						// For a logged-in user, check that the activation is still valid
						if (SessionManager.isLoggedIn()) {
							ReadingEnums.DRMType readingDrm;
							DrmType drmType = DrmManager.getInstance().getDrmType();
							// DrmType.MARLIN maps to the reading engine's Marlin type, and every
							// other DRM type maps to ACS4.
							if (drmType == DrmType.MARLIN) {
								readingDrm = ReadingEnums.DRMType.Marlin;
							} else {
								readingDrm = ReadingEnums.DRMType.ACS4;
							}
							try {
                                if (!ReadingConfig.hasValidActivation(readingDrm))
                                    defaultState = AppInitBackgroundTaskResult.ShowSystemSettingChangedDialog;
							} catch (Errors$CoreException e) {
								LogAdapter.verbose(TAG, Utility.stack2string(e));
								// A core exception during the check is treated the same way as an
								// invalid activation.
								defaultState = AppInitBackgroundTaskResult.ShowSystemSettingChangedDialog;
							}
						}
					}
				} else {
					defaultState = AppInitBackgroundTaskResult.AppInitFailure;
				}
			}

			return defaultState;

		}

		@Override
		protected void onPostExecute(final AppInitBackgroundTaskResult result) {
			super.onPostExecute(result);
			LogAdapter.debug(TAG, "onPostExecute: result is -> " + result);

			// When the app was already initialised, the result is delivered after 1000 ms, so the
			// splash stays up for about a second. The Timer fires on its own thread, so the call
			// is posted back with runOnUiThread and the timer is cancelled after its single run.
			if (result == AppInitBackgroundTaskResult.AppLaunchDelay) {
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.onAppInitBackgroundTaskComplete(result);
							}
						});
						timer.cancel();
					}
				}, 1000);
			} else {
				activity.onAppInitBackgroundTaskComplete(result);
			}

		}
	}

	/**
	 * Runs on the UI thread with the task's result: failures open their dialogs, while both launch
	 * results complete initialisation and start the gate chain.
	 */
	final void onAppInitBackgroundTaskComplete(AppInitBackgroundTaskResult result) {
		LogAdapter.debug(TAG, "onAppInitBackGroundComplete: " + result);
		switch (result) {
		case ShowSdCardBadDialog:
			LogAdapter.debug(TAG, "SDCard is bad from routerActivity");
			showSdCardBadDialog();
			break;
		case ShowLowMemoryDialog:
			LogAdapter.debug(TAG, "Not enough internal memory space from routerActivity");
			showLowMemoryDialog();
			break;
		case ShowNewerExternalDBDialog:
			LogAdapter.debug(TAG, "Newer external db on sd card found from routerActivity");
			showNewerExternalDBDialog();
			break;
		case AppLaunch:
		case AppLaunchDelay:
			LogAdapter.debug(TAG, "Launching ReaderApp initialization");
			ReaderApp.getInstance().completeInitialization();
			// The flags are reset before the chain starts, so only results gathered during this
			// run can request a scan or sync.
			needsScan = false;
			needsSync = false;
			launchStartupActivities();
			break;
		case AppInitFailure:
			LogAdapter.debug(TAG, "App Init FAILURE");
			showAppInitFailureDialog();
			break;
		case ShowSystemSettingChangedDialog:
			LogAdapter.debug(TAG, "Syste setting has been changed.");
			showSystemSettingChangedDialog();
			break;
		default:
			LogAdapter.debug(TAG, "Default case: UNHANDLED");
			break;
		}
		return;
	}
}
