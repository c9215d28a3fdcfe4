package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.SearchLibraryActivity;
import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * This class provides event handlers for the library search menu item.
 * 
 *
 */
public class MenuitemHandlerSearch {
	/** Shortcut for this class name. */
	static final String logTag = MenuitemHandlerSearch.class.getSimpleName();

	// For storing the state on which to search, before changing activities.
	static String groupName = null;
	/**
	 * These fields are static and shared by every search. setStateValues must run before a query
	 * is submitted, or the intent carries whatever the previous caller set.
	 */
	static String groupType = null;
	static String collectionName = null;
	static int libViewState = 0;

	public static int onMenuItemSelected(Menu menu, MenuItem menuSearchItem, int libViewSection) {
		showSearchAction(menuSearchItem, libViewSection, menu);
		return 0;
	}

	public static void setStateValues(String libType, String libGroup, String collection, int libState) {
		groupType = libType;
		groupName = libGroup;
		collectionName = collection;
		libViewState = libState;
	}

	/**
	 * Shows a search view, forms and handles the search Intent.
	 * 
	 * @param menuSearchItem
	 * The menu item that gets the search action view.
	 * @param libViewSection
	 * The library view section.
	 * @param menu
	 * The main menu.
	 */
	public static void showSearchAction(final MenuItem menuSearchItem, final int libViewSection, final Menu menu) {
		LogAdapter.verbose(logTag, "showSearchAction");
		final SherlockFragmentActivity activity = ReaderApp.getCurrentActivity();

		LayoutInflater li = LayoutInflater.from(activity.getSupportActionBar().getThemedContext());
		if (li != null) {

			View searchView = li.inflate(LayoutIds.search_actionview, null);
			if (searchView != null) {

				final EditText editText = (EditText
				) searchView.findViewById(ViewIds.searchTextEd);
				if (editText != null) {
					// Restore the last searched text
					final String strLastSearch = ActionBarManager.getLastSearchText();
					if (strLastSearch != null && strLastSearch.length() > 0) {
						// The text is restored before the TextWatcher is attached, so this does
						// not save it again; the clear button's visibility is set by hand below
						// for the same reason.
						editText.setText(strLastSearch);
						// Put the cursor at the end.
						editText.setSelection(editText.length(), editText.length());
					}

					// Show or hide the Clear Text button
					final Button clearTextBtn = (Button) searchView.findViewById(ViewIds.clear_text_button);
					clearTextBtn.setVisibility(editText.length() > 0 ? View.VISIBLE : View.GONE);

					// Listen to whether the Clear Text button is being clicked
					clearTextBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clearing goes through the TextWatcher, which hides the button and
							// stores an empty last search text.
							editText.setText("");
						}
					});

					// Listen to when the searchText box text is being changed
					editText.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int aStart, int aCount, int aAfter) {
						}

						@Override
						public void onTextChanged(CharSequence s, int aStart, int aBefore, int aCount) {
							// Show the Clear Text button if there is text, or hide it otherwise
							clearTextBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
						}

						@Override
						public void afterTextChanged(Editable s) {
							if (s != null) {
								// Remember the current text as the last search text
								ActionBarManager.setLastSearchText(s.toString());
							}
						}
					});

					// Search when user presses the search or done buttons on the soft keyboard
					editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView aV, int actionId,
								KeyEvent event) {
							boolean bHandled = false;
							// The editor reports IME_NULL for the Enter key, so Enter submits as
							// well as the done and search actions.
							if (actionId == EditorInfo.IME_NULL ||
									actionId == EditorInfo.IME_ACTION_DONE ||
									actionId == EditorInfo.IME_ACTION_SEARCH) {
								// Done searching, so leave the search action mode
								ActionBarManager.getInstance().setSearchActionMode(false);
								// Perform the search
								String query = editText.getText().toString();
								// Search mode has already been left at this point, even when the
								// query turns out empty.
								if (!TextUtils.isEmpty(query)) {
									ActionBarManager.setLastSearchText(query);
									LogAdapter.verbose(logTag, "performSearch: " + query);

									// Prepare the intent that will perform the search
									final Intent intent = new Intent(activity, SearchLibraryActivity.class);
									// Add the query
									intent.putExtra("Search Key", query);
									// Add the Library View section being search
									intent.putExtra("LibView Section", libViewSection);
									// Add the group name being search
									intent.putExtra("Group Name Selected", groupName);
									// Add the group type
									intent.putExtra("Group Type", groupType);
									// The extra key strings must match what SearchLibraryActivity
									// reads; the collection name is sent only for the collections
									// section.
									if (libViewSection == 20) { // collections section
										// Add the collection name being search
										intent.putExtra("Collection Name", collectionName);
									}
									// Add the library view state.
									intent.putExtra("LibView State", libViewState);
									// Actually perform the search
									activity.startActivity(intent);
								} else { // query was empty
									// Tell the user to input a text query
									ActionBarManager.showMessage(
											activity.getResources().getString(StringIds.input_text_query));
								}
								// Any of these actions is consumed, including an empty query;
								// other actions are left to default handling.
								bHandled = true;
							}
							return bHandled;
						}
					});

					// The action view is set before the expand listener so that the listener opens
					// the IME on the field this view holds.
					menuSearchItem.setActionView(searchView);

					// MenuItem action listener
					// Hides the other menu items while the search action is expanded and shows the IME.
					menuSearchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionCollapse(MenuItem item) {
							LogAdapter.verbose(logTag, "onMenuItemCollapsed");
							if (menu != null) {
								// Group 0 holds the other menu items; hiding on expand and showing
								// on collapse must stay paired.
								menu.setGroupVisible(0, true);
							}
							ActionBarManager.getInstance().setSearchActionMode(false);
							return true;
						}

						@Override
						public boolean onMenuItemActionExpand(MenuItem item) {
							LogAdapter.verbose(logTag, "onMenuItemExpanded");
							if (menu != null) {
								menu.setGroupVisible(0, false);
							}
							ActionBarManager.getInstance().setSearchActionMode(true);
							LogAdapter.verbose(logTag, "showIME()");
							ActionBarManager.fakeTouchToShowIME(editText);
							return true;
						}
					});
				}
			}
		}
	}
}
