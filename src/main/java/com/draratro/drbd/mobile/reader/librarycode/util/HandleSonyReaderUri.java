package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * Carries out the "sonyreader:" links of the store web pages:
 * sonyreader://library goes to the library, sonyreader://signin to the sign-in screen and
 * sonyreader://load?url=... loads the given page. Every link ends with done().
 */
public class HandleSonyReaderUri {
	private static final String TAG = HandleSonyReaderUri.class.getSimpleName();

	/**
	 * The actions a page that holds the link can take.
	 */
	public interface Callback {
		void gotoLibrary();

		void gotoSignIn();

		void loadUrl(String url);

		void done();
	}

	public static void processUri(Callback callback, Context context, Uri uri) {
		String action = uri.getHost();
		LogAdapter.verbose(TAG, "processUri: " + uri);
		if ("library".equalsIgnoreCase(action)) {
			callback.gotoLibrary();
		} else if ("signin".equalsIgnoreCase(action)) {
			callback.gotoSignIn();
		} else if ("load".equalsIgnoreCase(action)) {
			// getQueryParameter returns the value already decoded, so an encoded url arrives ready
			// to load.
			String url = uri.getQueryParameter("url");
			if (!TextUtils.isEmpty(url)) {
				callback.loadUrl(url);
			}
		} else {
			LogAdapter.warning(TAG, "processUri: unknown action: " + action);
		}
		callback.done();
	}
}
