/*
 * Shows the rename-failure toast, the couldn't-create prefix followed by the my-collection label.
 * renameCollectionItem posts it through runOnUiThread when the database rename returns false.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.widget.Toast;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;

class ActionModeMultiSelectHandler$12 implements Runnable {
    final ActionModeMultiSelectHandler outerHandler;

    ActionModeMultiSelectHandler$12(ActionModeMultiSelectHandler handler) {
        outerHandler = handler;
    }

    @Override
    public void run() {
        String str = outerHandler.activity.getResources().getString(StringIds.ui_label_my_collection);
        String toastStr = outerHandler.activity.getResources().getString(StringIds.ui_toast_couldnt_create_show_msg_p) + str;
        Toast.makeText(outerHandler.activity, toastStr, Toast.LENGTH_SHORT).show();
    }
}
