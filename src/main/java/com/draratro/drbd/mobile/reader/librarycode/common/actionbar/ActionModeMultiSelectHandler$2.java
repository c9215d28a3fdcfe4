/*
 * OK button of the collection-exists dialog. It keeps the name and action id from
 * showCreateCollectionExistsDialog and hands them to onCreateCollectionConfirmed, which adds the
 * pending items to that existing collection.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.DialogInterface;

class ActionModeMultiSelectHandler$2 implements DialogInterface.OnClickListener {
    final ActionModeMultiSelectHandler outerHandler;
    final String collectionName;
    final int actionId;

    ActionModeMultiSelectHandler$2(ActionModeMultiSelectHandler handler, String name_in, int action) {
        outerHandler = handler;
        collectionName = name_in;
        actionId = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActionModeMultiSelectHandler.onCreateCollectionConfirmed(outerHandler, collectionName, actionId);
    }
}
