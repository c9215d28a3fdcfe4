/*
 * Keeps app settings as typed key-value entries in one private SharedPreferences file, reached
 * through a lazily created singleton. It also holds a PlatformInterface reference for other code
 * to fetch. init must run before any read or write: each accessor opens the file through appCtx,
 * and while appCtx is null the resulting NullPointerException is caught and logged, so setters
 * store nothing and getters return their defaults. Every setter commits at once, so the value is
 * on disk when the call returns.
 */
package com.draratro.drbd.reader.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.serviceplatformif.PlatformInterface;

public class ConfigPreferences {

	private static final String TAG = ConfigPreferences.class.getSimpleName();

	/**
	 * The single instance; getInstance creates it once under the class lock.
	 */
	private static ConfigPreferences gConfigPref = null;
	PlatformInterface platform;

	private Context appCtx = null;

	/**
	 * Private so that getInstance is the only way to get an instance.
	 */
	private ConfigPreferences() {
	}

	public static ConfigPreferences getInstance() {
		synchronized (ConfigPreferences.class) {
			if (gConfigPref == null) {
				gConfigPref = new ConfigPreferences();
			}
		}
		return gConfigPref;
	}

	/**
	 * Keeps the application context rather than the caller's, so the singleton does not hold an
	 * activity or other short-lived context.
	 */
	public final void init(Context parentContext) {
		appCtx = parentContext.getApplicationContext();
		LogAdapter.verbose(TAG, "init context: " + parentContext.getPackageName());
	}

	public final void setPlatform(PlatformInterface platform) {
		this.platform = platform;
	}

	/**
	 * Removing a missing key changes nothing; a failure is logged and leaves the file as it was.
	 */
	public final void removeKey(String name) {
		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderConfig", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(name);
			editor.commit();
		} catch (Exception e) {
			LogAdapter.verbose(TAG , "*** Exception saving options: " + e.getMessage());
		}

	}

	/**
	 * Each setter opens the same file, writes one entry and commits it synchronously; exceptions
	 * are logged at verbose level only, so a failed write is silent to the caller.
	 */
	public final void setIntValue(String name, int value) {
		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderConfig", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(name, value);
			editor.commit();
		} catch (Exception e) {
			LogAdapter.verbose(TAG , "*** Exception saving options: " + e.getMessage());
		}
	}

	public final void setLongValue(String name, long value) {
		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderConfig", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(name, value);
			editor.commit();
		} catch (Exception e) {
			LogAdapter.verbose(TAG , "*** Exception saving options: " + e.getMessage());
		}
	}

	public final void setStringValue(String name, String value) {
		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderConfig", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(name, value);
			editor.commit();
		} catch (Exception e) {
			LogAdapter.verbose(TAG , "*** Exception saving options: " + e.getMessage());
		}
	}

	public final void setBoolValue(String name, boolean value) {
		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderConfig", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(name, value);
			editor.commit();
		} catch (Exception e) {
			LogAdapter.verbose(TAG , "*** Exception saving options: " + e.getMessage());
		}
	}

	/**
	 * A missing key reads as 0.
	 */
	public final int getIntValue(String name) {
		return getIntValue(name, 0);
	}

	/**
	 * defaultValue is returned both when the key is absent and when reading throws, as before init
	 * or when the key holds another type and getInt throws.
	 */
	public final int getIntValue(String name, int defaultValue) {
		int value = defaultValue;
		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderConfig", Context.MODE_PRIVATE);
			value = prefs.getInt(name, defaultValue);
		} catch (Exception e) {
			LogAdapter.verbose(TAG,  "getIntValue: key: " + name + "*** Exception loading options: " + e.getMessage());
		}
		return value;
	}

	/**
	 * Returns whatever setPlatform last stored, and null before that.
	 */
	public final PlatformInterface getPlatform() {
		return platform;
	}

	/**
	 * A missing key reads as the empty string, not null.
	 */
	public final String getStringValue(String name) {
		return getStringValue(name, "");
	}

	public final String getStringValue(String name, String defaultValue) {
		String value = defaultValue;

		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderConfig", Context.MODE_PRIVATE);
			value = prefs.getString(name, defaultValue);
		} catch (Exception e) {
			LogAdapter.verbose(TAG,  "getStringValue: key: " + name + "*** Exception loading options: " + e.getMessage());
		}
		return value;
	}

	/**
	 * A missing key reads as false.
	 */
	public final boolean getBoolValue(String name) {
		return getBoolValue(name, false);
	}

	public final boolean getBoolValue(String name, boolean defaultValue) {
		boolean value = defaultValue;
		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderConfig", Context.MODE_PRIVATE);

			// default if not set.
			value = prefs.getBoolean(name, defaultValue);
		} catch (Exception e) {
			LogAdapter.verbose(TAG,  "getBoolValue: key: " + name + "*** Exception loading options: " + e.getMessage());
		}

		return value;
	}

	/**
	 * There is no overload with a default for longs; an absent key or a failure gives 0.
	 */
	public final long getLongValue(String name) {
		long value = 0;
		try {
			SharedPreferences prefs = appCtx.getSharedPreferences("SonyEreaderConfig", Context.MODE_PRIVATE);
			value = prefs.getLong(name, 0);
		} catch (Exception e) {
			LogAdapter.verbose(TAG,  "getLongValue: key: " + name + "*** Exception loading options: " + e.getMessage());
		}
		return value;
	}

}
