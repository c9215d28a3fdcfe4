/*
 * Shows a dialog-style screen where the user opts in or out of user data tracking. Pressing OK
 * stores the checkbox state through SessionManager and returns RESULT_OK, while Back returns
 * RESULT_CANCELED without storing anything. The checkbox state is kept across recreation in the
 * saved-instance bundle under "ga_opt_in". The screen also drives the shared static
 * RouterActivity.killedByAndroid flag: Back clears it, and any destruction not preceded by Back
 * sets it.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class GoogleAnalyticsOptionDialogActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private static final String TAG = GoogleAnalyticsOptionDialogActivity.class.getSimpleName();
	private CheckBox optInCheckBox;

	/**
	 * Only onBackPressed sets this, and onDestroy reads it to decide whether to mark the shared
	 * flag.
	 */
	private boolean userExited = false;
	
	/**
	 * Stores the checkbox state directly as the tracking preference, so an unchecked box stores
	 * false.
	 */
	private void saveGASettings(CheckBox optInCheckBox) {
		if(optInCheckBox.isChecked()) {
			SessionManager.setUserDataTrackingEnabled2(true);
		} else {
			SessionManager.setUserDataTrackingEnabled2(false);
		}
	}
	
	@Override
    public void onBackPressed() {
        LogAdapter.verbose(TAG, "onBackPressed(), killedByAndroid: " + RouterActivity.killedByAndroid);
        userExited = true;
        // Cleared here, and because userExited is now true, onDestroy will not set it again for
        // this exit.
        RouterActivity.killedByAndroid = false;
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
	
	@Override
	public void onClick(View view) {
        if (view.getId() == ViewIds.okButton) {
            if (optInCheckBox != null) {
            	saveGASettings(optInCheckBox);	
            }
            
            // RESULT_OK is returned even when the checkbox was not found and no setting was saved.
            setResult(RESULT_OK);
            finish();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.googleAnalyticsOptionDialog);
		// Let touches outside the dialog go to the windows behind it
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        final TextView titleTextView = (TextView) findViewById(android.R.id.title);
        if (titleTextView != null) {
            titleTextView.setSingleLine(true);
            titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        }
        
        optInCheckBox = (CheckBox) findViewById(ViewIds.gaOptInCheckBox);
        // Restores the choice saved by onSaveInstanceState, while on a fresh start the layout's
        // own check state is kept.
        if(savedInstanceState != null && savedInstanceState.containsKey("ga_opt_in")) {
        	if(optInCheckBox != null) {
        		optInCheckBox.setChecked(savedInstanceState.getBoolean("ga_opt_in"));
        	}
        }
        
        final Button okButton = (Button) findViewById(ViewIds.okButton);
        if (okButton != null) {
            okButton.setOnClickListener(this);
        }
	}

	@Override
	protected void onDestroy() {
		LogAdapter.verbose(TAG, "onDestroy(): humanKilled?: " + userExited + ", killedByAndroid: " + RouterActivity.killedByAndroid);
        // This also runs after OK calls finish(), since only Back sets userExited.
        if (!userExited) {
            RouterActivity.killedByAndroid = true;
        }
        
        super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState != null) {
			if(optInCheckBox != null) {
				// The key must match the one read in onCreate.
				outState.putBoolean("ga_opt_in", optInCheckBox.isChecked());
			}
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();

        // Start for Google Analytics
        EasyTracker.getInstance().activityStart(this);
    }
	
	@Override
    protected void onStop() {
        super.onStop();

        // Stop for Google Analytics
        EasyTracker.getInstance().activityStop(this);
    }
	
}
