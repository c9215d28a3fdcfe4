/*
 * Yes button of the remove-from-collection confirmation. It starts action 3 with the captured book
 * ids and collection name. The work runs on a new thread, so the second log line is written once
 * the action has started, not once it has finished.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.DialogInterface;

import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.Set;

class ActionModeMultiSelectHandler$4 implements DialogInterface.OnClickListener {
    final ActionModeMultiSelectHandler outerHandler;
    final Set selectedItems;
    final String collectionName;

    ActionModeMultiSelectHandler$4(ActionModeMultiSelectHandler handler, Set items, String name) {
        outerHandler = handler;
        selectedItems = items;
        collectionName = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogAdapter.verbose(ActionModeMultiSelectHandler.logTag, selectedItems.size() + " Items remove from collection starts!!");
        outerHandler.startActionWithProgress(3, selectedItems, collectionName);
        LogAdapter.verbose(ActionModeMultiSelectHandler.logTag, selectedItems.size() + " Items remove from collection ends!!");
    }
}
