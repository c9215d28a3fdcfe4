/*
 * Connects the file-size check dialog's buttons to the library fragment. Continue hands the stored
 * book to the fragment's startBookDownload. Settings opens the system Wi-Fi settings screen
 * through the held activity. Cancel does nothing.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Activity;
import android.content.Intent;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.util.ContentDLUtil.FilesizeCheckDialogListener;

class LibraryViewFragment$FilesizeCheckCallBack implements
        FilesizeCheckDialogListener {
    private Book book = null;
    private Activity activity = null;

    public LibraryViewFragment$FilesizeCheckCallBack(
            final LibraryViewFragment libraryViewFragment, final Book book,
            final Activity activity) {
        this.fragment = libraryViewFragment;
        this.book = book;
        this.activity = activity;
    }
    
    /**
     * Fragment that receives the download request when Continue is pressed; the constructor
     * assigns it.
     */
    final LibraryViewFragment fragment;

    @Override
    public void onButtonClickCancel() {
    }

    @Override
    public void onButtonClickContinue() {
        fragment.startBookDownload(book);
    }

    @Override
    public void onButtonClickSettings() {
        activity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }

}
