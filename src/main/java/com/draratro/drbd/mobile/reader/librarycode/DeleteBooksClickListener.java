package com.draratro.drbd.mobile.reader.librarycode;

import android.content.DialogInterface;

/**
 * Launches a thread deleting the books when the user
 * chooses the negative button
 */
final class DeleteBooksClickListener implements DialogInterface.OnClickListener {

	final ExternalBooksDialogRunnable owner;
	
	DeleteBooksClickListener(final ExternalBooksDialogRunnable dialogRunnable) {
		this.owner = dialogRunnable;
	}
	
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Deletion runs on its own thread so the click returns at once, and the dialog is closed
        // right after the thread starts.
        new Thread(new DeleteExternalBooksRunnable(this)).start();
        dialog.cancel();
    }
}
