/*
 * Extends the base activity so it closes itself when system settings or the locale change. An
 * observer registered on the system settings URI in onCreate calls finishOnSettingsChange, and
 * onDestroy unregisters it. While paused, the activity registers itself with the app as the
 * observer activity and clears that on resume. onConfigurationChangedRequireFinish compares a new
 * configuration's locale with the one captured at creation.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.Locale;

public class SonyObserverActivity extends SonyActivity
{
    private static final String          TAG              = SonyObserverActivity.class.getSimpleName();

    private SonyObserverActivity$SettingsContentObserver settingsObserver = null;

    private Locale                       locale;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        settingsObserver = new SonyObserverActivity$SettingsContentObserver(this, new Handler());
        // Registered on the application context with descendants included, so a change under any
        // settings URI notifies it; the application context outlives the activity, which is why
        // onDestroy unregisters it.
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        locale = getResources().getConfiguration().locale;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ReaderApp.setObserverActivity(null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ReaderApp.setObserverActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
        ReaderApp.getInstance().setObserverActivity(null);
        super.onDestroy();
    }

    protected final void finishOnSettingsChange()
    {
        // isFinishing prevents calling finish again when several settings changes arrive in a row.
        if (!isFinishing())
        {
            LogAdapter.verbose(TAG, "Settings change detected. Will finish SonyObserverActivity!");
            finish();
        }
    }

    public void onConfigurationChangedRequireFinish(Configuration configuration)
    {
        // Compared with the locale captured in onCreate; for example, a switch from en_US to fr_FR
        // finishes the activity, while a rotation that keeps the same locale does not.
        if (!isFinishing() && !configuration.locale.equals(locale))
        {
            LogAdapter.verbose(TAG, "Locale change detected. Will finish SonyObserverActivity!");
            finish();
        }
    }


}
