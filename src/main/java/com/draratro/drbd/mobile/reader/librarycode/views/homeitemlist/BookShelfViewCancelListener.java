/*
 * Dialog cancel listener that only writes a verbose log entry when the dialog is cancelled.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.DialogInterface;

import com.draratro.drbd.reader.android.support.LogAdapter;

class BookShelfViewCancelListener implements DialogInterface.OnCancelListener {

    @Override
    public void onCancel(DialogInterface dialog){

        LogAdapter.verbose( "BookShelfView", "selectmore executing dialog "
                + " has been invoked" );
    }
}
