/*
 * Handles an intent whose data URI uses the scheme checked in onCreate, passing it to the URI
 * handler with a callback. Any other URI, or no URI, finishes the activity at once. The callback
 * lets the handler restart the app to reach the library or sign-in, open a URL in an external
 * browser, or finish this activity.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.util.ExternalBrowserLauncher;
import com.draratro.drbd.mobile.reader.librarycode.util.HandleSonyReaderUri;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class WebViewActivity extends Activity {
	static final String TAG = WebViewActivity.class.getSimpleName();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		LogAdapter.verbose(TAG, "onCreate: " + savedInstanceState + ", intent: " + intent);
		final Uri data = intent.getData();
		// Putting the literal first keeps equals false when the URI has no scheme; the data null
		// check comes before getScheme.
		if (data != null && "sonyreader".equals(data.getScheme())) {
			final HandleSonyReaderUri.Callback cb = new HandleSonyReaderUri.Callback() {
				@Override
				public void gotoLibrary() {
					LogAdapter.verbose(TAG, "Callback.gotoLibrary");
					// The library and sign-in callbacks do the same thing: both restart the app
					// without its service.
					ReaderApp.getInstance().restartWithoutService();
				}

				@Override
				public void gotoSignIn() {
					LogAdapter.verbose(TAG, "Callback.gotoSignIn");
					ReaderApp.getInstance().restartWithoutService();
				}

				@Override
				public void loadUrl(final String targetUrl) {
					LogAdapter.verbose(TAG, "Callback.loadUrl: " + targetUrl);
					ExternalBrowserLauncher.launchBrowser(WebViewActivity.this, targetUrl);
				}

				@Override
				public void done() {
					LogAdapter.verbose(TAG, "Callback.done");
					finish();
				}

			};
			HandleSonyReaderUri.processUri(cb, this, data);
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		LogAdapter.verbose(TAG, "onDestroy");
		super.onDestroy();
	}
}
