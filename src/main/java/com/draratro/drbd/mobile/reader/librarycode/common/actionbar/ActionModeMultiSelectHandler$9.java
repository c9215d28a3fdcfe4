/*
 * No button of the remove-collections confirmation. It does nothing, so every selected collection
 * is kept and no result message is posted.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.DialogInterface;

class ActionModeMultiSelectHandler$9 implements DialogInterface.OnClickListener {
    final ActionModeMultiSelectHandler outerHandler;

    ActionModeMultiSelectHandler$9(ActionModeMultiSelectHandler handler) {
        outerHandler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}
