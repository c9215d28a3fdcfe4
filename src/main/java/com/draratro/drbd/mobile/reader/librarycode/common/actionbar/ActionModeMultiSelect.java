/*
 * Runs the contextual action mode for selecting several library items at once. startActionMode
 * copies the selection's count, flags and type from a MultiSelectItem into fields, then starts the
 * mode with an inner callback that reads those fields to inflate a menu chosen by section and
 * count. updateActionMode refreshes the fields and invalidates the menu only when a different menu
 * could result. Outside section 1, a button in a custom view opens a list popup whose entries
 * depend on selectionType, and picking an entry reports move or delete to the listener. When the
 * mode is destroyed the listener is notified and then dropped, so it must be set again before the
 * next start.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.mobile.reader.librarycode.DimenRes;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.MenuRes;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.common.MultiSelectItem;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;

/**
 * Registers itself as the popup's item click listener, so popup picks arrive in onItemClick below.
 */
public class ActionModeMultiSelect implements AdapterView.OnItemClickListener {
    /**
     * Callers get a type code. Only ID_MENU_ITEM_SELECTED carries the clicked menu item; the
     * destroyed, move and delete events pass null.
     */
    public interface OnActionModeMultiSelectListener {
        final static int ID_MENU_ITEM_SELECTED = 1;
        final static int ID_ACTIONMODE_DESTROYED = 2;
        final static int ID_ACTION_MODE_MOVE = 3;
        final static int ID_ACTION_MODE_DELETE = 4;

        /**
         * Signifies an action mode event.
         *
         * @param type one of the ID_ constants
         * @param menuItem the selected menu item, or null
         */
        public void onActionModeMultiSelected(int type, MenuItem menuItem);
    }

    /**
     * Holds no state of its own and reads the outer fields (section, checkedCount and the flags)
     * each time the menu is prepared.
     */
    private class MultiSelectActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {

            if (mListener != null) {
                mListener.onActionModeMultiSelected(OnActionModeMultiSelectListener.ID_MENU_ITEM_SELECTED, menuItem);
            }

            // Returning true reports the click as handled, even when no listener is set.
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            LogAdapter.verbose(TAG, "onCreateActionMode: mSection: " + section + ", checkedCount: " + checkedCount);

            // The menu stays empty here; onPrepareActionMode fills it, because that runs after
            // creation and again after every invalidate.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            LogAdapter.verbose(TAG, "onDestroyActionMode()");

            if (mode != null) {
                Menu menu = mode.getMenu();
                if (menu != null) {
                    LogAdapter.verbose(TAG, "onDestroyActionMode: clearing menu");
                    menu.clear();
                }
            }

            // The listener gets the destroyed event first and is then cleared, so later popup
            // picks or menu clicks reach nobody until a new listener is set.
            if (mListener != null) {
                mListener.onActionModeMultiSelected(OnActionModeMultiSelectListener.ID_ACTIONMODE_DESTROYED, null);
                mListener = null;
            }

            // Clearing this makes isStarted return false and lets startActionMode begin a fresh
            // mode.
            mActionMode = null;

            // Popup state is reset only if the popup is showing. Otherwise the old items stay
            // until the button refills them.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow.setAdapter(null);
                popupItems.clear();
            }
        }
        /**
         * Removes the store item when the store is unsupported, the item is side-loaded, or more
         * than one item is checked. For example, with the store supported and one downloaded item
         * checked, the item stays.
         */
        private void removeMenuItem(Menu menu) {
            if (menu.findItem(ViewIds.action_store_item) != null) {
                if (!featureEnabled || (itemSideLoaded || (checkedCount > 1))) {
                    menu.removeItem(ViewIds.action_store_item);
                }
            }
        }
        /**
         * Called only when the selection is entitled or downloading, so such selections never
         * offer add-to-collection.
         */
        public void updateOptionsMenuRemoveAddToCollection(Menu menu) {
            if (menu.findItem(ViewIds.action_add_to_collection) != null) {
                menu.removeItem(ViewIds.action_add_to_collection);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            LogAdapter.verbose(TAG, "onPrepareActionMode: mSection: " + section + ", checkedCount: " + checkedCount);

            // Clearing first matters because invalidate runs this method again, and inflating into
            // the old menu would duplicate entries.
            menu.clear();

            // With nothing checked the menu is left empty.
            if (checkedCount != 0) {
                // Sections 15 and 16, and 17 to 19, share menu resources. Any other section gets
                // an empty menu and a warning.
                switch (section) {
                    case 1:
                        if (checkedCount == 1) {
                            menuInflater.inflate(MenuRes.cab_section1_single, menu);
                        } else {
                            menuInflater.inflate(MenuRes.cab_section1_multiple, menu);
                        }
                        break;

                    case 15:
                    case 16:
                        if (checkedCount == 1) {
                            menuInflater.inflate(MenuRes.cab_section15_single, menu);
                            removeMenuItem(menu);
                        } else {
                            menuInflater.inflate(MenuRes.cab_section15_multiple, menu);
                        }

                        // This applies to both the single and the multiple menu of sections 15 and
                        // 16.
                        if (hasEntitlementOrDownloading) {
                            updateOptionsMenuRemoveAddToCollection(menu);
                        }

                        break;

                    case 17:
                    case 18:
                    case 19:
                        // In sections 17 to 19 the entitlement flag wins over the count: an
                        // entitled selection uses the entitled menu whether one or many items are
                        // checked.
                        if (hasEntitlementOrDownloading) {
                            menuInflater.inflate(MenuRes.cab_section17_entitled, menu);
                            removeMenuItem(menu);
                        } else {
                            if(checkedCount == 1) {
                                menuInflater.inflate(MenuRes.cab_section17_single, menu);
                                removeMenuItem(menu);
                            }else {
                                menuInflater.inflate(MenuRes.cab_section17_multiple, menu);
                            }
                        }
                        break;

                    case 20:
                        if (checkedCount == 1) {
                           menuInflater.inflate(MenuRes.cab_section20_single, menu);
                            removeMenuItem(menu);
                        } else {
                           menuInflater.inflate(MenuRes.cab_section20_multiple, menu);
                        }
                        break;

                    default:
                        LogAdapter.warning(TAG,  "MultiSelect not handled! Unknown Section: " + section);
                        break;
                }
            }

            return true;
        }
    }

    public static final String TAG = ActionModeMultiSelect.class.getSimpleName();

    /**
     * Non-null exactly while a mode started here is running; isStarted and startActionMode both
     * test it.
     */
    private ActionMode mActionMode = null;

    private MultiSelectActionModeCallback multiSelectCallback;

    private SherlockFragmentActivity activity;

    /**
     * Set by setActionModeMultiSelectListener and cleared again when the mode is destroyed.
     */
    OnActionModeMultiSelectListener mListener;

    /**
     * These three are copied from the MultiSelectItem by startActionMode and updateActionMode, and
     * read by the callback when it prepares the menu.
     */
    int checkedCount;
    boolean hasEntitlementOrDownloading;
    boolean itemSideLoaded;
    /**
     * Backing list of the popup adapter; the button handler replaces its contents before each
     * show.
     */
    ArrayList popupItems;

    private View customView;
    private Button button;
    /**
     * Stays null in section 1, as do button, customView and adapter.
     */
    IcsListPopupWindow popupWindow;

    ArrayAdapter adapter;
    /**
     * onItemClick identifies the picked popup entry by comparing its text against these two
     * labels.
     */
    String firstPopupLabel = null;
    String secondPopupLabel =  null;

    int section;
    /**
     * 0 offers only the first label, 2 only the second, and 1 both.
     */
    int selectionType;

    MenuInflater menuInflater = null;
    /**
     * Read once, at construction, from SessionManager.
     */
    boolean featureEnabled;

   /**
    * Section 1 shows the count as the action mode title. Every other section gets a custom view
    * with a button and popup instead, built here once and reused by each later mode.
    */
   public ActionModeMultiSelect(SherlockFragmentActivity activity, int section) {
       checkedCount = 0;
       hasEntitlementOrDownloading = false;
       itemSideLoaded = false;
       popupItems = new ArrayList();
       popupWindow = null;

       this.activity = activity;
       this.section = section;

       menuInflater = this.activity.getSupportMenuInflater();
       featureEnabled = SessionManager.isStoreSupported();
       firstPopupLabel = this.activity.getResources().getString(StringIds.first_popup_label);
       secondPopupLabel = this.activity.getResources().getString(StringIds.second_popup_label);

       if(this.section != 1){
           customView = this.activity.getLayoutInflater().inflate(LayoutIds.actionbar_multi_select, null);
           button = (Button) customView.findViewById(ViewIds.multi_select_button);
           button.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {

                   if(selectionType == 2) {
                       popupItems.clear();
                       popupItems.add(secondPopupLabel);
                       adapter.notifyDataSetChanged();
                   }
                   else if(selectionType == 0) {
                       popupItems.clear();
                       popupItems.add(firstPopupLabel);
                       adapter.notifyDataSetChanged();
                   }
                   else if (selectionType == 1) {
                       popupItems.clear();
                       popupItems.add(firstPopupLabel);
                       popupItems.add(secondPopupLabel);
                       adapter.notifyDataSetChanged();
                   }

                   // For a selectionType other than 0, 1 or 2, the list is left as it was and the
                   // popup shows the previous items.
                   popupWindow.show();
               }
           });

           popupWindow = new IcsListPopupWindow(this.activity);
           popupWindow.setAnchorView(button);
           popupWindow.setContentWidth(this.activity.getResources().getDimensionPixelSize(DimenRes.popup_content_width));
           popupWindow.setOnItemClickListener(this);

           adapter = new ArrayAdapter(this.activity, LayoutIds.popup_audio_book, popupItems);
           popupWindow.setAdapter(adapter);
       }
   }

    /**
     * Builds the count followed by a space and a string resource. For example, 3 checked items
     * give "3 " plus the string. Section 1 sets it as the mode title; other sections set it on the
     * button. mActionMode must already be set.
     */
    private void updateMultiSelectActionModeItems() {
        LogAdapter.verbose(TAG, "updateMultiSelectActionModeItems: " + checkedCount + " Selected");

        String checkedItem = checkedCount + " ";

        if (section == 1) {
            checkedItem += activity.getResources().getString(StringIds.items_selected_title);
            mActionMode.setTitle(checkedItem);
        } else {
            checkedItem += activity.getResources().getString(StringIds.items_selected_button);
            button.setText(checkedItem);
        }
    }

    public boolean isStarted() {
        boolean isStarted = true;
        if (mActionMode == null) {
            isStarted = false;
        }

        LogAdapter.verbose(TAG, "MultiSelectMode isStarted: " + isStarted);
        return isStarted;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {

        // The picked entry's text, which the label comparisons below match against.
        final String sortItemSelected = adapterView.getItemAtPosition(i).toString();
        LogAdapter.debug(TAG, "onItemClick:  " + sortItemSelected);

        String checkedItem = null;
        if (section == 1) {
            checkedItem = activity.getResources().getString(StringIds.items_selected_title);
        } else {
            checkedItem = activity.getResources().getString(StringIds.items_selected_button);
        }

        // The first label maps to move and the second to delete. In both cases the button text is
        // reset to the count label and the popup is closed before the listener is told.
        if(sortItemSelected.equals(firstPopupLabel)) {
            if(section == 1) {
                button.setText(checkedCount + " " + checkedItem);
            }else {
                button.setText(checkedCount + " " + checkedItem);
            }
            popupWindow.dismiss();
            if (mListener != null) {
                mListener.onActionModeMultiSelected(OnActionModeMultiSelectListener.ID_ACTION_MODE_MOVE, null);
            }
        }else if (sortItemSelected.equals(secondPopupLabel)){
            if(section == 1) {
                button.setText(checkedCount+ " " + checkedItem);
            }else {
                button.setText(checkedCount + " " + checkedItem);
            }
            popupWindow.dismiss();
            if (mListener != null) {
                mListener.onActionModeMultiSelected(OnActionModeMultiSelectListener.ID_ACTION_MODE_DELETE, null);
            }
        }
    }

    public void setActionModeMultiSelectListener(OnActionModeMultiSelectListener listener) {
        mListener = listener;
    }

    /**
     * If a mode is already running, nothing changes and the running mode is returned. The
     * selection fields are filled before starting so the callback's first prepare sees them.
     */
    public ActionMode startActionMode(MultiSelectItem multiSelectItem) {
        if (mActionMode == null) {

            multiSelectCallback = new MultiSelectActionModeCallback();
            checkedCount = multiSelectItem.getNumberOfItems();
            hasEntitlementOrDownloading = multiSelectItem.isEntitlementOrDownloading();
            selectionType = multiSelectItem.getSelectionType();
            itemSideLoaded = multiSelectItem.isItemSideLoaded();

            // Starting the mode triggers onCreateActionMode and onPrepareActionMode on the new
            // callback.
            mActionMode = activity.startActionMode(multiSelectCallback);
            if (section != 1) {
                // The adapter is attached again because onDestroyActionMode may have set the
                // popup's adapter to null.
                popupWindow.setAdapter(adapter);
                mActionMode.setCustomView(customView);
            }

            updateMultiSelectActionModeItems();

            // On large and xlarge screens, relabel the last child of the action bar view.
            int screenSize = activity.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
                    screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {

                LinearLayout actionBarView = (LinearLayout) activity.findViewById(ViewIds.action_bar_view);
                if (actionBarView != null) {
                    // With no children, getChildAt(-1) returns null and the relabel is skipped.
                    // Otherwise the last child is cast to TextView.
                    int max = actionBarView.getChildCount();
                    TextView textView = (TextView) actionBarView.getChildAt(max - 1);
                    if (textView != null) {
                        textView.setText(activity.getResources().getString(StringIds.action_bar_last_item_label));
                    }
                }
            }
        }
        return mActionMode;
    }

    /**
     * finish leads to onDestroyActionMode, which notifies the listener. The field is cleared here
     * as well in case that has not happened yet.
     */
    public void stopActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
        mActionMode = null;
    }

    /**
     * Requires a running mode, since invalidate is called on mActionMode. The previous values are
     * kept so the change test below can compare old against new.
     */
    public void updateActionMode(MultiSelectItem multiSelectItem) {
       int lastCheckedCount = checkedCount;
       boolean lastHasEntitlementOrDownloading = hasEntitlementOrDownloading;
       boolean lastItemSideLoaded = itemSideLoaded;
       int lastSelectionType = selectionType;
        checkedCount = multiSelectItem.getNumberOfItems();
        hasEntitlementOrDownloading = multiSelectItem.isEntitlementOrDownloading();
        selectionType = multiSelectItem.getSelectionType();
        itemSideLoaded = multiSelectItem.isItemSideLoaded();
        // The menu is invalidated only when a flag or the selection type changed, or the count
        // moved between 0, 1 and 2 or more. Counts of 2 or more share the multiple menus, so for
        // example 2→3 keeps the menu.
        if ((lastHasEntitlementOrDownloading != hasEntitlementOrDownloading)
                || (lastItemSideLoaded != itemSideLoaded)
                || (Math.min(lastCheckedCount, 2) != Math.min(checkedCount, 2))
            || lastSelectionType != selectionType){

            LogAdapter.debug(TAG,  "Invalidating Menu! Checked count changed or entitlement selected or side loaded selected or selection type changed.");
            mActionMode.invalidate();
        }

        // The label is refreshed on every update, even when the menu is kept.
        updateMultiSelectActionModeItems();
    }
}
