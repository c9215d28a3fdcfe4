/*
 * A process-wide singleton that inflates the options menu for the current activity and trims it by
 * library section. It then hands selected items, by item id, to the static MenuItemHandler
 * classes. Search mode spans menu rebuilds: calling setCheckForSearchMode(true) before a rebuild
 * makes the next section-based onCreateOptionsMenu reopen the search view while search mode is on.
 * setSearchActionMode(false) closes the remembered search item and its keyboard. The activity is
 * always taken from ReaderApp, so no menu is built while none is current.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.mobile.reader.librarycode.R;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants$ContentSourceEnum;
import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * Builds the option menus of the library screens and hands their items to the MenuItemHandler
 * classes: sort, view, content source, search and the general items. Menu type 1 is the home
 * screen, 2 and 3 the item details of a store or a side-loaded book, 4 the store web view, and the
 * library sections (14 to 20) get the library menu.
 *
 * Item results follow the handlers: 0 nothing to redo, 1 rebuild the current page, 2 refresh
 * every page.
 */
public class ActionBarManager {
    private static final String TAG = ActionBarManager.class.getSimpleName();

    private static ActionBarManager instance = null;

    /**
     * The text last typed in the search action view; shared by every screen.
     */
    private static String lastSearchText = "";

    private boolean searchActionMode = false;

    /**
     * Set before a menu is rebuilt (on rotation) so that the rebuilt menu opens the search view
     * again when it was open.
     */
    private boolean checkForSearchMode = false;

    /**
     * The search item whose action view is open, so that leaving search mode can close it.
     */
    private MenuItem searchMenuItem = null;

    /**
     * Sort option and direction of one library section.
     */
    public static class SortBySettings {
        private final boolean isReverseOrder;
        private final int sortByOption;

        public SortBySettings(boolean isReverseOrder, int sortByOption) {
            this.isReverseOrder = isReverseOrder;
            this.sortByOption = sortByOption;
        }

        public int getSortByOption() {
            return sortByOption;
        }

        public boolean getIsReverseOrder() {
            return isReverseOrder;
        }
    }

    private ActionBarManager() {
    }

    /**
     * Created on the first call; synchronized so that two threads cannot each create an instance.
     */
    public static synchronized ActionBarManager getInstance() {
        if (instance == null) {
            instance = new ActionBarManager();
        }
        return instance;
    }

    /**
     * Content source and sort settings are kept by their handlers; these methods only forward to
     * them.
     */
    public static ActionBarConstants$ContentSourceEnum getCurrentContentSource() {
        return MenuItemHandlerShowContentSource.getCurrentContentSource();
    }

    public static SortBySettings getCurrentSortBySettings(int section, int groupType) {
        return MenuItemHandlerSortBy.getCurrentSortBySettings(section, groupType);
    }

    public static String getLastSearchText() {
        return lastSearchText;
    }

    public static void setLastSearchText(String text) {
        lastSearchText = text;
    }

    /**
     * Shows a message over the current activity; nothing when there is none.
     */
    public static void showMessage(String message) {
        SherlockFragmentActivity activity = ReaderApp.getCurrentActivity();
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gives the view the focus and the soft keyboard as a tap on it would: a touch down and up is
     * sent to it once it is laid out.
     */
    public static void fakeTouchToShowIME(final View view) {
        // Posting defers the events to the view's message queue, so they run after the caller's
        // current work.
        view.post(new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                // Both events share one timestamp and sit at 0,0, the view's top-left corner, so
                // they read as an instant tap.
                MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
                MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
                view.dispatchTouchEvent(down);
                view.dispatchTouchEvent(up);
                // Obtained events go back to the pool once they have been dispatched.
                down.recycle();
                up.recycle();
                view.requestFocus();
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Without an input method service the view only gets the focus.
                if (imm != null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    public boolean isInSearchActionMode() {
        return searchActionMode;
    }

    /**
     * Leaving search mode closes the open search view and its keyboard.
     */
    public void setSearchActionMode(boolean inSearchMode) {
        LogAdapter.verbose(TAG, "setSearchActionMode: " + inSearchMode);
        searchActionMode = inSearchMode;
        if (!inSearchMode && searchMenuItem != null) {
            // The field is cleared first, so a repeated call, or one made while collapsing, finds
            // nothing to close.
            MenuItem item = searchMenuItem;
            searchMenuItem = null;
            View actionView = item.getActionView();
            if (actionView != null) {
                InputMethodManager imm = (InputMethodManager) actionView.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // The keyboard is hidden through the action view's window token, so the
                    // keyboard of that window closes.
                    imm.hideSoftInputFromWindow(actionView.getWindowToken(), 0);
                }
            }
            if (item.isActionViewExpanded()) {
                item.collapseActionView();
            }
        }
    }

    /**
     * Read and reset by the next section-based onCreateOptionsMenu that builds a menu.
     */
    public void setCheckForSearchMode(boolean checkForSearchMode) {
        this.checkForSearchMode = checkForSearchMode;
    }

    /**
     * Menus of the screens that are not library sections: 1 home, 2 and 3 item details, 4 store.
     */
    public boolean onCreateOptionsMenu(int menuType, Menu menu) {
        // Without a current activity nothing is inflated and false is returned.
        SherlockFragmentActivity activity = ReaderApp.getCurrentActivity();
        if (activity == null) {
            LogAdapter.warning(TAG, "onCreateOptionsMenu: no current activity");
            return false;
        }
        switch (menuType) {
            case 1:
                activity.getSupportMenuInflater().inflate(R.menu.home_options, menu);
                MenuItemHandlerShowContentSource.setContentSourceValue(menu);
                break;
            case 2:
            case 3:
                activity.getSupportMenuInflater().inflate(R.menu.item_details_options, menu);
                break;
            case 4:
                activity.getSupportMenuInflater().inflate(R.menu.web_store_options, menu);
                break;
            default:
                LogAdapter.warning(TAG, "onCreateOptionsMenu: unknown menu type: " + menuType);
                return false;
        }
        return true;
    }

    /**
     * The home menu (section 1) or the menu of a library section (above 13) in the given state.
     */
    public boolean onCreateOptionsMenu(int section, int state, Menu menu) {
        boolean created;
        // Sections above 13 are library sections; lower ones reuse the menu-type overload, with
        // the section number as the menu type.
        if (section > 13) {
            SherlockFragmentActivity activity = ReaderApp.getCurrentActivity();
            if (activity == null) {
                LogAdapter.warning(TAG, "onCreateOptionsMenu: no current activity");
                return false;
            }
            activity.getSupportMenuInflater().inflate(R.menu.library_options, menu);
            // Recommendations and recently read have no stored sort; those and recently purchased
            // show one fixed content source.
            if (section == 14 || section == 15) {
                menu.removeItem(ViewIds.menu_optmain_sort_by);
            } else {
                MenuItemHandlerSortBy.setSortByValue(menu, state, section);
            }
            // Example: section 16 keeps its sort item but loses the content source item; section
            // 18 keeps both and has its current source marked.
            if (section < 17) {
                menu.removeItem(ViewIds.action_show_content_source);
            } else {
                MenuItemHandlerShowContentSource.setContentSourceValue(menu);
            }
            created = true;
        } else {
            // Example: section 1 builds the home menu, sections 2 to 4 the details or store menus,
            // and 5 to 13 return false.
            created = onCreateOptionsMenu(section, menu);
        }

        // The flag is consumed only when a menu was built, so a failed build leaves it set for the
        // next attempt.
        if (created && checkForSearchMode) {
            checkForSearchMode = false;
            // The home menu holds its search under menuSearch, every other menu under
            // searchMenuItemId.
            MenuItem searchItem = menu.findItem(section == 1 ? ViewIds.menuSearch : ViewIds.searchMenuItemId);
            // The item is remembered first so that a later setSearchActionMode(false) can close
            // it; the same handler a tap calls runs before the view is expanded.
            if (searchActionMode && searchItem != null) {
                searchMenuItem = searchItem;
                MenuitemHandlerSearch.onMenuItemSelected(menu, searchItem, section);
                searchItem.expandActionView();
            }
        }
        return created;
    }

    /**
     * Items of the menus built by onCreateOptionsMenu(int, Menu). Returns 0.
     */
    public int onOptionsItemSelected(int menuType, MenuItem item, Menu menu) {
        return MenuItemHandlerGeneral.onMenuItemSelected(item);
    }

    /**
     * Items of the home and library menus. groupValue, groupType and collectionName tell a search
     * where it runs. Returns 0, 1 or 2 as described for the class.
     */
    public int onOptionsItemSelected(int section, int state, String groupValue, String groupType,
            String collectionName, MenuItem item, Menu menu) {
        int id = item.getItemId();
        LogAdapter.verbose(TAG, "onOptionsItemSelected: section " + section + ", state " + state + ": " + item.getTitle());

        // Either search id is remembered for closing later, and the search handler first receives
        // the group, collection and state to search within.
        if (id == ViewIds.menuSearch || id == ViewIds.searchMenuItemId) {
            searchMenuItem = item;
            MenuitemHandlerSearch.setStateValues(groupType, groupValue, collectionName, state);
            return MenuitemHandlerSearch.onMenuItemSelected(menu, item, section);
        } else if (id == ViewIds.menu_optmain_sort_by) {
            // Opening a parent item such as sort or view and picking one of its options go to
            // separate handler methods.
            return MenuItemHandlerSortBy.onMenuItemSelected(menu, state, section);
        } else if (id == ViewIds.menu_optsortby_descending_title || id == ViewIds.menu_optsortby_descending_author
                || id == ViewIds.menu_optsortby_date_added || id == ViewIds.menu_optsortby_descending_lastread
                || id == ViewIds.menu_optsortby_reverse_order) {
            return MenuItemHandlerSortBy.onSubMenuItemSelected(item, state, section);
        } else if (id == R.id.menu_view_settings) {
            return MenuItemHandlerViewSettings.onMenuItemSelected(menu, state, section);
        } else if (id == ViewIds.menu_optviews_list || id == ViewIds.menu_optviews_covergrid
                || id == ViewIds.menu_optviews_simpledetailed || id == ViewIds.menu_optviews_detailed
                || id == ViewIds.menu_optviews_largeimage || id == ViewIds.menu_optviews_compact) {
            return MenuItemHandlerViewSettings.onSubMenuItemSelected(item, state, section);
        } else if (id == ViewIds.action_show_content_source) {
            return MenuItemHandlerShowContentSource.onMenuItemSelected(menu);
        } else if (id == ViewIds.content_source_all || id == ViewIds.content_source_device
                || id == ViewIds.content_source_purchased) {
            return MenuItemHandlerShowContentSource.onSubMenuItemSelected(item);
        }
        // Every other id, unknown ones included, falls through to the general handler.
        return MenuItemHandlerGeneral.onMenuItemSelected(item);
    }
}
