/*
 * Yes button of the remove-collections confirmation. It starts action 4 with the captured set of
 * collection names, and removeCollection deletes them one by one on a background thread.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.DialogInterface;

import java.util.Set;

class ActionModeMultiSelectHandler$8 implements DialogInterface.OnClickListener {
    final ActionModeMultiSelectHandler outerHandler;
    final Set selectedItems;

    ActionModeMultiSelectHandler$8(ActionModeMultiSelectHandler handler, Set items) {
        outerHandler = handler;
        selectedItems = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        outerHandler.startActionWithProgress(4, selectedItems, null);
    }
}
