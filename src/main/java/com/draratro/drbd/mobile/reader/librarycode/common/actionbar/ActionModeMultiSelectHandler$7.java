/*
 * No button of the remove-items confirmation. It does nothing, so the books stay in the library
 * and no result message is posted.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.DialogInterface;

class ActionModeMultiSelectHandler$7 implements DialogInterface.OnClickListener {
    final ActionModeMultiSelectHandler outerHandler;

    ActionModeMultiSelectHandler$7(ActionModeMultiSelectHandler handler) {
        outerHandler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}
