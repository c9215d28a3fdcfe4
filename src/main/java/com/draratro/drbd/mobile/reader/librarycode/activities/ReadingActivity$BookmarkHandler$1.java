/*
 * Displays the bookmark message as a short toast through the activity's showToast, keeping the
 * Toast in the handler so repeated bookmark actions share one instance.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.widget.Toast;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;

class ReadingActivity$BookmarkHandler$1
    implements Runnable
{

	/**
	 * Outer handler: its toast field is read and replaced here, and its activity supplies the
	 * context for makeText.
	 */
	final ReadingActivity$BookmarkHandler handler;
    ReadingActivity$BookmarkHandler$1(ReadingActivity$BookmarkHandler bookmarkhandler)
    {
    	handler = bookmarkhandler;
    }

    public void run()
    {
        // The toast is created once and reused. Later runs only replace its text.
        if(handler.toast == null)
            handler.toast = Toast.makeText(handler.activity, StringIds.bookmarkToastMessage, Toast.LENGTH_SHORT);
        else
            handler.toast.setText(StringIds.bookmarkToastMessage);
        handler.activity.showToast(handler.toast);
    }
}
