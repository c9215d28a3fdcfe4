package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.WindowManager;

class ReadingActivity$43
    implements Runnable
{

	final ReadingActivity activity;

    ReadingActivity$43(final ReadingActivity readingActivity)
    {
        activity = readingActivity;
    }

    public void run()
    {
        // Passing the flag as both value and mask sets only that flag and leaves the other window
        // flags unchanged.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
