/*
 * Forwards every change reported for the observed content to the owning activity, which then
 * finishes itself; the handler passed in decides the thread that onChange runs on.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.database.ContentObserver;
import android.os.Handler;

public class SonyObserverActivity$SettingsContentObserver extends ContentObserver
{
    final     SonyObserverActivity activity;

    public  SonyObserverActivity$SettingsContentObserver(SonyObserverActivity activity, Handler handler)
    {
        super(handler);
        this.activity = activity;
    }

    @Override
    public boolean deliverSelfNotifications()
    {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
        activity.finishOnSettingsChange();
    }
}
