/*
 * Runs on the UI thread and passes itself to both button listeners, which read its books list when
 * clicked. Each button starts a worker thread, so the copy or delete happens off the UI thread.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import android.app.AlertDialog;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;

import java.util.ArrayList;

/**
 * Shows the dialog asking whether the books found outside the reader folder
 * should be copied or deleted
 */
final class ExternalBooksDialogRunnable implements Runnable {
	
	final ExternalBooksCopyRunnable copyRunnable;
	final SherlockFragmentActivity activity;
	final ArrayList books;
	
    ExternalBooksDialogRunnable(final ExternalBooksCopyRunnable runnable,
    		final SherlockFragmentActivity act, final ArrayList books) {
        this.copyRunnable = runnable;
        this.activity = act;
        this.books = books;
    }
    
    @Override
    public final void run() {        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The list size is formatted into the message, so a list of 3 books gives the format
        // string the value 3. Cancelling the dialog copies or deletes nothing.
        builder.setMessage(
                String.format(SessionManager.getAppContext().getString(
                        StringIds.booksFoundFormat), books.size()))
                .setTitle(StringIds.dialogTitle)
                .setCancelable(true)
                .setPositiveButton(StringIds.positiveButton,
                        new CopyBooksClickListener(this))
                .setNegativeButton(StringIds.negativeButton,
                        new DeleteBooksClickListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }
}
