/*
 * Yes button of the remove-items confirmation. It starts action 1 with the captured book ids,
 * which removes those books from the library on a background thread; no collection name is needed.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.DialogInterface;

import java.util.Set;

class ActionModeMultiSelectHandler$6 implements DialogInterface.OnClickListener {
    final ActionModeMultiSelectHandler outerHandler;
    final Set selectedItems;

    ActionModeMultiSelectHandler$6(ActionModeMultiSelectHandler handler, Set items) {
        outerHandler = handler;
        selectedItems = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        outerHandler.startActionWithProgress(1, selectedItems, null);
    }
}
