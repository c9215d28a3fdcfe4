/*
 * Starts a client-side deauthorization by putting a scheduler task on the shared
 * ExternalTaskScheduler and later receives its outcome through onDeAuthorizationResult. One lazily
 * created instance holds the callback and context from the latest deauth call, and the result
 * handler needs both. On success it tells the callback first, then logs out the web view and share
 * screens.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;
import android.os.Handler;

import com.draratro.drbd.mobile.reader.librarycode.callback.DownloadConfig;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.fragments.WebViewFragment;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DeauthorizationCallback;
import com.draratro.drbd.mobile.reader.librarycode.share.ShareActivity;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class DeauthorizeUserInClientOnly {
	private static final String logTag = DeauthorizeUserInClientOnly.class.getSimpleName();

	private static DeauthorizeUserInClientOnly instance = null;
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that constructs it,
	 * which here is the thread making the first getInstance call.
	 */
	private final Handler handler = new Handler();
	DeauthorizationCallback callback = null;
	Context context = null;
	
	private DeauthorizeUserInClientOnly() {
		/* Intentionally do nothing here. */
	}

	/**
	 * The instance is created on first use and reused after that, so the callback and context
	 * fields are shared by every caller.
	 */
	public static DeauthorizeUserInClientOnly getInstance() {
		if (instance == null) {
			instance = new DeauthorizeUserInClientOnly();
		}
		return instance;
	}

	/**
	 * Replaces any callback and context stored by an earlier call, so only the most recent caller
	 * is notified.
	 */
	public void deauth(Context c, DeauthorizationCallback callback) {
		this.callback = callback;
		context = c;
		DownloadConfig dlConfig = new DownloadConfig();
		dlConfig.setHandler(handler);

		// The task carries a DownloadConfig whose only setting is this object's handler.
		ExternalTask task = new ExternalTask(15);
		task.setPayload(dlConfig);
		
		ExternalTaskScheduler scheduler = ExternalTaskScheduler.getInstance();
		// Every task the scheduler holds is cancelled before this one is queued.
		scheduler.cancelAll();
		scheduler.addTask(task);
	}
	
	/**
	 * Does nothing beyond logging if deauth was never called, because the callback is still null.
	 */
	public void onDeAuthorizationResult(boolean result) {
		LogAdapter.verbose(logTag, "onDeAuthorizationResult(" + result + ")");
		
		if (callback != null) {
			callback.onResult(result);
			
			// Logout runs only on success and only after the callback has been notified, using the
			// context passed to the last deauth call.
			if (result) {
				WebViewFragment.logout(context);
				ShareActivity.logout(context);
			}
		}
	}
}
