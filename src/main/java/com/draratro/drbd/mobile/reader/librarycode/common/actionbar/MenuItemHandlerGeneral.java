/*
 * Static handlers for the general action bar items: help, global settings, storage scan, purchase
 * sync and store. Most look up the current activity through ReaderApp and do nothing when there is
 * none; scan does not need it, and the store handler passes it on unchecked. onMenuItemSelected
 * dispatches by item id to the help, settings, scan and sync handlers only, and always returns 0.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.SDScanManager;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.GlobalSettingsActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.TutorialActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.WebStoreActivity;
import com.draratro.drbd.mobile.reader.librarycode.util.SyncUtils;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class MenuItemHandlerGeneral {


    private static final String TAG = MenuItemHandlerGeneral.class.getSimpleName();
    /**
     * Opens the tutorial activity with the "tutorial.type" extra set to "help".
     */
    public static void onActionItemHelpSelected() {
        LogAdapter.verbose(TAG, "ActionItem: Showing Help Page");
        Intent paramIntent = new Intent();
        SherlockFragmentActivity activity = ReaderApp.getCurrentActivity();
        if (activity != null) {
            paramIntent.setClass(activity, TutorialActivity.class);
            paramIntent.putExtra("tutorial.type", "help");
            activity.startActivity(paramIntent);
        }
    }

    public static void onActionItemGlobalSettingsSelected(){
        SherlockFragmentActivity activity = ReaderApp.getCurrentActivity();
        if (activity != null) {
            activity.startActivity(new Intent(activity, GlobalSettingsActivity.class));
        }
    }

    public static void onActionItemScanSelected(){
        // Sends an analytics event under LibraryView before showing the scan dialog.
        EasyTracker.getTracker().sendEvent("LibraryView", "Scan_Storage", "", Long.valueOf(0));
        SDScanManager.getInstance().showScanDialog();
    }

    public static void onActionItemSyncPurchasesSelected(){
        // Sync purchases
        SherlockFragmentActivity activity = ReaderApp.getCurrentActivity();
        if (activity != null) {
            SyncUtils.sync(activity);
        }
    }

    public static void onActionItemShopStoreSelected(){
        // Start Store
        LogAdapter.verbose(TAG, "ActionItem: Shop Store");

        EasyTracker.getTracker().sendEvent("LibraryView", "Launch_Store", "Action_Bar", Long.valueOf(0));

        // The current activity is passed without a null check, unlike the other handlers.
        WebStoreActivity.launchStore(ReaderApp.getCurrentActivity());
    }

    /**
     * Ids matching none of the four branches do nothing; the result is 0 whether or not an id
     * matched.
     */
    public static int onMenuItemSelected(MenuItem item) {
        LogAdapter.debug(TAG, "onMenuItemSelected: " + item.getTitle());

        int itemId = item.getItemId();

        if (itemId == ViewIds.action_sync_purchases) {
            onActionItemSyncPurchasesSelected();
        } else if (itemId == ViewIds.action_scan) {
            onActionItemScanSelected();
        } else if (itemId == ViewIds.action_global_settings) {
            onActionItemGlobalSettingsSelected();

        } else if (itemId == ViewIds.action_help) {
            onActionItemHelpSelected();
        }
        return 0;

    }

}
