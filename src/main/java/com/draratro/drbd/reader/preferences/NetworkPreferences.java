/*
 * Stores network and device-identity settings in a private SharedPreferences file, including
 * values encrypted with AesCrypto under a key formed from the entry name plus
 * ReaderAppKeys.secretCipher. It also builds a device ID string from DRM, telephony and stored
 * random data, and it answers network-state and user-agent queries. Callers take the single
 * instance from getInstance and must call init first. Reading the extraval entry through
 * getSecuredStringValue caches its stored encrypted text in extraVal, and getExtraValue returns
 * that text, so getExtraValue gives null until that read has happened.
 */
package com.draratro.drbd.reader.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.draratro.drbd.android.drm.DrmUidProvider;
import com.draratro.drbd.android.net.NetworkUtils;
import com.draratro.drbd.java.crypto.AesCrypto;
import com.draratro.drbd.java.util.StreamUtils;
import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.reader.activation.DeviceKeys;
import com.draratro.drbd.reader.android.hardware.Device;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.device.DeviceIdentity;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.java.drm.MarlinMode;
import com.draratro.drbd.reader.java.app.ReaderAppKeys;
import com.draratro.drbd.reader.java.store.ServerConfig;
import com.draratro.drbd.reader.java.hardware.DeviceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class NetworkPreferences {

	private static final String TAG = NetworkPreferences.class.getSimpleName();

	/**
	 * Lazily created singleton; getInstance creates it under the class lock.
	 */
	private static NetworkPreferences gNwPref = null;
	private Context appCtx = null;

	/**
	 * The stored, still encrypted text of the extraval entry, filled as a side effect of
	 * getSecuredStringValue and null until then.
	 */
	private String extraVal = null;

	private NetworkPreferences() { }

	public static NetworkPreferences getInstance() {
		synchronized (NetworkPreferences.class) {
			if (gNwPref == null) {
				gNwPref = new NetworkPreferences();
			}
		}
		return gNwPref;

	}

	public final Context getContext() {
		return appCtx;
	}

	public final void init(Context parentContext) {
		appCtx = parentContext.getApplicationContext();
		// The marker entry is keyed by the file's own name, and commit writes synchronously, so
		// the XML file exists when init returns.
		setStringValue("SonyEreaderNetworkConfig", "true"); // Force creation of
															// prefs file...
		LogAdapter.verbose(TAG, "init context: " + parentContext.getPackageName());
	}

	public final void removeKey(String name) {
		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(name);
			editor.commit();
		} catch (Exception e) {
			LogAdapter.verbose(TAG , "deleteKey: key=" + name + " : *** Exception saving options: " + e.getMessage());
		}

	}

	/**
	 * The cipher key is the entry name plus ReaderAppKeys.secretCipher, while the entry itself is
	 * stored under the plain name; getSecuredString uses the same pairing, so the two round-trip.
	 */
	public final void setSecuredString(String name, String stringValue) {
		String key = name + ReaderAppKeys.secretCipher;
		setSecuredStringValue(key, name, stringValue);
	}

	/**
	 * nwPrefKey is only the encryption key and key is the preference name; a failure in encrypting
	 * or committing is logged and nothing is written.
	 */
	public final void setSecuredStringValue(String nwPrefKey, String key, String stringValue) {
		try {
			LogAdapter.verbose(TAG, "setSecuredStringValue: " + key);
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			String rawValue = AesCrypto.encrypt(nwPrefKey, stringValue);
			editor.putString(key, rawValue);
			editor.commit();
		} catch (Exception e) {
			LogAdapter.errorWithException(TAG, "Caught exception: " + e.toString(), e);
		}
	}

	public final void setBoolValue(String name, boolean value) {
		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(name, value);
			editor.commit();
		} catch (Exception e) {
			LogAdapter.verbose(TAG , "setBoolValue: key=" + name + " : *** Exception saving options: " + e.getMessage());
		}
	}

	/**
	 * Returns defValue when the entry is empty, when decryption fails, or when the file cannot be
	 * opened; in the last case it also tries to restore the file from the tmp copy.
	 */
	public final String getSecuredStringValue(String nwPrefKey, String key, String defValue) {
		String value = defValue;

		try {

			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);

			String storedValue = prefs.getString(key, defValue);

			// keep the stored (encrypted) extraval for getExtraValue()
			if (key == "extraval") {
				extraVal = null;
				extraVal = storedValue;
			}
			// When the entry is missing, storedValue is defValue itself; with the empty default
			// that getSecuredString passes, this check skips decryption and the result is empty.
			if (storedValue != null && storedValue.length() > 0) {
				try {
					String rawValue = AesCrypto.decrypt(nwPrefKey, storedValue);
					LogAdapter.verbose(TAG, "getSecuredStringValue: " + key);
					value = rawValue;
				} catch (Exception e) {
					LogAdapter.errorWithException(TAG, "getSecuredStringValue: Exception", e);
					// keep the default value
					LogAdapter.verbose(TAG, "getSecuredStringValue: " + key + " ->" + value + "(defaultValue)");
				}
			}
		} catch (Exception e) {
			LogAdapter.errorWithException(TAG, "Caught exception: " + e.toString(), e);
			// The restore only acts when the preferences file reads as empty; see hasPrefsFile.
			restorePrefsFromTmp();
			LogAdapter.verbose(TAG, "getSecuredStringValue: " + key + " ->" + value + "(defaultValue)");
		}

		return value;
	}

	public final void setStringValue(String name, String value) {
		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(name, value);
			editor.commit();
		} catch (Exception e) {
			LogAdapter.verbose(TAG , "setStringValue: key=" + name + " : *** Exception saving options: " + e.getMessage());
		}
	}

	/**
	 * A missing key or any failure gives false.
	 */
	public final boolean getBoolValue(String name) {

		LogAdapter.verbose(TAG, "getBoolValue");

		boolean value = false;
		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);

			// default if not set.
			value = prefs.getBoolean(name, false);
		} catch (Exception e) {
			LogAdapter.error(TAG, "getBoolValue: key=" + name + " : *** Exception loading options: " + e.getMessage());
		}

		return value;
	}

	/**
	 * Builds the ID from a fixed prefix, a device-type code and a vendor code. For MARLIN online
	 * it then adds "0" plus the last 16 characters of DeviceIdentity's ID; otherwise it adds a
	 * source-type number and 16 hex characters folded from a SHA-256 digest. It returns null when
	 * SHA-256 is unavailable or a MARLIN source ID is null.
	 */
	public final String getDeviceID() {
		String deviceid = null;
		final int TYPE_DEFAULT = 0x00000000;
		final int TYPE_IMEI = 0x00000001;
		final int TYPE_ANDROIDID = 0x00000004;
		
		LogAdapter.verbose(TAG, "getDeviceID");
		
		// version ID followed by the reader model and the device vendor
		StringBuilder ret = new StringBuilder("00010000");
				
		if (Device.getDeviceType(appCtx) == DeviceType.TABLET) {
			ret.append("0002");
		}
		else {	
			ret.append("0004");
		}

		if (Device.isSonyDevice(appCtx) == true) {
			ret.append("000");
		}
		else {
			ret.append("001");
		}		

		byte[] buffer = null;
		// Bit flags for the sources that fed the digest, appended in decimal; for example, IMEI
		// plus Android ID gives 1 | 4 = 5.
		byte bytePersType = 0x00;

		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException nsae) {
			return deviceid;
		}

		if (DrmManager.getInstance().getDrmType() == DrmType.MARLIN) {

			// Use different marlin primary persistency depending on mode (online vs offline)

			if (DrmManager.getInstance().getMarlinMode() == MarlinMode.MARLIN_OFFLINE) {
				// use the Marlin plug-in's unique ID as persistence source for Marlin Offline mode
				String marlinOfflineDeviceUniqueID;
				try {
					marlinOfflineDeviceUniqueID = DrmUidProvider.getInstance().getDrmUid(appCtx, "Marlin BB plug-in");
				} catch (RuntimeException e) {
					LogAdapter.verbose("EXCEPTION", "AppNetworkPreferencesIf.getDeviceID: Exception=\"" + e.toString() + "\"");
					marlinOfflineDeviceUniqueID = null;
				}
				if(LogAdapter.loggingEnabled && marlinOfflineDeviceUniqueID == null) {
					LogAdapter.verbose("DEBUG!!!", "Marlin Offline Pers: DRMUID: NULL");
				}
				if (marlinOfflineDeviceUniqueID == null) {
					return deviceid;
				}
				// Offline mode hashes only the plug-in's UID and marks the type as 8.
				md.update(marlinOfflineDeviceUniqueID.getBytes());
				bytePersType = 0x08;

			} else {
				// use the stored device ID as persistence source for Marlin Online mode
				String marlinStUid = DeviceIdentity.getDeviceId();
				if(LogAdapter.loggingEnabled && marlinStUid == null) {
					LogAdapter.verbose("DEBUG!!!", "Marlin Online Pers: DEVICEID: NULL");
				}
				if (marlinStUid == null) {
					return deviceid;
				}
				LogAdapter.verbose("getDeviceID", "MarlinOnlinePers Original STUID: " + marlinStUid);
				// Example: a 20-character ID keeps its last 16 characters, from the 5th on; an ID
				// of 16 or fewer characters is used whole.
				int nLength = marlinStUid.length();
				if (nLength > 16) { 	// use the last 16 characters only.
					nLength -= 16;
					marlinStUid = marlinStUid.substring(nLength);
				}
				LogAdapter.verbose("getDeviceID", "MarlinOnlinePers Refactored STUID: " + marlinStUid);
				// This branch skips hashing: the ID is appended raw after "0" and returned at
				// once.
				ret.append(String.valueOf(0)).append(marlinStUid);
				return ret.toString();
			}
		} 
		else {
			// Outside MARLIN, up to three sources feed the digest in the order IMEI, Android ID,
			// extraval, and the flags record the first two.
			bytePersType = TYPE_DEFAULT;

			String imei = "";
			try {
				TelephonyManager tm = (TelephonyManager) appCtx.getSystemService(Context.TELEPHONY_SERVICE);
				imei = tm.getDeviceId();
			} catch (Exception e) {
				LogAdapter.errorWithException(TAG, "Caught exception: " + e.toString(), e);
				imei = "";
			}
		
			// skip IMEIs made of zeros only
			if (TextUtils.isEmpty(imei) == false && imei.matches("00*") == false) {
				// The pattern "00*" matches one or more zeros only, so an all-zero IMEI such as
				// "000000000000000" adds nothing and leaves bit 1 clear.
				md.update(imei.getBytes());
				bytePersType |= TYPE_IMEI;
			}
			
			String android_id = "";
			// some devices don't support android id
			try {
				android_id = Settings.Secure.getString(appCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			catch (Exception e) {
				//do nothing.
			}

			if (TextUtils.isEmpty(android_id) == false) {
				md.update(android_id.getBytes());
				bytePersType |= TYPE_ANDROIDID;
			}

			// extraval is a random long stored encrypted on first use, so the digest stays the
			// same across calls; with neither IMEI nor Android ID the type stays 0 and only
			// extraval is hashed.
			String extraval = getSecuredString("extraval");

			if (TextUtils.isEmpty(extraval)) {
				extraval = String.valueOf(new SecureRandom().nextLong());
				setSecuredString("extraval", extraval);
			}

			md.update(extraval.getBytes());

		}

		buffer = md.digest();

		if (buffer == null) {
			return "";
		}

		// SHA-256 yields 32 bytes, exactly the count the fold below reads.
		if (buffer.length != 32) {
			return "";
		}

		// fold the 32-byte digest into 8 bytes by XOR
		byte[] primary_part = new byte[8];
		byte[] temp_ = new byte[8];

		for (int i = 0; i < 8; i++) {
			primary_part[i] = buffer[i];
		}

		// Each byte k ends as b[k] ^ b[k+8] ^ b[k+16] ^ b[k+24]; for example, k = 0 combines bytes
		// 0, 8, 16 and 24.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 8; j++) {
				temp_[j] = buffer[i * 8 + (j + 8)];
			}
			for (int k = 0; k < 8; k++) {
				primary_part[k] ^= temp_[k];
			}

		}

		StringBuilder sb = new StringBuilder();

		for (byte b : primary_part) {
			// Bytes 0 to 15 need a leading zero to keep two digits, so 0x0a gives "0a"; negative
			// bytes become 0x80 to 0xff through the mask and already give two digits, so the
			// result is always 16 characters.
			if (b >= 0 && b < 0x10) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(b & 0xff));
		}

		// Example: a tablet for which the vendor check is true, with IMEI and Android ID present,
		// gives "000100000002000" + "5" + 16 hex digits.
		deviceid = ret.toString() + String.valueOf(bytePersType) + sb.toString();

		return deviceid;

	}

	/**
	 * Reads with the same key pairing as setSecuredString; a missing entry gives the empty string.
	 */
	public final String getSecuredString(String name) {
		String key = name + ReaderAppKeys.secretCipher;
		String value = getSecuredStringValue(key, name, "");
		return value;
	}

	/**
	 * Relies on extraVal having been filled by an earlier read of the extraval entry. On phones it
	 * decrypts that text with the storage key and re-encrypts it with "extraval" plus
	 * ServerConfig.secretFallback; on other devices, or when either step throws, the stored
	 * encrypted text is returned as it is.
	 */
	public final String getExtraValue() {
		// on phones the stored extraval is re-encrypted with the fallback key
		try {
			DeviceType devtype = Device.getDeviceType(appCtx);
			
			if ((devtype == DeviceType.PHONE)) {
				String extraValueKey = "extraval";
				String val = AesCrypto.decrypt(extraValueKey + ReaderAppKeys.secretCipher, extraVal);
				val = AesCrypto.encrypt(extraValueKey + ServerConfig.secretFallback, val);
				return val;
			}
		} catch (Exception e) {
			LogAdapter.errorWithException(TAG, "Caught exception: " + e.toString(), e);
		}
		return extraVal;
	}

	/**
	 * A failure to open the file triggers the tmp restore and returns the empty string.
	 */
	public final String getStringValue(String name) {
		String value = "";

		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderNetworkConfig", Context.MODE_PRIVATE);
			value = prefs.getString(name, "");
		} catch (Exception e) {
			LogAdapter.verbose(TAG , "getStringValue: key=" + name + " : *** Exception loading options: " + e.getMessage());
			restorePrefsFromTmp();
			value = "";
		}
		return value;
	}

	/**
	 * Returns the cached model; when that is missing or empty it asks Device and stores the
	 * answer, so later calls skip the lookup.
	 */
	public final String getDeviceModel() {
		String deviceModel = getStringValue(DeviceKeys.deviceModelKey);

		if (TextUtils.isEmpty(deviceModel)) {
			deviceModel = Device.getDeviceModel(appCtx);
			LogAdapter.verbose("AppNetworkPreferencesIf getDeviceModel: ", (deviceModel != null) ? deviceModel : "");
			setStringValue(DeviceKeys.deviceModelKey, deviceModel);
		}
		return deviceModel;
	}

	/**
	 * The answer comes from NetworkUtils.isNetworkConnected for the app context.
	 */
	public final boolean isWifiOn() {

		return NetworkUtils.isNetworkConnected(appCtx);
	}

	public final boolean isMobileOn() {
		return NetworkUtils.isMobileNetwork(appCtx);
	}

	/**
	 * The result is NetworkUtils.isAirplaneModeWithoutNetwork for the app context.
	 */
	public final boolean isRoamingOn() {
		return NetworkUtils.isAirplaneModeWithoutNetwork(appCtx);
	}

	/**
	 * Example: model "M" and version "2.0" give "PRSHTTP/1.0 (M; U; Linux; en-us) M/2.0".
	 */
	public final String getUserAgent() {
		String model = getDeviceModel();
		String useragent = "PRSHTTP/1.0 (" + model + "; U; Linux; en-us) " + model + "/" + getAppVersion();
		LogAdapter.verbose(TAG, "HTTP USER AGENT: " + useragent);
		return useragent;
	}

	/**
	 * Falls back to "1.0.0" only when the package lookup throws.
	 */
	public final String getAppVersion() {
		String version = "1.0.0";

		try {
			PackageInfo pInfo = appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (Exception e) {
		}
		return version;
	}

	private void restorePrefsFromTmp() {
		if (hasPrefsFile() == true) {
			return;
		}
		if (appCtx != null) {

			String appBasePath = appCtx.getApplicationInfo().dataDir;
			File tmpPath = new File(appBasePath + "/tmp");
			if (tmpPath.exists() == true) {

				File tmpFile = new File(appBasePath + "/tmp", "SonyEreaderNetworkConfig" + ".xml");
				File prefsFile = new File(appBasePath + "/shared_prefs", "SonyEreaderNetworkConfig" + ".xml");
				try {
					FileSystem.copy(tmpFile, prefsFile);
				} catch (IOException e) {
					LogAdapter.verbose("copySharedPref", "exception: " + e.toString());
				}

			}
		}
	}

	/**
	 * Returns false only when the file opens and reads as empty; a null context or any read
	 * failure, including a missing file, returns true.
	 */
	private boolean hasPrefsFile() {
		if (appCtx != null) {

			String appBasePath = appCtx.getApplicationInfo().dataDir;

			File prefsFile = new File(appBasePath + "/shared_prefs", "SonyEreaderNetworkConfig" + ".xml");

			try {
				FileInputStream inStream = new FileInputStream(prefsFile);
				String content = StreamUtils.readString(inStream);
				if (TextUtils.isEmpty(content) == true) {
					return false;
				}

			} catch (Exception e) {
				LogAdapter.verbose(TAG, "checkNwPrefFile exception: " + e.toString());

			}
		}
		return true;
	}

}
