/*
 * Builds every pager page up front in the constructor from a SonyFragmentStatePagerData snapshot,
 * then hands them to the support-library FragmentStatePagerAdapter by position.
 * createFragmentsList2 picks one of three builders: per-book ItemDetailsFragment pages, one
 * LibraryViewFragment per group row, or the fixed library sections followed by one page per
 * collection. The two cursor-driven builders reset and recompute focusedIndex, which the host
 * reads through getFocusedFragmentIndex to choose the opening page. Each page's Bundle records its
 * own list position under "Fragment Index", and getTitle shortens page titles for the tab strip.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants$ContentSourceEnum;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.DbQueryHelper;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SonyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
	private static final String TAG = SonyFragmentStatePagerAdapter.class.getSimpleName();
	/**
	 * Page to show first: it starts as the caller's selectedIndex, and the cursor loops overwrite
	 * it with the position of the matching book or group.
	 */
	private int focusedIndex = 0;
	ConfigPreferences settings= null;
	/**
	 * Pages in display order, where list position equals pager position; cleanup sets it to null,
	 * after which getCount and getItem throw NullPointerException.
	 */
	ArrayList fragments = null;
	/**
	 * Copied from itemDetail; isBookInfoAdapter compares it with 12.
	 */
	int contentType;
	Random random = new Random();
	String bookId= null;
	String bookInfoPath = null;
	boolean bookInfoLaunch;
	boolean readingView;
	int sortOption;
	boolean sortReversed;
	private ArrayList collectionNames;
	/**
	 * Maximum title length in characters; collection pages use two thirds of it.
	 */
	private int titleTruncationSize = 18;

	/**
	 * Any exception during setup is only logged, so construction never fails but the page list may
	 * be partly built or empty.
	 */
	public SonyFragmentStatePagerAdapter(FragmentManager fm, SonyFragmentStatePagerData gridValues) {
		super(fm);

		try {
			settings = ConfigPreferences.getInstance();
			
			fragments = new ArrayList();
			
			final String launchedFrom = gridValues.launchedFrom;
			focusedIndex = gridValues.selectedIndex;
			LogAdapter.verbose(TAG, "mSelectedIndex: "+focusedIndex);
			// The reading-view check comes first, so the book-info intent action is looked at only
			// for other launches and bookInfoLaunch stays false in reading view.
			if("Reading View".equals(launchedFrom)) {
				readingView = true;
			} else {
				readingView = false;
				if("com.draratro.drbd.reader.BOOKINFO".equals(gridValues.intentAction)) {
					bookInfoLaunch = true;
					bookInfoPath = gridValues.itemDetailSelectedPath;
				} else {
					bookInfoLaunch = false;
				}
			}

			final int contentType = gridValues.itemDetail;
			this.contentType = contentType;
			bookId = gridValues.itemDetailSelectedBookId;
			// The flag is an int, and only 1 counts as reversed.
			sortReversed = (gridValues.sortIsReverse == 1) ? true : false;
			sortOption = gridValues.sortOption;
			collectionNames = gridValues.collectionList;
			
			// Must run last, because the builders read readingView, bookInfoLaunch, bookId, the
			// sort fields and collectionNames set above.
			createFragmentsList2(gridValues);
		} catch (Exception e) {
			LogAdapter.errorWithException(TAG, "onCreate", e);
		}
	}


	/**
	 * Maps the saved view setting of section 17, 18 or 19 to the column used for grouping: 2 gives
	 * sort_author, 3 publisher, 4 sort_title and 5 genre. Any other value, including the default 1
	 * and every other section key, gives null.
	 */
	private String getGroupType2(final int sectionKey) {
		int uiType = 0;
		switch (sectionKey) {
		case 17: {
			uiType = settings.getIntValue("view_settings_books", 1);
			break;
		}
		case 18: {
			uiType = settings.getIntValue("view_settings_mags", 1);
			break;
		}
		case 19: {
			uiType = settings.getIntValue("view_settings_comics", 1);
			break;
		}
		default:
			uiType = 0;
		}
		String groupType = null;
		if (uiType == 2) {
			groupType = "sort_author";
		} else if (uiType == 3) {
			groupType = "publisher";
		} else if (uiType == 4) {
			groupType = "sort_title";
		} else if (uiType == 5) {
			groupType = "genre";
		}

		LogAdapter.verbose(TAG, "getGroupType(): sectionKey: "+sectionKey+", Group Type = "+groupType);


		return groupType;
	}

	/**
	 * Adds sections in a fixed order: 14, 15, 16, 17, then 18 and 19 on colour devices only, then
	 * collections. Sections 14 and 16 are left out when there is no region. For example, no
	 * region, a monochrome device and two collections give sections 15, 17, 20, 20 at positions 0
	 * to 3.
	 */
	private void createListOrGridOrGroupsFragments2() {
		LogAdapter.verbose(TAG, "createListOrGridOrGroupsFragments()");
		boolean isNoRegion = RegionSettings2.getInstance().isNoRegion(ReaderApp.getCurrentActivity());
		final boolean isColorDevice = SessionManager.isColorDocument();
		Fragment newFragment = null;
		Bundle bundle = null;

		if(!isNoRegion) {
			// Recommendations section
			newFragment = new LibraryViewFragment();
			bundle = new Bundle();
			bundle.putInt("LibView Section", 14);
			newFragment.setArguments(bundle);
			fragments.add(newFragment);
			// Set after the add so that indexOf returns the new page's position.
			bundle.putInt("Fragment Index", fragments.indexOf(newFragment));			
		}

		newFragment = new LibraryViewFragment();
		bundle = new Bundle();
		bundle.putInt("LibView Section", 15);
		newFragment.setArguments(bundle);
		fragments.add(newFragment);
		bundle.putInt("Fragment Index", fragments.indexOf(newFragment));

		if(!isNoRegion) {
			newFragment = new LibraryViewFragment();
			bundle = new Bundle();
			bundle.putInt("LibView Section", 16);
			newFragment.setArguments(bundle);
			fragments.add(newFragment);
			bundle.putInt("Fragment Index", fragments.indexOf(newFragment));			
		}

		newFragment = new LibraryViewFragment();
		bundle = new Bundle();
		bundle.putInt("LibView Section", 17);
		newFragment.setArguments(bundle);
		fragments.add(newFragment);
		bundle.putInt("Fragment Index", fragments.indexOf(newFragment));
		
		if (isColorDevice) {
			newFragment = new LibraryViewFragment();
			bundle = new Bundle();
			bundle.putInt("LibView Section", 18);
			newFragment.setArguments(bundle);
			fragments.add(newFragment);
			bundle.putInt("Fragment Index", fragments.indexOf(newFragment));
			
			newFragment = new LibraryViewFragment();
			bundle = new Bundle();
			bundle.putInt("LibView Section", 19);
			newFragment.setArguments(bundle);
			fragments.add(newFragment);
			bundle.putInt("Fragment Index", fragments.indexOf(newFragment));
		}

		// collections...
		for (int i = 0; i < collectionNames.size(); i++) {
			addCollectionFragment((String) collectionNames.get(i));
		}
	}

	/**
	 * Source 11 yields a single page for bookId; any other source yields one page per row of a
	 * recommendation, collection or library-section query.
	 */
	private void createBookItemDetailsFragments2(final int sectionKey, final int libViewsection, final String groupType, final String groupValue, final int itemDetailSource, final String collectionName) {
		LogAdapter.verbose(TAG, "createBookItemDetailsFragments()");

		Fragment newFragment = null;
		Bundle bundle = null;
		if(itemDetailSource == 11) {

			newFragment = new ItemDetailsFragment();
			bundle = new Bundle();
			bundle.putString("Item Details Book Id", bookId);
			if(readingView) {
				bundle.putString("launched.from", "Reading View");
			}
			// The two launch flags are never both true, so launched.from is set at most once.
			if(bookInfoLaunch) {
				bundle.putString("launched.from", "pictorial");
				bundle.putString("Path for Book Info", bookInfoPath);
			}
			newFragment.setArguments(bundle);
			fragments.add(newFragment);
			bundle.putInt("Fragment Index", fragments.indexOf(newFragment));

		} else {
			final ActionBarConstants$ContentSourceEnum contentSource = ActionBarManager.getCurrentContentSource();
			Cursor cursor = null;
			// Section 14 reads all recommendations, with Integer.MAX_VALUE as the limit; a
			// non-empty collection name queries that collection; otherwise the section is queried
			// with the group filter. Both queries receive the negation of sortReversed.
			if (sectionKey == 14) {
				cursor = RecommendationDbOperation.getInstance().getRecommendationCursor(Integer.MAX_VALUE);
			} else if (!TextUtils.isEmpty(collectionName)) {
				cursor = DbQueryHelper.getCollectionsQuery(CollectionDbOperation.getInstance().getCollection(collectionName), sortOption, true == !sortReversed, null);
			} else {
				cursor = DbQueryHelper.getLibrarySectionQuery(sectionKey,libViewsection,groupType,groupValue,sortOption,true == !sortReversed,contentSource);
			}
			try {
				// focusedIndex counts the rows before the first one whose id equals bookId; for
				// ids 5, 9, 12 and bookId "9" it ends at 1.
				focusedIndex = 0;
				boolean indexPending = true;
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					// The integer _id is turned into a string so it can be compared with the
					// string bookId.
					String bookField_Id = ""+ cursor.getInt(cursor.getColumnIndex("_id"));

					if (indexPending) {
						if(bookField_Id.equals(bookId)) {
							indexPending = false;
						} else {
							focusedIndex++;
						}
					}

					Fragment itemDetailsFragment = new ItemDetailsFragment();
					bundle = new Bundle();
					bundle.putString("Item Details Book Id", bookField_Id);
					bundle.putInt("LibView Section", sectionKey);
					if(readingView) {
						bundle.putString("launched.from", "Reading View");
					}
					itemDetailsFragment.setArguments(bundle);
					fragments.add(itemDetailsFragment);
					bundle.putInt("Fragment Index", fragments.indexOf(itemDetailsFragment));

					// move to next row
					cursor.moveToNext();
				}
			} finally {
				// The finally block closes the cursor even when building a page throws.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}


	/**
	 * An itemDetail other than 12 builds book pages, passing a group type only when stateKey is 9.
	 * When itemDetail is 12, stateKey 9 builds group pages and any other stateKey builds the fixed
	 * section pages.
	 */
	private void createFragmentsList2(SonyFragmentStatePagerData gridValues) {
		final int itemSource = gridValues.stateKey;
		final int sectionKey = gridValues.sectionKey;
		final String groupValue = gridValues.groupName;
		final String collectionName = gridValues.collectionName;
		final int itemDetailSource = gridValues.itemDetail;
		LogAdapter.verbose(TAG, "createFragmentsList(): sectionKey: "+sectionKey + ", stateKey: " + itemSource + ", collectionName: " + collectionName);
		String groupType = null;
		if(itemDetailSource != 12 ) {
			createBookItemDetailsFragments2(sectionKey, itemSource, itemSource == 9 ? getGroupType2(sectionKey) : groupType, groupValue, itemDetailSource, collectionName);
		} else {
			if (itemSource == 9) {
				groupType = getGroupType2(sectionKey);
				// Lists the columns passed to the group query, read from the same preference as
				// getGroupType2; setting 4 adds two columns, and unlisted settings leave the list
				// empty.
				List sponsorIds = new ArrayList();
				int uiType = 0;
				switch (sectionKey) {
				case 17: {
					uiType = settings.getIntValue("view_settings_books", 1);
					break;
				}
				case 18: {
					uiType = settings.getIntValue("view_settings_mags", 1);
					break;
				}
				case 19: {
					uiType = settings.getIntValue("view_settings_comics", 1);
					break;
				}
				default:
					uiType = 0;
				}
				if (uiType == 2) {
					sponsorIds.add("author");
				} else if (uiType == 3) {
					sponsorIds.add("publisher");
				} else if (uiType == 4) {
					sponsorIds.add("prismpublicationName");
					sponsorIds.add("title");
				} else if (uiType == 5) {
					sponsorIds.add("genre");
				}
				createGroupsItemsFragments2(groupType, sectionKey, itemSource, groupValue, sponsorIds);
			} else {
				createListOrGridOrGroupsFragments2();
			}
		}

		// When focusedIndex is -1, it falls back to the first page whose section equals
		// sectionKey, else the first section-15 page. The cast requires every page to be a
		// LibraryViewFragment.
		if(focusedIndex == -1) {
			focusedIndex = 0;
			for(int i=0; i < fragments.size(); i++) {
				if(((LibraryViewFragment)fragments.get(i)).getArguments().getInt("LibView Section") ==  sectionKey) {
					focusedIndex = i;
					break;
				}
			}
			if(focusedIndex == 0) {
				for(int i=0; i < fragments.size(); i++) {
					if(((LibraryViewFragment)fragments.get(i)).getArguments().getInt("LibView Section") ==  15) {
						focusedIndex = i;
						break;
					}
				}
			}
		}

	}

	/**
	 * Queries groups for the section with state 8, sort option 0 and the sponsorIds columns, and
	 * adds one LibraryViewFragment per row carrying the group type, value and display name.
	 */
	private void createGroupsItemsFragments2(final String groupType, final int sectionKey, final int itemSource, final String groupValue, final List sponsorIds) {
		LogAdapter.verbose(TAG, "createGroupsItemsFragments()");

		final ActionBarConstants$ContentSourceEnum contentSource = ActionBarManager.getCurrentContentSource();
		Cursor cursor = DbQueryHelper.getLibrarySectionQuery(sectionKey, 8, groupType, null, 0, false, contentSource, null, false, sponsorIds);

		try {
			focusedIndex = 0;
			boolean indexPending = true;
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				String groupField_Value = cursor.getString(cursor.getColumnIndex(groupType));
				String groupField_DisplayName = cursor.getString(cursor.getColumnIndex("displayname"));
				// A null group value becomes "" before it is compared and stored.
				if(groupField_Value == null) {
					groupField_Value = "";
				}
				// The match is tested before counting, so the matching row itself is not counted:
				// for values "A", "B", "C" and groupValue "B", focusedIndex ends at 1.
				if(groupField_Value.equals(groupValue)) {
					indexPending = false;
				}
				if (indexPending) {
					focusedIndex++;
				}
				Fragment libraryViewGroupsFragment = new LibraryViewFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("LibView Section", sectionKey);
				bundle.putInt("LibView State", itemSource);
				bundle.putString("Group Type", groupType);
				bundle.putString("Fragment Group Value", groupField_Value);
				bundle.putString("Group Display Name", groupField_DisplayName);
				libraryViewGroupsFragment.setArguments(bundle);
				fragments.add(libraryViewGroupsFragment);
				bundle.putInt("Fragment Index", fragments.indexOf(libraryViewGroupsFragment));
				// move to next row
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Public so that a collection page can be appended after construction; it always lands at the
	 * end with section 20.
	 */
	public void addCollectionFragment(final String collectionName) {
		LogAdapter.verbose(TAG, "Add collection to adapter:" + collectionName);
		Fragment newFragment = new LibraryViewFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("LibView Section", 20);
		bundle.putString("Collection Name", collectionName); 
		newFragment.setArguments(bundle);
		fragments.add(newFragment);
		bundle.putInt("Fragment Index", fragments.indexOf(newFragment));
	}

	/**
	 * Call only once the pager no longer uses this adapter, since fragments is null afterwards.
	 */
	public void cleanup() {
		LogAdapter.verbose(TAG,"cleanup()");
		if(fragments != null) {
			fragments.clear();
		}
		fragments = null;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	public int getFocusedFragmentIndex() {
		return focusedIndex;
	}

	@Override
	public Fragment getItem(int position) {
		return (Fragment)fragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return getTitle(position);
	}

	/**
	 * With the default size of 18, a 25-character title becomes its first 18 characters plus
	 * "..."; section-20 pages use (18 / 3) * 2 = 12. Pages that do not implement
	 * SonyFragmentInterface get a placeholder text naming their position.
	 */
	public String getTitle(int position) {
		String title = null;
		Fragment fragment = getItem(position);
		if (fragment instanceof SonyFragmentInterface) {
			int sizeToUse = titleTruncationSize;
			if(((SonyFragmentInterface)fragment).getFragmentSection() == 20) {
				sizeToUse = (titleTruncationSize / 3) * 2;
			}
			String originalTitle = ((SonyFragmentInterface) fragment)
					.getTitle();
			title = originalTitle.length() > sizeToUse ? originalTitle
					.substring(0, sizeToUse) + "..." : originalTitle;
		} else {
			title = "[Fragment number " + position + " does not support "
					+ SonyFragmentInterface.class.getSimpleName()
					+ "  interface]";
		}
		return title;
	}

	/**
	 * True for every content type except 12, which matches the itemDetail branch in
	 * createFragmentsList2 that builds book pages.
	 */
	public boolean isBookInfoAdapter() {
		return (contentType != 12) ? true : false;
	}

	/**
	 * Adds logging only; restoring fragment state is left to the superclass.
	 */
	public void restoreState(Parcelable state, ClassLoader loader) {
		LogAdapter.debug(TAG, "restoreState()");
		super.restoreState(state, loader);
	}

	public Parcelable saveState() {
		LogAdapter.debug(TAG, "saveState()");
		return super.saveState();
	}

	/**
	 * Affects only later getTitle calls; titles already shown are not recomputed.
	 */
	public void setTitleTruncationSize(final int size) {
		titleTruncationSize = size;
	}
}
