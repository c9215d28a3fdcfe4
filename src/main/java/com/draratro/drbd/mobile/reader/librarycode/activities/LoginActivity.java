package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.callback.AuthenticationListener;
import com.draratro.drbd.mobile.reader.librarycode.callback.DownloadConfig;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;
import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.HashMap;

/**
 * Sign-in screen that RouterActivity opens (request code 5) when nobody is signed in. The user ID
 * and password go to the store as an authentication task (task type 0, run by
 * AuthenticationHandler); a successful sign-in returns RESULT_OK, "skip" returns 77 so the library
 * opens without an account, and back returns RESULT_CANCELED.
 */
public class LoginActivity extends SonyActivity implements AuthenticationListener, View.OnClickListener
{
    private static final String TAG = "LoginActivity";

    /** Result code for leaving the screen without signing in. */
    static final int RESULT_SKIP = 77;

    EditText userIdText;
    EditText passwordText;
    Button signInButton;
    Button skipButton;
    ProgressBar progress;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogAdapter.verbose(TAG, "onCreate");
        setContentView(createContentView());
    }

    private View createContentView()
    {
        final float density = getResources().getDisplayMetrics().density;
        final int padding = Math.round(24 * density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setText(StringIds.sign_in_message);
        layout.addView(message);

        userIdText = new EditText(this);
        userIdText.setHint(StringIds.login_user_id);
        userIdText.setSingleLine(true);
        userIdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(userIdText);

        passwordText = new EditText(this);
        passwordText.setHint(StringIds.login_password);
        passwordText.setSingleLine(true);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordText);

        signInButton = new Button(this);
        signInButton.setText(StringIds.login_sign_in);
        signInButton.setOnClickListener(this);
        layout.addView(signInButton);

        skipButton = new Button(this);
        skipButton.setText(StringIds.login_skip);
        skipButton.setOnClickListener(this);
        layout.addView(skipButton);

        progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        layout.addView(progress);
        return layout;
    }

    @Override
    public void onClick(View v)
    {
        if (v == signInButton)
        {
            signIn();
        }
        else if (v == skipButton)
        {
            setResult(RESULT_SKIP);
            finish();
        }
    }

    /**
     * Queues the authentication; the result comes back through onAuthenticationResult on this
     * activity's thread. Empty fields are refused as a wrong user ID or password.
     */
    final void signIn()
    {
        String userId = userIdText.getText().toString().trim();
        String password = passwordText.getText().toString();
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(password))
        {
            showErrorDialog(getString(StringIds.error_auth_failed));
            return;
        }
        setBusy(true);
        // AuthenticationHandler reads the user name from actionTokenUrl and the password from
        // downloadUrl.
        DownloadConfig config = new DownloadConfig();
        config.setActionTokenUrl(userId);
        config.setDownloadUrl(password);
        config.setHandler(handler);
        config.setListener(this);
        config.setReaderApp(SessionManager.getInstance());
        ExternalTask task = new ExternalTask(0);
        task.setPayload(config);
        ExternalTaskScheduler.getInstance().addTask(task);
    }

    private void setBusy(boolean busy)
    {
        signInButton.setEnabled(!busy);
        skipButton.setEnabled(!busy);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAuthenticationResult(ActivationStatus status, AdobeErrorType errorType, String storeId, boolean isLoggedIn, int errorCount, HashMap returnedData)
    {
        LogAdapter.debug(TAG, "onAuthenticationResult: " + status + ", loggedIn: " + isLoggedIn);
        if (isFinishing())
        {
            return;
        }
        setBusy(false);
        if (isLoggedIn)
        {
            setResult(RESULT_OK);
            finish();
            return;
        }
        int message;
        if (status == ActivationStatus.NoInternet || status == ActivationStatus.AirplaneModeOn)
            message = StringIds.error_no_internet;
        else if (status == ActivationStatus.ClockError)
            message = StringIds.error_clock;
        else if (status == ActivationStatus.BadIdOrPw || status == ActivationStatus.AuthFailed || status == ActivationStatus.NeedIdPw)
            message = StringIds.error_auth_failed;
        else
            message = StringIds.error_system;
        showErrorDialog(getString(message));
    }

    /**
     * Error dialog with Help (the region's help page) and Cancel. A result that comes while the
     * screen is in the background still adds it; it shows when the screen starts again.
     */
    final void showErrorDialog(String message)
    {
        getSupportFragmentManager().beginTransaction().add(DialogBuilderFragment.newInstance(new LoginActivity$9(this, message)), "LoginErrorDialog").commitAllowingStateLoss();
    }
}
