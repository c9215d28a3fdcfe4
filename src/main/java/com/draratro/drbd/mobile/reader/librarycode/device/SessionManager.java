package com.draratro.drbd.mobile.reader.librarycode.device;

import android.content.Context;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.draratro.drbd.java.crypto.AesCrypto;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.util.FileUtil;
import com.draratro.drbd.reader.activation.DeviceKeys;
import com.draratro.drbd.reader.activation.StoreOpsFactory;
import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.android.hardware.Device;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.device.DeviceIdentity;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.app.ReaderAppKeys;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.MarlinMode;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.preferences.NetworkPreferences;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;

import java.io.File;
import java.util.HashMap;

/**
 * Keeps per-session state on one lazily created instance and offers static helpers that read and
 * write the shared preference stores.
 */
public class SessionManager
{
	private static final String TAG = SessionManager.class.getSimpleName();
	private static SessionManager instance = null;
	/**
	 * Set by init. isS1Device and isS2Device pass it to Device, so init must run before either of
	 * them is first called.
	 */
	private static Context appContext;
	/**
	 * null means not yet checked. Once a result is stored it is reused for the rest of the
	 * process.
	 */
	private static Boolean s1DeviceCache = null;
	private static Boolean s2DeviceCache = null;

	// SherlockFragmentActivity contexts
	private SherlockFragmentActivity activity;

	// Android contexts
	private Context context;
	private String storeCode = null;
	private boolean active = false;
	private int position = 0;
	private boolean loadingFlag = false;
	private boolean savingFlag = false;

	/** Simple constructor */
	private SessionManager()	{}

	public static void init(final Context context)
	{
		// Keeps the application context rather than the one passed in, so this static field does
		// not hold on to a short-lived Activity.
		SessionManager.appContext = context.getApplicationContext();
	}
		
	/**
	 * Clears any saved login credentials.
	 *
	 */
	public static void clearAccountData() 	
	{	
		// Runs before the token is blanked, so the device info it sends still carries the current
		// token.
		setLoginResult(false);
		
		NetworkPreferences networkPrefs = NetworkPreferences.getInstance();
		networkPrefs.setStringValue("adobeGUID", "");
		networkPrefs.setSecuredString("accessToken", "");
		networkPrefs.setSecuredString("accessSecret", "");
		networkPrefs.setSecuredString(DeviceKeys.tokenKey, "");

		ConfigPreferences configPrefs = ConfigPreferences.getInstance();
		configPrefs.setStringValue("download_entitlements", "");
		configPrefs.setStringValue("download_google_books", "");	
		configPrefs.setStringValue("entitlementsynctime", "");	
		configPrefs.setStringValue("RECOMMENDATION_HASH", "");

	}
	
	/**
	 * Gets the entitlement sync timestamp.
     * <p>
	 * @return The timestamp (can be null).
	 */
	public static String getEntitlementSyncTime()
	{	
		ConfigPreferences prefs = ConfigPreferences.getInstance();
		String value = prefs.getStringValue("entitlementsynctime");
		
		return value;
	}
	
	/**
	 * Sets the entitlement sync timestamp.
     * <p>
	 * @param value The timestamp to set.
	 */
	public static void setEntitlementSyncTime(final String value)
	{	
		ConfigPreferences prefs = ConfigPreferences.getInstance();
		prefs.setStringValue("entitlementsynctime", value);
	}
	

	/**
	 * Sets the value of the key 'entitlementfullupdates' to the given value.
     * <p>
	 * @param value       New preference value.
	 */
	public static void setEntitlementFullUpdates(final boolean value)
	{
		ConfigPreferences prefs = ConfigPreferences.getInstance();
		prefs.setBoolValue("entitlementfullupdates", value);
	}

	public static boolean hasEntitlementFullUpdates()
	{
		ConfigPreferences prefs = ConfigPreferences.getInstance();
		return prefs.getBoolValue("entitlementfullupdates");	
	}

	/**
	 * Returns the last login state, whether its successful or failed
     * <p>
	 * @return  boolean based on the last login state
	 */
	public static boolean isLoggedIn()
	{
		NetworkPreferences prefs = NetworkPreferences.getInstance();
		// Only the exact stored string "success" counts as logged in; "failed" or any other value
		// returns false.
		if (prefs != null)
			return prefs.getStringValue("login").equals("success");
		else 
			return false;
	}

	/**
	 * Sets the login result in the NetworkPreferences and sends the device information.
     * <p>
	 * @param value       New preference value.
	 */
	public static void setLoginResult(final boolean value)
	{
		NetworkPreferences pref = NetworkPreferences.getInstance();
		pref.setStringValue("login", value ? "success" : "failed");
		// Every call, whether for success or failure, also reports device info to the reader
		// service.
		sendDeviceInfo();
	}
	
	/**
	 * Reads stored value to determine whether or not user has opted in to allow
	 * GA user data tracking.
	 *
	 * @return  True if opted in. False otherwise.
	 * 
	 */
	public static boolean isUserDataTrackingEnabled()
	{
		ConfigPreferences prefs = ConfigPreferences.getInstance();
		// The option has three states: ga_enabled, ga_disabled, and ga_none when nothing is
		// stored. Only ga_enabled returns true here.
		if (prefs != null)
			return prefs.getStringValue("user_data_tracking_option", "ga_none").equals("ga_enabled");
		else 
			return false;
	}
	
	/**
	 * Reads stored value to determine whether the user has not yet chosen a
	 * GA user data tracking option.
	 *
	 * @return  True if no option is stored. False otherwise.
     * 
	 */
	public static boolean isUserDataTrackingDisabled()
	{
		ConfigPreferences prefs = ConfigPreferences.getInstance();
		// True only while no option is stored. An explicit ga_disabled returns false from both
		// this method and isUserDataTrackingEnabled.
		if (prefs != null)
			return prefs.getStringValue("user_data_tracking_option", "ga_none").equals("ga_none");
		else 
			return false;
	}


	/**
	 * Saves value to configuration preferences to determine whether or not user
	 * has opted in to allow GA user data tracking.
     * <p>
	 * @param value       New preference value.
	 */
	public static void setUserDataTrackingEnabled2(final boolean value)
	{
		LogAdapter.verbose(TAG, "setUserDataTrackingEnabled() " + value);
		
		ConfigPreferences prefs = ConfigPreferences.getInstance();
		if (prefs != null)
			prefs.setStringValue("user_data_tracking_option", value ? "ga_enabled" : "ga_disabled");
		
		// Applied even when prefs is null, so the analytics opt-out can change without the stored
		// option changing.
		GoogleAnalytics.getInstance(ReaderApp.getInstance()).setAppOptOut(!value);
	}
	
	/**
	 * Stores the last known recorded external database last modified time.
	 */
	public static void saveExternalDbLastModifiedTime2()
	{
		long extDbLastModifiedTime = getExternalDbLastModifiedTime2();
		LogAdapter.verbose(TAG, "saveExternalDbLastModifiedTime() -- SD Card: " +
				extDbLastModifiedTime);
		
		// Only positive times are stored. File.lastModified returns 0 for a missing file, so a
		// missing database keeps the previously stored value.
		if (extDbLastModifiedTime > 0)
			ConfigPreferences.getInstance().setLongValue("last_ext_db_size", extDbLastModifiedTime);
	}
	
	/**
	 * Determines whether the external database's last modified time differs
	 * from the stored one.
     * <p>
	 * @return True if the times differ.
	 */
	public static boolean isExternalDbLastModifiedTimeDifferent2()
	{
		LogAdapter.verbose(TAG, "isExternalDbLastModifiedTimeDifferent() -- Pref: " + 
				ConfigPreferences.getInstance().getLongValue("last_ext_db_size") +
				", SD Card: " + getExternalDbLastModifiedTime2());
		
		// A missing file reads as 0, which differs from any time stored earlier, because only
		// positive times are saved.
		return (ConfigPreferences.getInstance().getLongValue("last_ext_db_size") != 
				getExternalDbLastModifiedTime2());
	}
	
	/**
	 * Gets last modified time of external database.
     * <p>
	 * @return Last modified time, in milliseconds, or zero on error.
	 */
	private static long getExternalDbLastModifiedTime2()
	{
		// Stays 0 if the path lookup throws; File.lastModified also returns 0 when the file does
		// not exist.
		long dbSize = 0;
		
		// Get reference to file, and query for its last modified time.
		try
		{
			File externalDir = new File(StorageUtils.getReaderDir());
			File externalDb = new File(externalDir, "books.db");
			dbSize = externalDb.lastModified();
		}
		catch (final Exception e)
		{
			LogAdapter.error(TAG, "Error in getExternalDbLastModifiedTime(): " + e.getMessage());
		}
		
		return dbSize;
	}

	/**
	 * Sends the region code to the reader service.
     * <p>
	 * @param regionCode  New region value.
	 */
	public static void sendRegionInfo(final String regionCode)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		try
		{	
			// The field name is prepended to ReaderAppKeys.secretCipher, so each field passes a
			// different first argument to AesCrypto.encrypt.
			params.put("regionCode", AesCrypto.encrypt(
					"regionCode" + ReaderAppKeys.secretCipher, regionCode));
		}
		catch (Exception e)
		{
			LogAdapter.errorWithException(TAG, "sendRegionInfo", e);
		}
		// Sent even when encryption failed, in which case the map is empty.
		ReaderServiceBinding.getInstance().requestService(19, params);
	}

	public static boolean isDeviceSuspended()
	{
		NetworkPreferences prefs = NetworkPreferences.getInstance();
		return prefs.getBoolValue("isDeviceSuspended");	
	}

	/**
	 * Marks the DRM as corrupted and forces the app to log out.
	 */
	public static void forceLogoutAfterDrmCorruption()
	{
		LogAdapter.verbose(TAG, "forceLogoutAfterDrmCorruption");
        NetworkPreferences prefs = NetworkPreferences.getInstance();
        prefs.setStringValue("isDrmCorrupted", "true");

        forceLogout();
	}
	
	/**
	 * Forces the app to log out, marks it as not registered and clears the
	 * device identity.
	 */
	public static void forceLogout()
	{
		LogAdapter.verbose(TAG, "forceLogout");
		NetworkPreferences prefs = NetworkPreferences.getInstance();
		// setLoginResult reports device info while the old device identity is still set; the final
		// sendDeviceInfo reports again after it is cleared.
		SessionManager.getInstance().setLoginResult(false);

		ExternalTaskScheduler.getInstance().clearTasks();

		prefs.setStringValue("isRegistered", "false");		
		prefs.setStringValue("login", "failed");
		
		// Runs before the final sendDeviceInfo, so that report is read only after the device
		// identity is cleared.
		DeviceIdentity.clearDeviceId();
		
		sendDeviceInfo();	
	}
	
	/**
	 * Forces the app to log out and flags the token as expired.
	 */
	public static void forceTokenExpired()
	{
		LogAdapter.verbose(TAG, "forceTokenExpired");
		NetworkPreferences prefs = NetworkPreferences.getInstance();
		SessionManager.getInstance().setLoginResult(false);

		ConfigPreferences configPreferences = ConfigPreferences.getInstance();
		// Unlike forceLogout, this leaves the registration flag and the device identity in place.
		configPreferences.setBoolValue("tokenExpired", true);
		
		ExternalTaskScheduler.getInstance().clearTasks();

		prefs.setStringValue("login", "failed");
	}
	
	/**
	 * Sends the device information to the reader service.
     * <p>
	 */
	public static void sendDeviceInfo()
	{
		// Each field is encrypted in its own try block, so one failure drops only that field from
		// the request.
		HashMap<String, String> params = new HashMap<String, String>();
		try
		{
			final NetworkPreferences networkPreferences = 
					NetworkPreferences.getInstance();
			final String deviceId = networkPreferences.getDeviceID();
			LogAdapter.verbose(TAG, "sendDeviceInfo: DeviceID: " + deviceId);
			params.put(DeviceKeys.deviceIdKey, AesCrypto.encrypt(DeviceKeys.deviceIdKey +
					ReaderAppKeys.secretCipher, deviceId));
		}
		catch (Exception e)
		{
			LogAdapter.errorWithException(TAG, "sendDeviceInfo", e);
		}
		try
		{
			params.put(DeviceKeys.deviceModelKey, AesCrypto.encrypt(DeviceKeys.deviceModelKey +
					ReaderAppKeys.secretCipher, NetworkPreferences.getInstance().getDeviceModel()));
		}
		catch (Exception e)
		{
			LogAdapter.errorWithException(TAG, "sendDeviceInfo", e);
		}
		try
		{
			params.put(DeviceKeys.deviceVersionKey, AesCrypto.encrypt(DeviceKeys.deviceVersionKey +
					ReaderAppKeys.secretCipher, NetworkPreferences.getInstance().getAppVersion()));
		}
		catch (Exception e)
		{
			LogAdapter.errorWithException(TAG, "sendDeviceInfo", e);
		}
		try
		{	
			params.put(DeviceKeys.tokenKey, AesCrypto.encrypt(DeviceKeys.tokenKey +
					ReaderAppKeys.secretCipher, NetworkPreferences.getInstance().getSecuredString(DeviceKeys.tokenKey)));
		}
		catch (Exception e)
		{
			LogAdapter.errorWithException(TAG, "sendDeviceInfo", e);
		}
		// Sent with whichever fields succeeded, possibly none of them.
		ReaderServiceBinding.getInstance().requestService(15, params);
	}
	
	/**
	 * Determines whether protected content must be deleted on upgrade: true in
	 * the UK region when the previous database version is below 19.
     * <p>
	 */
	public static boolean needsVendorContentDeletionsOnUpgrade2()
	{
		ReaderApp readerApp = ReaderApp.getInstance();
		String regionCode = readerApp.getRegionManager().getRegionCodeFromPreferences(readerApp);
		boolean regionCodeUK = ("UK".equals(regionCode));

		boolean ret = false;
		// position defaults to 0, so unless setPosition ran first, any UK region returns true.
		if ((SessionManager.getInstance().getPosition() < 19) && (regionCodeUK))
		{
			LogAdapter.verbose(TAG, "oldVersion < DBVersions.c3pt3 && regionCodeUK");
			ret = true;
		}
		
		LogAdapter.debug(TAG, "needsVendorContentDeletionsOnUpgrade(): " + ret);
		return ret;
	}
	
	public static String getDeviceType()
	{
		String ret = "other";
		
		// S2 is checked first, so a device that reports both types is reported as nbx02.
		if(isS2Device())
		{
			ret = "nbx02";
		}
		else if(isS1Device())
		{
			ret = "nbx03";
		}
		LogAdapter.debug(TAG, "checkSTDevice: " + ret); 
		return ret;	
	}

	/**
	 * Gets an intance of SessionManager
     * <p>
	 * @return A SessionManager instance.
	 */
	public static SessionManager getInstance()
	{
		// The lock covers only creation. Once created, the instance is never replaced or reset.
		synchronized (SessionManager.class)
		{
			if (instance == null)
			{
				instance = new SessionManager();
			}
		}
		return instance;
	}
	
	public static Context getAppContext()
	{
		return SessionManager.appContext;
	}

	public static boolean isS1Device()
	{
		if (s1DeviceCache != null)
		{
			return s1DeviceCache;
		}
		
		ReaderApp readerApp = ReaderApp.getInstance();
		readerApp.getAppController();
		boolean s1DeviceFlag = Device.isS1Device(SessionManager.appContext);
		return (s1DeviceCache = s1DeviceFlag);
	}

	public static boolean isS2Device()
	{
		if (s2DeviceCache != null)
		{
			return s2DeviceCache;
		}

		ReaderApp readerApp = ReaderApp.getInstance();
		readerApp.getAppController();
		boolean s2DeviceFlag = Device.isS2Device(SessionManager.appContext);

		return (s2DeviceCache = s2DeviceFlag);
	}

	public static String hashString(final String candidate)
	{
		ActivationService	aService = StoreOpsFactory.create();
		String hash = aService.getValue(candidate);
		aService.clearSession();
		return hash;
	}

	
	/**
	 * Returns whether store is supported based on region settings.
	 * 
	 */
	public static boolean isStoreSupported()
	{
		boolean bSupported = false;
		ReaderApp readerApp = ReaderApp.getInstance();
		String regionCode = readerApp.getRegionManager().getRegionCodeFromPreferences(readerApp);
		// Any region code other than "--", including null, counts as supported.
		if (!"--".equals(regionCode))
		{
			bSupported = true;
		}
		LogAdapter.verbose(TAG, "isStoreSupported: " + bSupported);
		return bSupported;
	}
	
	/**
	 * Get expected major version of pictorial processor
	 * 
	 */
	public static int getExpectedPictorialMajorVersion()
	{
		int expectedPictorialMajorVersion = 0;
		
		try {
			String version = RegionSettings2.getInstance().getSetting("expectedPictorialMajorVersion");
			
			// A null or empty setting leaves 0; an unparsable value throws, is logged, and also
			// yields 0.
			if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(version)) {
				expectedPictorialMajorVersion = Integer.parseInt(version);
			}
		}
		catch (Exception e)
		{
			LogAdapter.errorWithException(TAG, "getExpectedPictoriaMajorlVersion", e);
		}
		
		return expectedPictorialMajorVersion;
	}
	
	/**
	 * Get expected minor version of pictorial processor
	 * 
	 */
	public static int getExpectedPictorialMinorVersion()
	{
		int expectedPictorialMinorVersion = 0;
		
		try {
			String version = RegionSettings2.getInstance().getSetting("expectedPictorialMinorVersion");
			
			if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(version)) {
				expectedPictorialMinorVersion = Integer.parseInt(version);
			}
		}
		catch (Exception e)
		{
			LogAdapter.errorWithException(TAG, "getExpectedPictoriaMinorlVersion", e);
		}
		
		return expectedPictorialMinorVersion;
	}
	
	/**
	 * Returns whether specific service is available on this platform or not.
	 * 
	 */
	public static boolean isServiceAvailable()
	{
		boolean bAvailable = true;
		if(RegionSettings2.getInstance().isGroupByTitle())
		{
			bAvailable = true;
		}
		else
		{
			bAvailable = false;
		}
		return bAvailable;
	}


	/**
	 * Returns whether documents are in color, based on region settings.
     * <p>
	 */
	public static boolean isColorDocument()
	{
		boolean isColor = false;
		try
		{
			String isColorRegionBased = RegionSettings2.getInstance().getSetting("colorbook");

			// Only the exact, case-sensitive string "true" turns color on.
			if (!TextUtils.isEmpty(isColorRegionBased) && isColorRegionBased.equals("true")) {
				isColor = true;
			}
		}
		catch (Exception e)
		{
			LogAdapter.errorWithException(TAG, "isColorDocument", e);
		}

		return isColor;
	}

	/**
	 * Returns whether the XMDF and EPUB 3 layout presets are disabled, based on region settings.
	 */
	public static boolean isLayoutPresetDisabled()
	{
		boolean disabled = false;
		try
		{
			disabled = "true".equals(RegionSettings2.getInstance().getSetting("layoutPresetDisabled"));
		}
		catch (Exception e)
		{
			LogAdapter.errorWithException(TAG, "isLayoutPresetDisabled", e);
		}
		return disabled;
	}

	public static String[] getSupportedMediaTypes()
	{
		String[] mediaTypes = null;
		try
		{
			String mediaTypesRegionBased = RegionSettings2.getInstance().getSetting("mediaTypes");

			if (!TextUtils.isEmpty(mediaTypesRegionBased)) {
				// Example: "epub,pdf" gives {"epub", "pdf"}. Spaces are kept and trailing empty
				// entries are dropped. An empty or missing setting returns null, not an empty
				// array.
				mediaTypes = mediaTypesRegionBased.split("[,]");
			}

		}
		catch (Exception e)
		{
			LogAdapter.errorWithException(TAG, "supportedMediaTypes", e);
		}
		return mediaTypes;
	}
	
	/**************************************************************************************************************
	 * Method Section for Pictorial Processing
	 **************************************************************************************************************/
	
	public static final String getPictorialPackageName()
	{
		String pictorialPackageName = "com.draratro.drbd.reader.ext.pictorial.other";
		
		// Outside the Japan store the "other" package is always used. Inside it, any Marlin mode
		// other than MARLIN_ONLINE selects the ST package.
		if(ReaderAppInfo.getReaderStoreInfo().isJapan())
		{
			MarlinMode marlinMode = DrmManager.getInstance().getMarlinMode();
			if(marlinMode == MarlinMode.MARLIN_ONLINE)
			{
			    // General Image Package
				pictorialPackageName = "com.draratro.drbd.reader.ext.pictorial.ja";
			}
			else
			{
			    // ST Image Package
				pictorialPackageName = "com.draratro.drbd.tablet.reader.ext.pictorial.st.ja";
			}			
		}
		return pictorialPackageName;
	}
	
	public static final String getReadingActivityName()
	{
		String READING_ACTIVITY_CLASSNAME = "com.draratro.drbd.reader.ext.pictorial.other.ReadingActivityGeneralOther";
		
		// Uses the same store and Marlin checks as getPictorialPackageName, so the activity name
		// matches the package for the same store and mode.
		if(ReaderAppInfo.getReaderStoreInfo().isJapan())
		{
			MarlinMode marlinMode = DrmManager.getInstance().getMarlinMode();
			if(marlinMode == MarlinMode.MARLIN_ONLINE)
			{
				READING_ACTIVITY_CLASSNAME = "com.draratro.drbd.reader.ext.pictorial.ja.ReadingActivityGeneral";
			}
			else
			{
				READING_ACTIVITY_CLASSNAME = "com.draratro.drbd.tablet.reader.ext.pictorial.st.ja.ReadingActivity";
			}
		}
		return READING_ACTIVITY_CLASSNAME;
	}

	/**
	 * Checks whether external storage is available.
	 */
	public static boolean hasExternalStorage()
	{
		return FileUtil.hasStorage(true);
	}
	
	/******************************************************************************************************
	 * Member Setters and Getters
	 *******************************************************************************************************/
	
	public final boolean isLoadingFlag() 
	{
		return loadingFlag;
	}

	public final boolean isSavingFlag()
	{
		return savingFlag;
	}

	public final void setPosition(final int position) 
	{
		// Read by needsVendorContentDeletionsOnUpgrade2 as the value compared with 19.
		this.position = position;
	}

	public final void setContext(final Context context)
	{
		this.context = context;
	}

	public final void setActivity(SherlockFragmentActivity activity) 
	{
		// The singleton keeps this reference until it is replaced; nothing here clears it.
		this.activity = activity;
	}

	public final void setStoreCode(final String storeCode) 
	{
		this.storeCode = storeCode;
	}
	
	public final void setActive(final boolean active)
	{
		this.active = active;
	}
	
	public final void setLoadingFlag(final boolean loadingFlag) 
	{
		this.loadingFlag = loadingFlag;
	}

	public final void setSavingFlag(final boolean savingFlag) 
	{
		this.savingFlag = savingFlag;
	}
	
	public final Context getContext() 
	{
		return context;
	}

	public final SherlockFragmentActivity getActivity()	
	{
		return activity;
	}

	public final String getStoreCode() 
	{
		return storeCode;
	}

	public final boolean isActive()
	{
		return active;
	}
	
	public final int getPosition()
	{
		return position;
	}
}
