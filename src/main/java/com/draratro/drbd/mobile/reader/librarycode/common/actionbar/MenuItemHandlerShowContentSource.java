/*
 * Keeps the library's content source filter (all, device or purchased) in ConfigPreferences under
 * "last_content_source" and shows it in the action bar menu. onSubMenuItemSelected stores a new
 * choice, onMenuItemSelected checks the submenu entry for the stored choice, and
 * setContentSourceValue appends the stored source's label to the parent item's title. When nothing
 * is stored, ALL's name is passed as the default, so reads fall back to ALL.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.res.Resources;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants$ContentSourceEnum;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class MenuItemHandlerShowContentSource {
    private static final String TAG = MenuItemHandlerShowContentSource.class.getSimpleName();

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
     * constant.
     */
    public static ActionBarConstants$ContentSourceEnum getCurrentContentSource() {
        return ActionBarConstants$ContentSourceEnum.valueOf(ConfigPreferences.getInstance().
                getStringValue("last_content_source", ActionBarConstants$ContentSourceEnum.ALL.name()));
    }

    /**
     * The passed menu must contain the submenu entries; if the matching entry is not found,
     * nothing is checked. Always returns 0.
     */
    public static int onMenuItemSelected(Menu menu) {
        LogAdapter.debug(TAG, "onMenuItemSelected: Show Content Source");

        //find selected sub menu item, enabled=true disabled=false
        ActionBarConstants$ContentSourceEnum contentSourceSelected = getCurrentContentSource();

        MenuItem menuItem = null;
        switch (contentSourceSelected) {
            case PURCHASED:
                menuItem = menu.findItem(ViewIds.content_source_purchased);
                break;
            case DEVICE:
                menuItem = menu.findItem(ViewIds.content_source_device);
                break;
            case ALL:
                menuItem = menu.findItem(ViewIds.content_source_all);
                break;
            default:
                LogAdapter.warning(TAG, "onLibraryOptionsItemsSelected(): Not handled! Unknown content source: " + contentSourceSelected);
        }
        if (menuItem != null) {
            menuItem.setChecked(true);
        }
        return 0;

    }

    /**
     * An id matching none of the three entries stores ALL. Always returns 2.
     */
    public static int onSubMenuItemSelected(MenuItem menuItem) {
        int iId = menuItem.getItemId();
        ActionBarConstants$ContentSourceEnum contentSourceSelected = ActionBarConstants$ContentSourceEnum.ALL;
        int result = 2;

        if (iId == ViewIds.content_source_all) {
            contentSourceSelected = ActionBarConstants$ContentSourceEnum.ALL;
        } else if (iId == ViewIds.content_source_device) {
            contentSourceSelected = ActionBarConstants$ContentSourceEnum.DEVICE;
        } else if (iId == ViewIds.content_source_purchased) {
            contentSourceSelected = ActionBarConstants$ContentSourceEnum.PURCHASED;
        }

        // This flips the item's current check state rather than forcing it on, while the stored
        // source does not depend on the flip.
        if (menuItem.isChecked()) {
            menuItem.setChecked(false);
        } else {
            menuItem.setChecked(true);
        }

        ConfigPreferences lConfigPreferences = ConfigPreferences.getInstance();
        if (lConfigPreferences != null) {
            lConfigPreferences.setStringValue("last_content_source", contentSourceSelected.name());
        }

        return result;

    }

    /**
     * The label is appended to whatever title the item currently has, so each call expects the
     * item to hold its plain title. For example, a title "Source" with DEVICE stored becomes
     * "Source: " followed by the device string.
     */
    public static void setContentSourceValue(Menu pActionBarMenu) {
        MenuItem menuItem = pActionBarMenu.findItem(ViewIds.action_show_content_source);
        SherlockFragmentActivity activity = ReaderApp.getCurrentActivity();

        if (menuItem != null && activity != null) {

            Resources res = activity.getResources();
            ActionBarConstants$ContentSourceEnum currentContentSource = MenuItemHandlerShowContentSource.getCurrentContentSource();
            // Stays empty if the stored source matches no case, giving a title ending in ": ".
            String value = "";
            if (res != null) {
                switch (currentContentSource) {
                    case PURCHASED:
                        value = res.getString(StringIds.content_source_purchased);
                        break;
                    case DEVICE:
                        value = res.getString(StringIds.content_source_device);
                        break;
                    case ALL:
                        value = res.getString(StringIds.content_source_all);
                        break;
                    default:
                        LogAdapter.warning(TAG, "Not Handled! Unknown content source: " + currentContentSource);
                }

                menuItem.setTitle(menuItem.getTitle().toString() + ": " + value);
            }
        }
    }
}
