package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Settings content URI, its matcher and the mapping of action numbers to intent actions.
 */
public class SettingsContentDescriptor {
	public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		// A URI with this authority and path matches as 0, and any other URI gives NO_MATCH.
		URI_MATCHER.addURI("com.draratro.drbd.mobile.reader.librarycode.db.settings", SettingsContentDescriptor.getURI().getPath(),
				0);
	}
	
	/**
	 * For example, 3 returns the SHARE action string, and any number outside 1 to 4 misses every
	 * case and returns null.
	 */
	public static String getAction(final int num) {
		String action = null;
		switch (num) {
			case SettingsContentDescriptor$Action.STORE:
				action = "com.draratro.drbd.reader.STORE";
				break;
			case SettingsContentDescriptor$Action.TUTORIAL:
				action = "com.draratro.drbd.reader.TUTORIAL";
				break;
			case SettingsContentDescriptor$Action.FACEBOOK:
				action = "com.draratro.drbd.reader.SHARE";
				break;
			case SettingsContentDescriptor$Action.BOOKINFO:
				action = "com.draratro.drbd.reader.BOOKINFO";
				break;
		}
		return action;
	}
	
	public static Uri getURI() {
		Uri.Builder url = new Uri.Builder();
		url.scheme("content");
		url.authority("com.draratro.drbd.mobile.reader.librarycode.db.settings");
		url.path("settings");
		return url.build();
	}
}
