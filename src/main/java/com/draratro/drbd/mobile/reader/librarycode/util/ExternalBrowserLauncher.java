package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.draratro.drbd.reader.android.support.LogAdapter;

/** Class: ExternalBrowserLauncher
 *  opens urls in an external browser
 */
public class ExternalBrowserLauncher {
	private static final String logTag = ExternalBrowserLauncher.class.getSimpleName();
	
	/** launchBrowser(url): launches a browser and loads the given url
	 * @param context - the application's/activity's context
	 * @param url - the url to launch
	 */
	public static void launchBrowser(Context context, String url) {
		LogAdapter.info(logTag, "launchBrowser: url: " + url);
		
		// A null or empty url opens nothing.
		if(!TextUtils.isEmpty(url)) {
			Uri uri = Uri.parse(url);
            // Without a scheme the VIEW intent would not match a browser, so http is assumed.
            if (uri.getScheme() == null) {
                uri = uri.buildUpon().scheme("http").build();
            }
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        intent.addCategory(Intent.CATEGORY_BROWSABLE);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
	        // NEW_TASK is needed when the context is not an Activity, such as the application
	        // context.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        
	        // startActivity would throw if no activity resolves, so that case is checked first and
	        // only logged.
	        if (intent.resolveActivity(context.getPackageManager()) != null) {
	        	context.startActivity(intent);
        	} else {
        		LogAdapter.warning(logTag, "There is no browsable activity. So skipped to send intent");
        	}
		}
	}
}
