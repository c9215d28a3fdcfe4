/*
 * Reacts to mount, unmount, bad removal and sharing broadcasts for the primary external storage.
 * onHandleIntent runs on the IntentService worker thread but only posts a copy of the intent to a
 * handler on the main looper, so handleStorageEvent and sdRemovalInProgress are used on the main
 * thread. Mounting initializes the app or reopens the four databases, unmounting or bad removal
 * closes them and returns to RouterActivity, and sharing closes them and restarts the app without
 * its service. Other paths and other actions are ignored.
 */
package com.draratro.drbd.mobile.reader.librarycode.broadcast;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class ExtraStorageEventService extends IntentService {
	private static final String TAG = "ExtraStorageEventService";

	/**
	 * Created in onCreate on the main looper, and onHandleIntent relies on it being set before any
	 * intent arrives.
	 */
	private Handler handler = null;

	private boolean sdRemovalInProgress = false;

	public ExtraStorageEventService() {
		super("ExtraStorageEventService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.handler = new ExtraStorageEventService$ExtraStorageEventHandler(this, getMainLooper());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogAdapter.verbose(TAG, "onHandleIntent: " + intent + ", " + intent.getExtras());
		// A copy is posted so the handler keeps its own Intent after onHandleIntent returns.
		final Intent extStorageEvent = new Intent(intent);
		Message msg = handler.obtainMessage(0, extStorageEvent);
		handler.sendMessage(msg);
	}

	static void handleStorageEvent(ExtraStorageEventService service, final String action, final String p) {
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			if (!isMainStorage(p)) {
				LogAdapter.verbose(TAG, "SDcard Mounted, but not main. Ignoring: " + p);
				return;
			}

			LogAdapter.info(TAG, "SDcard Mounted");

			// If the app is not yet initialized, the whole process setup runs instead of reopening
			// the databases.
			if (!((ReaderApp) service.getApplicationContext()).isInitialized()) {
				((ReaderApp) service.getApplicationContext()).initForProcess();
			} else {
				service.handleStorageChange(false);
			}
		} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
			if (!isMainStorage(p)) {
				LogAdapter.info(TAG, "SDcard Unmounted/Bad Removal, but not main. Ignoring: " + p);
				return;
			}

			service.handleStorageChange(true);
		} else if (Intent.ACTION_MEDIA_SHARED.equals(action)) {
			if (!isMainStorage(p)) {
				LogAdapter.info(TAG, "SDcard Media Shared, but not main. Ignoring: " + p);
				return;
			}

			// The finally block still keeps the app alive and restarts it when closing a database
			// or doSDRemove throws, and the exception then propagates.
			try {
				CollectionDbOperation.getInstance().closeCollectionDB();
				ThumbnailDbOperation.getInstance().closeThumbnailDB();
				ExternalBookDbOperation.getInstance().closeExternalBookDB();
				AnnotationDbOperation.getInstance().closeAnnotationDB();
				BookUtils.doSDRemove();
			} finally {

				ReaderApp.getInstance().setKeepAlive(true);
				ReaderApp.getInstance().restartWithoutService();
				LogAdapter.error(TAG, "processMediaShared: Did not find activity context");
			}
		}
	}
	
	/**
	 * Reopens the four databases only when checkNewerExternalBookDBversion returns false, sets the
	 * saving flag either way, and restarts with the service only while an activity is current.
	 */
	public void processSDInsert()
	{
		// reopen the databases on the inserted storage
		if (!ExternalBookDbOperation.getInstance().checkNewerExternalBookDBversion())
		{
			CollectionDbOperation.getInstance().initCollectionDB(SessionManager.getAppContext());
			ThumbnailDbOperation.getInstance().initThumbnailDB(SessionManager.getAppContext());
			ExternalBookDbOperation.getInstance().initExternalBookDB(SessionManager.getAppContext());
			AnnotationDbOperation.getInstance().initAnnotationDB(SessionManager.getAppContext());
		}
		SessionManager.getInstance().setSavingFlag(true);
		
		if (ReaderApp.getCurrentActivity() != null)
		{
			ReaderApp.getInstance().restartWithService();
		}
	}

	private void handleStorageChange(boolean hasBeenRemoved) {
		if (hasBeenRemoved) {
			// A removal that arrives while another is being handled is skipped. The flag is
			// cleared in the innermost finally, so it resets even if closing a database or
			// starting the activity throws.
			if (sdRemovalInProgress) {
				// a removal is already being handled
				return;
			}

			sdRemovalInProgress = true;

			try {

				// Databases are closed before doSDRemove, in the same order the media-shared case
				// uses.
				CollectionDbOperation.getInstance().closeCollectionDB();
				ThumbnailDbOperation.getInstance().closeThumbnailDB();
				ExternalBookDbOperation.getInstance().closeExternalBookDB();
				AnnotationDbOperation.getInstance().closeAnnotationDB();
				BookUtils.doSDRemove();
			} finally {
				try {

					// With no current activity there is no context to start RouterActivity from,
					// so only the databases are closed.
					Context context = ReaderApp.getCurrentActivity();
					if (context != null) {
						Intent i = new Intent(context, RouterActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);

					}

				} finally {
					sdRemovalInProgress = false;
				}
			}
		} else {
			processSDInsert();
		}
	}

	/**
	 * Suffix match against the primary external storage path. For example, "/mnt/sdcard" matches
	 * when that is the external storage directory, while another volume's path does not.
	 */
	private static boolean isMainStorage(final String p) {
		return p.endsWith(Environment.getExternalStorageDirectory().toString());
	}
}
