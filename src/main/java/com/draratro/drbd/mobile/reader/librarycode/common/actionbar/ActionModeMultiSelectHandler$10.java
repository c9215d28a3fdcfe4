/*
 * Shows a toast on the UI thread when a collection could not be removed: the couldn't-create
 * prefix followed by the remove-collection label. removeCollection posts it once for each failed
 * removal.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.widget.Toast;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;

class ActionModeMultiSelectHandler$10 implements Runnable {
    final ActionModeMultiSelectHandler outerHandler;

    ActionModeMultiSelectHandler$10(ActionModeMultiSelectHandler handler) {
        outerHandler = handler;
    }

    @Override
    public void run() {
        String str = outerHandler.activity.getResources().getString(StringIds.ui_label_remove_collection);
        String toastStr = outerHandler.activity.getResources().getString(StringIds.ui_toast_couldnt_create_show_msg_p) + str;
        Toast.makeText(outerHandler.activity, toastStr, Toast.LENGTH_SHORT).show();
    }
}
