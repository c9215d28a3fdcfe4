/*
 * No button of the remove-from-collection confirmation. It does nothing, so no books leave the
 * collection and the listener is not notified.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.DialogInterface;

class ActionModeMultiSelectHandler$5 implements DialogInterface.OnClickListener {
    final ActionModeMultiSelectHandler outerHandler;

    ActionModeMultiSelectHandler$5(ActionModeMultiSelectHandler handler) {
        outerHandler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}
