/*
 * Shows a yes/no question from the starting intent's extras, and on "yes" builds an explicit
 * service intent from those extras and starts that service. Every path ends the activity, so it
 * only lives as long as the dialog is open.
 */
package com.draratro.drbd.reader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * Asks the user to confirm a request of the service that started it. The extras give the
 * question ("msg") and, for "yes", the intent to send back: "action" and "url" to the service
 * "className" of "packageName". "No" or a cancelled dialog only closes the activity.
 */
public class ServiceDialogActivity extends Activity {

	private static final String TAG = ServiceDialogActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept final so the button listener can read the request's extras when it is clicked.
		final Intent request = getIntent();
		new AlertDialog.Builder(this)
				.setMessage(request.getStringExtra("msg"))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent answer = new Intent(request.getStringExtra("action"),
								Uri.parse(request.getStringExtra("url")));
						// setClassName makes the intent explicit, so only the named component in
						// the named package receives it.
						answer.setClassName(request.getStringExtra("packageName"),
								request.getStringExtra("className"));
						LogAdapter.verbose(TAG, "confirmed: " + answer);
						// The service is started before finish so the answer goes out even though
						// the activity is closing.
						startService(answer);
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}
