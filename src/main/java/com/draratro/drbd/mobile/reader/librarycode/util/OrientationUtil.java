/*
 * Both calls ignore a null activity. unlockOrientation() sets UNSPECIFIED rather than restoring an
 * earlier setting, so any fixed orientation requested before locking is lost.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Holds an activity in its current orientation while a dialog or a request must not be
 * interrupted by a configuration change.
 */
public class OrientationUtil {

	public static void lockOrientation(Activity activity) {
		if (activity != null) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
	}

	public static void unlockOrientation(Activity activity) {
		if (activity != null) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}
