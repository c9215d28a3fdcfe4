package com.draratro.drbd.mobile.reader.librarycode;

import android.content.DialogInterface;

/**
 * Launches a thread copying the books when the user
 * confirms to copy them
 */
final class CopyBooksClickListener implements DialogInterface.OnClickListener {
	
	final ExternalBooksDialogRunnable owner;
	
	CopyBooksClickListener(final ExternalBooksDialogRunnable dialogRunnable) {
		this.owner = dialogRunnable;
	}
	
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The copy runs on a new thread; unlike the delete path, this does not cancel the dialog.
        new Thread(new CopyExternalBooksRunnable(this)).start();
    }
}
