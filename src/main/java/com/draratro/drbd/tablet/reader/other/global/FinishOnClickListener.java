/*
 * Dialog button listener that finishes the main activity it was given, whatever button or dialog
 * triggered it.
 */
package com.draratro.drbd.tablet.reader.other.global;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    final main activity;

    FinishOnClickListener(main activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
	    this.activity.finish();
    }
}
