package com.draratro.drbd.reader.android.hardware;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.draratro.drbd.reader.java.hardware.DeviceType;

/**
 * Information about this Android device.
 */
public class Device {

	private static Boolean sonyPhoneCache = null;
	private static Boolean s1Cache = null;
	private static Boolean s2Cache = null;
	private static DeviceType cachedDeviceType = DeviceType.UNKNOWN;

	/**
	 * Gets a full device identification string.
	 * @param context Android context.
	 * @return the Reader device identification String.
	 */
	public static String getDeviceModel(Context context) {
		// Start with the manufacturer and model details.
		String manufacturer = Build.MANUFACTURER;
		String details = manufacturer + ":" + Build.MODEL;

		// Add the device type.
		String deviceType = null;

		// We may be tablet for various reasons, not just because of the screen size.
		if( Device.isSonyTablet(context)) {
			deviceType = "Tablet";
		}
		else {
			switch( Device.getDeviceType( context )) {
			case PHONE:
				deviceType = "Phone";
				break;

			default:
				deviceType = "Tablet";
			}
		}

		// Construct the device type String.
		StringBuilder str = new StringBuilder();
		str.append( "Reader - Android " + deviceType );

		// Append manufacturer and model details.
		if( details != null && details.length() > 0 ) {
			str.append( ":" + details );
		}

		return str.toString();
	}

	/**
	 * Returns the device type.
	 * @param context Android context.
	 * @return The device type, determined from the smaller screen dimension.
	 */
	public static DeviceType getDeviceType(Context context) {

		// UNKNOWN marks "not yet computed". The first result is kept for the life of the process.
		synchronized( Device.class ) {
			if( Device.cachedDeviceType != DeviceType.UNKNOWN ) {
				return cachedDeviceType;
			}

			// Get the dimensions and density of the display.
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float density	= dm.density;
			int width		= dm.widthPixels;
			int height		= dm.heightPixels;

			// Calculate the screen size.
			int scrWidth  = width  > height ? height:width;
			float screenWidthDip = scrWidth / density;

			// Check if tablet or phone.
			DeviceType deviceType;

			// Example: 1200x1920 px at density 2.0 gives 600 dp, which is PHONE. 1600x2560 px at
			// 2.0 gives 800 dp, which is TABLET.
			if( 720 <= screenWidthDip ) {
				deviceType = DeviceType.TABLET;
			}
			else {
				deviceType = DeviceType.PHONE;
			}
			Device.cachedDeviceType = deviceType;
			return deviceType;
		}
	}

	public static boolean hasSystemSharedLibrary(Context context, final String library) {
		boolean result = false;
		final String[] list = context.getPackageManager().getSystemSharedLibraryNames();
		// A null list or null entries simply give false.
		if (list != null) {
			for (String item : list) {
				if (item != null && item.equals(library)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public static boolean isS1Device(Context context) {
		boolean result;
		// The cache is read outside the lock, and the query runs under it on the first call.
		if (s1Cache != null) {
			result = s1Cache.booleanValue();
		} else {
			synchronized (Device.class) {
				result = hasSystemSharedLibrary(context,
						"com.draratro.tablet.single");
				s1Cache = Boolean.valueOf(result);
			}
		}
		return result;
	}

	public static boolean isS2Device(Context context) {
		boolean result;
		if (s2Cache != null) {
			result = s2Cache.booleanValue();
		} else {
			synchronized (Device.class) {
				result = hasSystemSharedLibrary(context,
						"com.draratro.tablet.dual");
				s2Cache = Boolean.valueOf(result);
			}
		}
		return result;
	}

	public static boolean isSonyDevice(Context context) {
		return isSonyTablet(context) || isSonyPhone(context)
				|| isSonyManufacturer();
	}

	public static boolean isSonyManufacturer() {
		String manufacturerName = android.os.Build.MANUFACTURER.toLowerCase();

		// Any name that contains "sony" after lowercasing matches, which also covers the two exact
		// names.
		return (manufacturerName.equals("sony ericsson")
				|| manufacturerName.equals("sony") || manufacturerName
					.indexOf("sony") >= 0);
	}

	public static boolean isSonyPhone(Context context) {
		boolean result;
		if (sonyPhoneCache != null) {
			result = sonyPhoneCache.booleanValue();
		} else {
			synchronized (Device.class) {
				// The library alone is enough. Otherwise the manufacturer must match and the
				// screen must be in the PHONE class. getDeviceType locks Device.class again, which
				// is allowed because Java locks are reentrant.
				if (hasSystemSharedLibrary(context, "semcrilextension")) {
					result = true;
				} else {
					result = isSonyManufacturer()
							&& DeviceType.PHONE == getDeviceType(context);
				}
				sonyPhoneCache = Boolean.valueOf(result);
			}
		}
		return result;
	}

	public static boolean isSonyTablet(Context context) {
		return isS1Device(context) || isS2Device(context);
	}
}
