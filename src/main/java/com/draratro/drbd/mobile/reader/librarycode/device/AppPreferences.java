package com.draratro.drbd.mobile.reader.librarycode.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.draratro.drbd.reader.android.support.LogAdapter;

public class AppPreferences
{
	private static final String TAG = AppPreferences.class.getSimpleName();
	
	/**
	 * Set Write Debug Log Level to be stored in shared preference
	 * 
	 * @param writeDebugLogLevel integer value to indicate Write Debug Log Level
	 */
	public static void setWriteLogLevel(final Context context, final int writeDebugLogLevel)
	{
		// The file name must match the one read in getWriteLogLevel.
		SharedPreferences isDebugWriteLog = context.getSharedPreferences("isDebugWriteLog.pref", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = isDebugWriteLog.edit();
		
		// commit writes synchronously on the calling thread, and its boolean result is not
		// checked.
		editor.putInt("WriteLogLevel", writeDebugLogLevel).commit();
		
	}
	
	/**
	 * Return whether or not app is running for the first time
	 * 
	 * @return A boolean value indicating if values is first run or not
	 */
	public static boolean isFirstRun(final Context context)
	{
		SharedPreferences isFirstRun = context.getSharedPreferences("isFirstRun.pref",0);
	
		LogAdapter.info(TAG, "isFirstRun " + isFirstRun.getBoolean("isFirstRun", true));
		// Defaults to true when the key is absent, so a fresh install or cleared app data reads as
		// a first run.
		return isFirstRun.getBoolean("isFirstRun", true);
	}
	
	/**
	 * Set value of isFirstRun key to false so later launches are not treated as the first.
	 * 
	 */
	public static void setFirstRunComplete(final Context context)
	{
		LogAdapter.verbose(TAG, "setFirstRunComplete");
		SharedPreferences isFirstRun = context.getSharedPreferences("isFirstRun.pref",0);
		SharedPreferences.Editor editor = isFirstRun.edit();
		
		// This is the only place the flag is written, and nothing here sets it back to true.
		editor.putBoolean("isFirstRun", false).commit();
		
	}
	
	/**
	 * Return the stored Write Debug Log Level
	 * 
	 * @return The log level, or 0 if none is stored
	 */
	public static int getWriteLogLevel(final Context context)
	{
		SharedPreferences isDebugWriteLog = context.getSharedPreferences("isDebugWriteLog.pref", 0 );
		return isDebugWriteLog.getInt("WriteLogLevel", 0);
		
	}

}
