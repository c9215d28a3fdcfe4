/*
 * Shows a sign-in reminder whose layout depends on an intent extra: type 1 adds a continue button,
 * and any other value shows only the sign-in button. The activity handles its own button clicks:
 * sign in restarts the app with its service, continue restarts the scan timer, and every click or
 * back press closes the activity.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ResourceIdConstants;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class SignInReminderDialogActivity extends SonyObserverActivity implements View.OnClickListener
{
    private static final String TAG2 = SignInReminderDialogActivity.class.getSimpleName();

    Button                      signInButton;
    Button                      continueButton;
    /**
     * Stays 0 when the intent or the extra is missing, which selects the layout without a continue
     * button.
     */
    int                         dialogType   = 0;

    @Override
    public void onBackPressed()
    {
        LogAdapter.verbose(TAG2, "onBackPressed");
        finish();
    }

    @Override
    public void onClick(View v)
    {
        LogAdapter.verbose(TAG2, "onButtonClick");
        if (v.getId() == ViewIds.signInButton)
        {
            LogAdapter.verbose(TAG2, "RESULT_OK");
            ReaderApp.getInstance().restartWithService();
        }
        else if (v.getId() == ViewIds.continueButton)
        {
            ReaderApp.getInstance().restartScanTimer();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LogAdapter.verbose(TAG2, "onCreate");

        super.onCreate(savedInstanceState);
        setTheme(ResourceIdConstants.signInDialogTheme);

        Intent intent = getIntent();
        if (intent != null)
        {
            // Only the value 1 selects the continue layout; for example, 2 falls through to the
            // plain reminder.
            dialogType = intent.getIntExtra("Sign In Dialog Type", 0);
            LogAdapter.verbose(TAG2, "mDialogType: " + dialogType);
        }

        if (dialogType == 1)
        {
            setContentView(LayoutIds.signInReminderWithContinue);
            continueButton = (Button) findViewById(ViewIds.continueButton);
            if (continueButton != null)
            {
                continueButton.setOnClickListener(this);
            }
            else
            {
                LogAdapter.warning(TAG2, "Continue button not found!");
            }
        }
        else
        {
            setContentView(LayoutIds.signInReminder);
        }
        // Looked up after either layout is set, so both layouts need this id; if it is missing,
        // this is only logged and the button does nothing.
        signInButton = (Button) findViewById(ViewIds.signInButton);
        if (signInButton != null)
        {
            signInButton.setOnClickListener(this);
        }
        else
        {
            LogAdapter.warning(TAG2, "Sign In button not found!");
        }
    }
}
