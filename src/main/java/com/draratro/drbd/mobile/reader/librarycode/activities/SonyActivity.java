/*
 * Base activity for the app's screens. It applies the default theme and re-initializes application
 * state when an activity is recreated after its process was killed. It styles the support action
 * bar and records the resumed activity as the app's current activity. Analytics activity tracking
 * starts in onStart and stops in onStop.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ResourceIdConstants;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class SonyActivity extends SherlockFragmentActivity
{
    /**
     * Cleared by disableActionBar and read only in onResume, so a subclass must call it before the
     * first resume to keep the bar from being shown there.
     */
    private boolean actionBarVisible = true;

    protected final void disableActionBar()
    {
        actionBarVisible = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(ResourceIdConstants.defaultTheme);
        super.onCreate(savedInstanceState);

        // The router activity is left out of the re-initialization check.
        if (!(this instanceof RouterActivity))
        {
            ReaderApp app = ReaderApp.getInstance();
            if (app != null && !app.isInitialized())
            {
                LogAdapter.debug("SonyActivity", "App was killed re-initializing...");
                app.initForProcess();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared on pause and set again on resume, so the app's current activity is the one in
        // the foreground; each pause also saves the external database's last-modified time.
        ReaderApp.setCurrentActivity(null);
        SessionManager.getInstance().saveExternalDbLastModifiedTime2();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Title, icon and background are applied once after creation; the null check covers themes
        // that have no action bar.
        final ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setTitle(StringIds.appTitle);
            ab.setIcon(DrawableIds.actionBarIcon);
            Drawable background = getResources().getDrawable(DrawableIds.actionBarBackground);
            ab.setBackgroundDrawable(background);
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (actionBarVisible)
        {
            final ActionBar ab = getSupportActionBar();
            if (ab != null)
                ab.show();
        }
        ReaderApp.setCurrentActivity(this);
        LogAdapter.info(SonyActivity.this.getClass().getSimpleName(), "onResume()");

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // GA add here so that activity is added when it starts.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        EasyTracker.getInstance().activityStop(this);

    }

}
