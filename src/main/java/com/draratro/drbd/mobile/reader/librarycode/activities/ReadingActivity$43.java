package com.draratro.drbd.mobile.reader.librarycode.activities;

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
        // 1024 is FLAG_FULLSCREEN. Passing it as both value and mask sets only that flag and
        // leaves the other window flags unchanged.
        activity.getWindow().setFlags(1024, 1024);
    }
}
