package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * Manage the hiding/showing of the system UI (sustem status bar). It is only meaningful on this in API 11+. Otherwise,
 * all methods are no-op
 *
 */
class ReadingActivity$SystemUIController implements View.OnSystemUiVisibilityChangeListener {
	private View view;
	/**
	 * Set by showSystemUI(true) and cleared only when a hide actually runs.
	 */
	private boolean keepVisible;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ReadingActivity$SystemUIController(View view) {
		super();
		this.view = view;
		keepVisible = false;

		// The listener is registered only on API 11 and up, so lower levels never receive
		// visibility callbacks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// register for events
			this.view.setOnSystemUiVisibilityChangeListener(this);
		}
	}

	/**
	 * Hide the system UI. The parameter can be used to override the lock state.
	 *
	 * @param overrideKeepVisible
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void hideSystemUI(boolean overrideKeepVisible) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// A hide is ignored while keepVisible is set unless it is overridden. A hide that runs
			// releases the lock.
			if(!keepVisible || overrideKeepVisible) {
				// Low profile dims the system bars rather than removing them.
				view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				keepVisible = false;
			}
		}
	}

	/**
	 * Called when the system UI visibility changes
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// The check matches only when every flag is clear, since SYSTEM_UI_FLAG_VISIBLE is 0. The
		// hide is then retried after 4000 ms, and that retry honours keepVisible.
		if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
			// we trigger the hiding to get the auto hide behavior
			view.postDelayed(new ReadingActivity$SystemUIController$1(this), 4000);
		}
	}
	/**
	 * Show the system UI.
	 *
	 * @param keepVisible whether the system UI should stay visible until a forced hide
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showSystemUI(boolean keepVisible) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The |= means a later showSystemUI(false) never drops an earlier lock.
			this.keepVisible |= keepVisible;
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}
}
