package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.widget.Toast;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;

class ReadingActivity$BookmarkHandler$1
    implements Runnable
{

	final ReadingActivity$BookmarkHandler handler;
    ReadingActivity$BookmarkHandler$1(ReadingActivity$BookmarkHandler bookmarkhandler)
    {
    	handler = bookmarkhandler;
    }

    public void run()
    {
        // The toast is created once and reused. Later runs only replace its text. Duration 0 is
        // Toast.LENGTH_SHORT.
        if(handler.toast == null)
            handler.toast = Toast.makeText(handler.activity, StringIds.bookmarkToastMessage, 0);
        else
            handler.toast.setText(StringIds.bookmarkToastMessage);
        handler.activity.showToast(handler.toast);
    }
}
