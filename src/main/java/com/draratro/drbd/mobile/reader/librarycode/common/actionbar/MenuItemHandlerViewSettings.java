package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * This class contains mothods for handling menu item actions.
 *
 */
public class MenuItemHandlerViewSettings {
	/** Shortcut for this class name */
	private static final String logTag = MenuItemHandlerViewSettings.class.getSimpleName();

	/**
	 * Toggles the given view option item and saves the option for the section.
	 * 
	 * @return 0 if the item was unchecked or the section is unknown,
	 *         otherwise 1 or 2 depending on the section.
	 */
	private static int applyViewSetting(int section, int groupType, MenuItem menuItem, int iViewSettingOption) {
		// Same result codes as the sort handlers: 0 when unchecked or for an unknown section, 1
		// for recently purchased, recently read, recommendations and top-level books, magazines or
		// comics, 2 for group items and collections.
		int iReturnResult = 0; // 0 means not handled
		
		// Save new view option
		String strViewOptKey = "";
		if (menuItem.isChecked()) {
			// If already selected, switch back
			menuItem.setChecked(false);
			// Unchecking saves nothing, so the stored view keeps its previous value.
			iReturnResult = 0;
		} else {
			// Select the new option
			menuItem.setChecked(true);
			iReturnResult = 2;
			
			switch (section) {

			case 16: // recently purchased
				iReturnResult = 1;
				strViewOptKey = "view_settings_recently_purchased";
				break;
				
			case 15: // recently read
				iReturnResult = 1;
				strViewOptKey = "view_settings_recently_read";
				break;

			case 14: // recommendations
				iReturnResult = 1;
				strViewOptKey = "view_settings_recommendations";
				break;

			case 17: // books
				// groupType 9 keeps the view for items inside a group under its own key.
				if (groupType == 9) {
					strViewOptKey = "view_settings_books_groupitems";
				} else {
					strViewOptKey = "view_settings_books";
					iReturnResult = 1;
				}					
				break;

			case 18: // magazines
				if (groupType == 9) {
					strViewOptKey = "view_settings_mags_groupitems";
				} else {
					strViewOptKey = "view_settings_mags";
					iReturnResult = 1;
				}					
				break;

			case 19: // comics
				if (groupType == 9) {
					strViewOptKey = "view_settings_comics_groupitems";
				} else {
					strViewOptKey = "view_settings_comics";
					iReturnResult = 1;
				}					
				break;

			case 20: // collections
				strViewOptKey = "view_settings_collections";
				break;

			default:
				LogAdapter.warning(logTag, "menuHandlerViewSettings(): Not handled! Unknown Fragment Section: " + section);
				// Returns after the item has already been checked, with nothing saved.
				return 0;
			}
			
			// Save the view options
			ConfigPreferences.getInstance().setIntValue(strViewOptKey, iViewSettingOption);
		}

		return iReturnResult;
	}

	/**
     * Get the view settings for the specified library view section.
     * @param section
     * Library view section.
     * @param groupType
     * Only applicable if section is a group.
     * @return The saved view option, or 0 for an unknown section.
     */
	public static int getCurrentViewSettings(int section, int groupType) {
    	// Get the saved value for the currently selected view option
    	int iViewSettingsOption = 0;
		
		// Keys here must match applyViewSetting exactly; an unset key reads as 1, the cover grid.
		switch (section) {

		case 16: // recently purchased
	    	iViewSettingsOption = ConfigPreferences.getInstance().getIntValue(
	    			"view_settings_recently_purchased", 1);
			break;
			
		case 15: // recently read
	    	iViewSettingsOption = ConfigPreferences.getInstance().getIntValue(
	    			"view_settings_recently_read", 1);
			break;

		case 14: // recommendations
	    	iViewSettingsOption = ConfigPreferences.getInstance().getIntValue(
	    			"view_settings_recommendations", 1);
			break;

		case 17: // books
			if (groupType == 9) {
		    	iViewSettingsOption = ConfigPreferences.getInstance().getIntValue(
		    			"view_settings_books_groupitems", 1);
			} else {
		    	iViewSettingsOption = ConfigPreferences.getInstance().getIntValue(
		    			"view_settings_books", 1);
			}					
			break;

		case 18: // magazines
			if (groupType == 9) {
		    	iViewSettingsOption = ConfigPreferences.getInstance().getIntValue(
		    			"view_settings_mags_groupitems", 1);
			} else {
		    	iViewSettingsOption = ConfigPreferences.getInstance().getIntValue(
		    			"view_settings_mags", 1);
			}					
			break;

		case 19: // comics
			if (groupType == 9) {
		    	iViewSettingsOption = ConfigPreferences.getInstance().getIntValue(
		    			"view_settings_comics_groupitems", 1);
			} else {
		    	iViewSettingsOption = ConfigPreferences.getInstance().getIntValue(
		    			"view_settings_comics", 1);
			}					
			break;

		case 20: // collections
	    	iViewSettingsOption = ConfigPreferences.getInstance().getIntValue(
	    			"view_settings_collections", 1);
			break;

		default:
			LogAdapter.warning(logTag, "getCurrentViewSettings(): Not handled! Unknown Fragment Section: " +
					section);
			break;
		}
    	
    	// An unknown section yields 0, which onMenuItemSelected treats as the list view.
    	return iViewSettingsOption;
	}
	
	/**
	 * Checks the View Options menu item that matches the saved view setting.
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
		LogAdapter.debug(logTag, "onMenuItemSelected: View Options");

		MenuItem selectedMenuItem = null;
		int iViewSettingsOption = getCurrentViewSettings(section, groupType);

		if (menu != null) {

			// Codes: 0 list, 1 cover grid, 2 simple detailed, 3 detailed, 4 compact, 5 large
			// image; onSubMenuItemSelected must write the same numbers.
			switch (iViewSettingsOption) {
			case 4:
				selectedMenuItem = menu.findItem(ViewIds.menu_optviews_compact);
				break;

			case 1:
				selectedMenuItem = menu.findItem(ViewIds.menu_optviews_covergrid);
				break;

			case 3:
				selectedMenuItem = menu.findItem(ViewIds.menu_optviews_detailed);
				break;

			case 0:
				selectedMenuItem = menu.findItem(ViewIds.menu_optviews_list);
				break;

			case 2:
				selectedMenuItem = menu.findItem(ViewIds.menu_optviews_simpledetailed);
				break;

			case 5:
				selectedMenuItem = menu.findItem(ViewIds.menu_optviews_largeimage);
				break;

			default:
				LogAdapter.warning(logTag, "onLibraryOptionsItemsSelected(): Not handled! Unknown view settings: "
						+ iViewSettingsOption);
				break;
			}

			// Check the correct view option
			if (selectedMenuItem != null) {
				selectedMenuItem.setChecked(true);
			}			
		}

		return 0;
	}

    /**
     * Handler for View Options submenu items.
     * 
     * @param item
     * The submenu item selected.
     * @param groupType
     * Only applicable if section is a group.
     * @param section
     * Library view section.
     * @return 0 if not handled, otherwise 1 or 2 depending on the section.
     */
    public static int onSubMenuItemSelected(MenuItem item, int groupType, int section) {
		LogAdapter.debug(logTag, "onMenuItemSelected: " + item.getTitle());

		// Ids not listed below return 0 and leave preferences untouched.
		int iReturnResult = 0;
		int id = item.getItemId();
		if (id == ViewIds.menu_optviews_list) {
			iReturnResult = applyViewSetting(section, groupType, item, 0);
		} else if (id == ViewIds.menu_optviews_covergrid) {
			iReturnResult = applyViewSetting(section, groupType, item, 1);
		} else if (id == ViewIds.menu_optviews_simpledetailed) {
			iReturnResult = applyViewSetting(section, groupType, item, 2);
		} else if (id == ViewIds.menu_optviews_detailed) {
			iReturnResult = applyViewSetting(section, groupType, item, 3);
		} else if (id == ViewIds.menu_optviews_largeimage) {
			iReturnResult = applyViewSetting(section, groupType, item, 5);
		} else if (id == ViewIds.menu_optviews_compact) {
			iReturnResult = applyViewSetting(section, groupType, item, 4);
		}

		return iReturnResult;
	}

}
