/*
 * Cancel button of the collection-exists dialog. It does nothing, so the pending books are not
 * added anywhere.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.DialogInterface;

class ActionModeMultiSelectHandler$3 implements DialogInterface.OnClickListener {
    final ActionModeMultiSelectHandler outerHandler;

    ActionModeMultiSelectHandler$3(ActionModeMultiSelectHandler handler) {
        outerHandler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}
