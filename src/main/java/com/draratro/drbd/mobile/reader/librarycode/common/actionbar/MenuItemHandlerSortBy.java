package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.res.Resources;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * 
 * Handlers for the Sort By menu items. 
 */
public class MenuItemHandlerSortBy {
	/** Shortcut for this class name */
	private static final String logTag = MenuItemHandlerSortBy.class.getSimpleName();

	/**
	 * Get the current sort order setting for the specified library view
	 * section.
	 * 
	 * @param section
	 *            Library view section.
	 * @param groupType
	 *            Only applicable if section is a group.
	 * @return Sort order settings, or null if the preferences are not
	 *         available or the section is unknown.
	 */
	public static ActionBarManager.SortBySettings getCurrentSortBySettings(int section, int groupType) {
		// Stays null when ConfigPreferences has no instance; callers reading the result depend on
		// that not happening.
		ActionBarManager.SortBySettings sortSettings = null;

		// 2 is the title option and also the default for every saved sort key.
		int iOption = 2;
		boolean bReverseOrder = false;
		ConfigPreferences configPref = ConfigPreferences.getInstance();
		if (configPref != null) {
			switch (section) {

			// Recently purchased is never read from preferences and always gets option 5 with
			// normal order. Option 5 has no case in onMenuItemSelected or setSortByValue, so no
			// sort item is checked there and the title status stays empty.
			case 16: // recently purchased
				iOption = 5;
				break;

			case 17: // books
				// groupType 9 selects separate keys for the items inside a group, so a group keeps
				// its own sort apart from the section list.
				if (groupType == 9) {
					iOption = configPref.getIntValue("last_sorttext_book_grpitems", 2);
					bReverseOrder = configPref.getBoolValue("last_reverseorder_book_grpitems", false);
				} else {
					iOption = configPref.getIntValue("last_sorttext_book", 2);
					bReverseOrder = configPref.getBoolValue("last_reverseorder_book", false);
				}
				break;

			case 18: // magazines
				if (groupType == 9) {
					// These key strings must match the ones written in applySortByOption and
					// onSubMenuItemSelected exactly, including the "magazines" spelling of the
					// group-items sort key.
					iOption = configPref.getIntValue("last_sorttext_magazines_grpitems", 2);
					bReverseOrder = configPref.getBoolValue("last_reverseorder_magazine_grpitems", false);
				} else {
					iOption = configPref.getIntValue("last_sorttext_magazine", 2);
					bReverseOrder = configPref.getBoolValue("last_reverseorder_magazine", false);
				}
				break;

			case 19: // comics
				if (groupType == 9) {
					iOption = configPref.getIntValue("last_sorttext_comic_grpitems", 2);
					bReverseOrder = configPref.getBoolValue("last_reverseorder_comic_grpitems", false);
				} else {
					iOption = configPref.getIntValue("last_sorttext_comic", 2);
					bReverseOrder = configPref.getBoolValue("last_reverseorder_comic", false);
				}
				break;

			case 20: // collections
				iOption = configPref.getIntValue("last_sorttext_collection", 2);
				bReverseOrder = configPref.getBoolValue("last_reverseorder_collection", false);
				break;

			default:
				LogAdapter.warning(logTag, "getCurrentSortBySettings(): Not handled! Unknown Fragment Section: " + section);
				// An unknown section returns null even when preferences exist.
				return sortSettings;
			}

			sortSettings = new ActionBarManager.SortBySettings(bReverseOrder, iOption);
		}

		return sortSettings;
	}
	
	/**
	 * Checks the Sort By menu items that match the saved sort settings.
	 * 
	 * @param menu
	 *            The menu to setup
	 * @param groupType
	 *            Only applicable if section is a group.
	 * @param section
	 *            Library view section.
	 * @return Always 0.
	 */
	public static int onMenuItemSelected(Menu menu, int groupType, int section) {
		LogAdapter.debug(logTag, "onMenuItemSelected: Sort By");

		MenuItem selectedMenuItem = null;
		
    	// Get the saved value for the currently selected sort option
    	ActionBarManager.SortBySettings sortBySettings = getCurrentSortBySettings(section, groupType);
    	// Option codes: 1 author, 2 title, 3 last read, 4 date added, as the library's queries read
    	// them; onSubMenuItemSelected writes the same numbers.
    	int iSortByOption = sortBySettings.getSortByOption();

    	switch (iSortByOption) {
		case 1:
	        selectedMenuItem = menu.findItem(ViewIds.menu_optsortby_descending_author);
			break;				

		case 4:
	        selectedMenuItem = menu.findItem(ViewIds.menu_optsortby_date_added);
			break;				

		case 3:
	        selectedMenuItem = menu.findItem(ViewIds.menu_optsortby_descending_lastread);
			break;				

		case 2:
	        selectedMenuItem = menu.findItem(ViewIds.menu_optsortby_descending_title);
			break;				

		default:
			LogAdapter.warning(logTag, "onLibraryOptionsItemsSelected(): Not handled! Unknown Sort By Option: " + iSortByOption);
			break;
		}
		
		// Check the correct sort by option
		if (selectedMenuItem != null) {
			selectedMenuItem.setChecked(true);
		}
    	
		// Check the Reverse order option
        MenuItem reverseOrderMenuItem = menu.findItem(ViewIds.menu_optsortby_reverse_order);
        if (reverseOrderMenuItem != null) {
        	// Set both ways so the item always shows the saved value rather than its previous
        	// state.
        	if (sortBySettings.getIsReverseOrder()) {
        		reverseOrderMenuItem.setChecked(true);
        	}
        	else {
        		reverseOrderMenuItem.setChecked(false);
        	}
        }
						
		return 0;
	}
	
	/**
	 * Toggles the given sort option item and saves the option for the section.
	 * 
	 * @return 0 if the item was unchecked or the section is unknown,
	 *         otherwise 1 or 2 depending on the section.
	 */
	private static int applySortByOption(MenuItem   menuItem,
			                             int        iSortByOption,
			                             int section,
			                             int groupType) {

		// Results: 0 when the item gets unchecked or the section is unknown, 1 for top-level
		// books, magazines or comics, and 2 for group items and collections.
		int iReturnResult = 0; // 0 means not handled
		
		// Save new order option
		if (menuItem.isChecked()) {
			// If already selected, switch back
			menuItem.setChecked(false);
			// Unchecking saves nothing, so the stored option stays the last one that was checked.
			iReturnResult = 0;
		} else {
			// Select the new option
			menuItem.setChecked(true);
			iReturnResult = 2;
			
			// Recently purchased (16) has no case here, so a sort choice made there is never
			// stored.
			String strKey = "";
			switch (section) {

			case 17: // books
				if (groupType == 9) {
					strKey = "last_sorttext_book_grpitems";
				} else {
					strKey = "last_sorttext_book";
					iReturnResult = 1;
				}					
				break;

			case 18: // magazines
				if (groupType == 9) {
					strKey = "last_sorttext_magazines_grpitems";
				} else {
					strKey = "last_sorttext_magazine";
					iReturnResult = 1;
				}					
				break;

			case 19: // comics
				if (groupType == 9) {
					strKey = "last_sorttext_comic_grpitems";
				} else {
					strKey = "last_sorttext_comic";
					iReturnResult = 1;
				}					
				break;

			case 20: // collections
				strKey = "last_sorttext_collection";
				break;

			default:
				LogAdapter.warning(logTag, "menuHandlerSortByOptions(): Not handled! Unknown Fragment Section: " + section);
				// The item's check mark has already been flipped when this returns 0, and nothing
				// is saved.
				return 0;
			}

			ConfigPreferences configPref = ConfigPreferences.getInstance();
			if (configPref != null) {
				// Save the sort index option
				configPref.setIntValue(strKey, iSortByOption);
			}			
			
		}

		return iReturnResult;
	}
	
    /**
     * Handler for Sort By submenu items.
     * 
     * @param item
     * The submenu item selected.
     */
    public static int onSubMenuItemSelected(MenuItem item, int groupType, int section) {
    	int iReturnResult = 0;

		int id = item.getItemId();
		if (id == ViewIds.menu_optsortby_descending_title) {
			iReturnResult = applySortByOption(item, 2, section, groupType);
		} else if (id == ViewIds.menu_optsortby_descending_author) {
			iReturnResult = applySortByOption(item, 1, section, groupType);
		} else if (id == ViewIds.menu_optsortby_date_added) {
			iReturnResult = applySortByOption(item, 4, section, groupType);
		} else if (id == ViewIds.menu_optsortby_descending_lastread) {
			iReturnResult = applySortByOption(item, 3, section, groupType);
		} else if (id == ViewIds.menu_optsortby_reverse_order) {
			// Process Reverse order
			boolean bReverseOrder = false;
			
			// Save reverse order option
			if (item.isChecked()) {
				// If already selected, switch back
				item.setChecked(false);
				bReverseOrder = false;
				// Both branches save the new value, so unlike a sort option, unchecking reverse
				// order is stored as false.
				iReturnResult = 2;
			} else {
				// Select the new option
				item.setChecked(true);
				bReverseOrder = true;
				iReturnResult = 2;
			}

			String strKey = "";
			switch (section) {

			case 17: // books
				if (groupType == 9) {
					strKey = "last_reverseorder_book_grpitems";
				} else {
					strKey = "last_reverseorder_book";
					iReturnResult = 1;
				}					
				break;

			case 18: // magazines
				if (groupType == 9) {
					strKey = "last_reverseorder_magazine_grpitems";
				} else {
					strKey = "last_reverseorder_magazine";
					iReturnResult = 1;
				}					
				break;

			case 19: // comics
				if (groupType == 9) {
					strKey = "last_reverseorder_comic_grpitems";
				} else {
					strKey = "last_reverseorder_comic";
					iReturnResult = 1;
				}					
				break;

			case 20: // collections
				strKey = "last_reverseorder_collection";
				break;

			default:
				LogAdapter.warning(logTag, "menuHandlerSortByOptionsReverseOrder(): Not handled! Unknown Fragment Section: " + section);
				// As with sort options, the check mark is already toggled when an unknown section
				// returns 0.
				return 0;
			}

			ConfigPreferences configPref = ConfigPreferences.getInstance();
			if (configPref != null) {
				// Save the Reverse Order option
				configPref.setBoolValue(strKey, bReverseOrder);
			}
		}
		
		return iReturnResult;
	}	

	/**
	 * Appends the current sort option to the title of the Sort By menu item.
	 * 
	 * @param menuMain
	 * The main menu.
	 * @param groupType
	 * Only applicable if section is a group.
	 * @param section
	 * Library view section
	 */
    public static void setSortByValue(Menu menuMain, int groupType, int section) {
        MenuItem menuSortBy = menuMain.findItem(ViewIds.menu_optmain_sort_by);
		SherlockFragmentActivity activity = ReaderApp.getCurrentActivity();
		
		Resources resources = null;
		if (activity != null) {
			resources = activity.getResources();
		}

		// Nothing changes when the menu item or the current activity is missing.
		if (menuSortBy != null && resources != null) {
			// Get the saved value for the currently selected sort option
	    	int iSortByOption = getCurrentSortBySettings(section, groupType).getSortByOption();

	    	String strSortByStatus = "";
	    	switch (iSortByOption) {
			case 1:
				strSortByStatus = resources.getString(StringIds.STR_SORT_BY_AUTHOR);
				break;
			
			case 4:
				strSortByStatus = resources.getString(StringIds.STR_SORT_BY_DATE_ADDED);
				break;

			case 3:
				strSortByStatus = resources.getString(StringIds.STR_SORT_BY_LAST_READ);
				break;

			case 2:
				strSortByStatus = resources.getString(StringIds.STR_SORT_BY_TITLE);
				break;

			default:
		        LogAdapter.warning(logTag, "Not handled! Unknown Sort By Option: " + iSortByOption);				
				break;
			}
	    	
	    	// The status is added to whatever title the item has now, not to a fixed base text; an
	    	// unmatched option leaves it ending in ": ".
	    	menuSortBy.setTitle(menuSortBy.getTitle().toString() + ": " + strSortByStatus);   	
		}		
	}

}
