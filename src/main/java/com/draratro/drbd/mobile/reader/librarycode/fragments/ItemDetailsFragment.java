/*
 * Shows one book's details (cover, title, authors or publisher, format, file size, last-read date
 * and level, and Store and Read Now buttons) inside a LinearLayout the fragment builds itself. The
 * static showBookInfo methods start SonyViewPagerActivity with extras naming the book by primary
 * key or by path, and loadBook later resolves the book from the base-class fields
 * itemDetailsBookId or bookInfoPath. onCreateView creates the container and bindViews inflates the
 * layout into it; onStart loads and displays the book, asks BookDbOperation to force updates for
 * it and registers with DbListener. onStop undoes those steps and drops the book, so every start
 * reloads it from the database. update() and onConfigurationChanged both repopulate the views from
 * the current book.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.WebStoreActivity;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelectHandler;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils;
import com.draratro.drbd.mobile.reader.librarycode.util.ThumbnailUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.TimeUtils;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;

import java.io.File;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes DbListener so that database changes to the displayed book are redrawn while the
 * fragment is started.
 */
public class ItemDetailsFragment extends LibraryViewBaseFragment implements Observer {
	private static final String LOG_TAG = ItemDetailsFragment.class.getSimpleName();

	/**
	 * Root view returned by onCreateView; the parameter of that method with the same name shadows
	 * it, hence the explicit this.container there.
	 */
	LinearLayout container = null;

	/**
	 * Set in onCreate when the "LibView Section" argument is 14; it makes loadBook read from
	 * RecommendationDbOperation, forces the Store button visible and leaves the options menu
	 * empty.
	 */
	boolean recommendationMode;

	private ImageView coverView;
	private TextView titleView;
	private TextView shortDescView;
	private TextView authorsView;
	TextView lastReadLabelView;
	private TextView lastReadDateView;
	private TextView readLevelView;
	private TextView lastReadSeparatorView;
	private TextView formatView;
	private TextView formatSeparatorView;
	private TextView lastReadDividerView;
	private TextView fileSizeView;
	private Button storeButton;
	private Button readNowButton;
	private ImageView enhancedIconView;
	private Menu menu;
	/**
	 * Null until loadBook succeeds and set back to null in onStop, so each onStart reads the book
	 * again.
	 */
	Book book = null;
	protected int orientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * FILL_PARENT in both directions; reused for every layout that bindViews adds to the
	 * container.
	 */
	ViewGroup.LayoutParams layoutParams;
	private ActionModeMultiSelectHandler menuActionHandler = null;
	private BookDbOperation bookDbOperation = null;

	/**
	 * Callers add the extra that identifies the book ("Item Details Book Id" or "Path for Book
	 * Info") before starting the activity.
	 */
	private static Intent createDetailsIntent(Context context, String launchedFrom) {
		Intent i = new Intent(context, SonyViewPagerActivity.class);
		i.putExtra("Item Details", 11);
		i.putExtra("launched.from", launchedFrom);
		return i;
	}
	
	/**
	 * @param filesize in bytes
	 */
	private String formatFileSize(double filesize) {
		// Divides by 1024*1024 and formats with at most two decimals, so 1572864 bytes gives "1.5"
		// and 2097152 gives "2", each followed by the megabyte unit string.
		String unit = getResources().getString(StringIds.sizeUnitMegabytes);
		DecimalFormat df = new DecimalFormat("#.##");
		double d = 1024 * 1024;
		return df.format(filesize / d) + unit;
	}

	/**
	 * With a null book, every detail view is hidden, a placeholder title is shown, both buttons
	 * are hidden and any stored menu is cleared.
	 */
	private void populateBookDetails(final Book book) {
		LogAdapter.verbose(LOG_TAG, "initialize:setBookDetails");
		if (book != null) {
			// Asks for a 600x800 cover and falls back to the shared default cover when the book
			// has none.
			Drawable coverDrawable = book.getDrawable(activity, 600, 800);
			if (coverDrawable == null) {
				coverDrawable = ThumbnailUtil.getCoverImageDrawable();
			}
			coverView.setImageDrawable(coverDrawable);
			titleView.setText(book.getTitle());

			boolean isStoreInfoAvailable = ReaderAppInfo.getReaderStoreInfo().isStoreAvailable();
			// The variable holds the result of isNoRegion, so the short description below is set
			// only when no store is available and isNoRegion returns false.
			boolean isRegionSet = RegionSettings2.getInstance().isNoRegion(activity);

			boolean usePublisherForMagazine = (!isStoreInfoAvailable && !isRegionSet);
			if (usePublisherForMagazine) {
				shortDescView.setText(book.getShort_desc());
			}

			// Magazines show their publisher in the authors field instead of an author list.
			if ("magazine".equals(book.getBookType())) {
				authorsView.setText(book.getPublisher());
			} else {
				// Authors come newline-separated; "A\nB" becomes "A, B" for the Japan store and "A
				// B" (three spaces) elsewhere.
				String authors = book.getAllAuthors();
				if (ReaderAppInfo.getReaderStoreInfo().isJapan()) {
					LogAdapter.verbose(LOG_TAG, "convert separator for J");
					authorsView.setText(authors.replaceAll("\n", ", "));
				} else {
					authorsView.setText(authors.replaceAll("\n", "   "));
				}
			}
			String bookPath = book.getStorage_path();
			// The format is derived from the storage path; an empty result hides both the format
			// label and its separator.
			String bookFormat = BookUtils.getBookFormatFromPath(bookPath);
			if (TextUtils.isEmpty(bookFormat)) {
				LogAdapter.verbose(LOG_TAG, "Clearing book format labels and separator");
				setViewsVisible(false, formatView, formatSeparatorView);
			} else {
				setViewsVisible(true, formatView, formatSeparatorView);
				formatView.setText(bookFormat);
			}

			String enhanced = book.getEnhancedContent();
			// Only the exact values "enhanced" and "read-along" select an icon; any other value
			// hides the icon view.
			if (enhanced.equals("enhanced")) {
				enhancedIconView.setImageDrawable(getResources().getDrawable(DrawableIds.enhancedContentIcon));
			} else if (enhanced.equals("read-along")) {
				enhancedIconView.setImageDrawable(getResources().getDrawable(DrawableIds.readAlongIcon));
			} else {
				enhancedIconView.setVisibility(View.GONE);
			}
			try {
				// With no local path the stored file_size string is used when it parses to a value
				// above zero; a string that does not parse throws, and the catch below hides the
				// size.
				if (TextUtils.isEmpty(bookPath)) {// may be could not found
													// local
					if (!TextUtils.isEmpty(book.getFile_size()) && Double.valueOf(book.getFile_size()) > 0) {
						fileSizeView.setText(formatFileSize(Double.valueOf(book.getFile_size())));
						setViewsVisible(true, fileSizeView);
					} else {
						setViewsVisible(false, fileSizeView, formatSeparatorView);
					}
				} else {
					// For a local book the size is read from the file at the mount path;
					// File.length returns 0 for a missing file, which shows "0" plus the unit.
					File file = new File(book.getMountPath());
					fileSizeView.setText(formatFileSize(file.length()));
					setViewsVisible(true, fileSizeView);
				}
			} catch (Exception e) {
				setViewsVisible(false, fileSizeView, formatSeparatorView);
			}

			Timestamp modified = book.getModifieddate();
			String date = null;

			// The date stays null when Book.isTimestampUnmodified reports the timestamp as
			// unmodified, which hides the whole last-read group below.
			if (!Book.isTimestampUnmodified(modified)) {
				date = TimeUtils.dateToString(getSherlockActivity(), modified);
			}

			if (TextUtils.isEmpty(date)) {
				LogAdapter.verbose(LOG_TAG, "Clearing Last read labels and separator");
				setViewsVisible(false, lastReadDateView, lastReadLabelView, lastReadDividerView, readLevelView, lastReadSeparatorView);
			} else {
				setViewsVisible(true, lastReadDateView, lastReadLabelView, lastReadDividerView, readLevelView, lastReadSeparatorView);
				// The label is hidden at once and shown again by a runnable posted 10 ms later on
				// the container; when the container is null it stays hidden.
				setViewsVisible(false, lastReadLabelView);
				if (container != null) {
					container.postDelayed(new Runnable() {
						@Override
						public void run() {
							setViewsVisible(true, lastReadLabelView);
						}
					}, 10);
				}
				lastReadDateView.setText(date);
				readLevelView.setText(book.getRead_level() + "");
			}

			if (storeButton != null) {
				LogAdapter.verbose(LOG_TAG, "isStoreButtonVisible()");
				boolean isStoreButtonVisible = false;
				if (book != null) {
					// The Store button shows for purchased books and for every book in
					// recommendation mode.
					isStoreButtonVisible = book.isIs_purchased() || recommendationMode;
					if (isStoreButtonVisible) {
						LogAdapter.verbose(LOG_TAG, "  -- Book State: " + book.getBook_state() + ", Recommendation Mode: " + recommendationMode);
					}
				}
				LogAdapter.verbose(LOG_TAG, "  -- isStoreButtonVisible: " + isStoreButtonVisible);
				if (isStoreButtonVisible) {
					LogAdapter.verbose(LOG_TAG, "Store button is VISIBLE.");
					storeButton.setVisibility(View.VISIBLE);
					Resources res = ReaderApp.getInstance().getResources();
					String storeUrlText = res.getString(StringIds.shopStoreLabel);
					String str = storeUrlText;
					if (book != null) {
						boolean isBookPurchased = book.isIs_purchased();
						if (isBookPurchased) {
							storeUrlText = res.getString(StringIds.shopStoreLabel);
							str = storeUrlText;
						}
					}
					storeButton.setText(str);
					storeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A book with a web detail URL logs an analytics event labelled by
							// mode and opens that URL; otherwise the store home page from the
							// region's "home" setting opens without an event.
							if (!TextUtils.isEmpty(book.getWeb_detail())) {
								if (recommendationMode) {
									EasyTracker.getTracker().sendEvent("LibraryView", "Launch_Store", "Recommendation", 0L);
								} else {
									EasyTracker.getTracker().sendEvent("LibraryView", "Launch_Store", "Book_Detail", 0L);
								}
								WebStoreActivity.launchUrl(getSherlockActivity(), book.getWeb_detail());
							} else {
								WebStoreActivity.launchStore(getSherlockActivity(), RegionSettings2.getInstance().getSetting("home"));
							}
						}
					});
				} else {
					LogAdapter.verbose(LOG_TAG, "Store button is GONE!");
					storeButton.setVisibility(View.GONE);
				}
			} else {
				LogAdapter.warning(LOG_TAG, "Shop store button NOT present in the inflated layout!");
			}

			if (readNowButton != null) {
				LogAdapter.verbose(LOG_TAG, "isReadNowVisible()");
				boolean isReadNowVisible = false;
				if (book != null) {
					// Read Now appears only for a locally stored book (non-empty storage path)
					// when the screen was opened neither from the pictorial viewer nor from the
					// reading view.
					if (!launchedFromPictorial && !launchedFromReadingView && !TextUtils.isEmpty(book.getStorage_path())) {
					  isReadNowVisible = true; 
					  LogAdapter.verbose(LOG_TAG , 
					    "  -- Launched from Pictorial: "+ launchedFromPictorial + 
					    ", Launched from Reading View: " + launchedFromReadingView + 
					    ", Book Storage Path: " + book.getStorage_path());
					}
				}
				LogAdapter.verbose(LOG_TAG,"  -- isReadNowVisible: " + isReadNowVisible);
				if (isReadNowVisible) {
				  LogAdapter.verbose(LOG_TAG, "Read Now button is VISIBLE."); 
				  readNowButton.setVisibility(View.VISIBLE);
				  readNowButton.setOnClickListener(new View.OnClickListener() {
				  	@Override
				  	public void onClick(View v) {
				        if (launchedFromReadingView || launchedFromPictorial) { 
				        	// if reading view then close 
				        	getSherlockActivity().finish(); 
				        } else { 
				        	EasyTracker.getTracker().sendEvent("LibraryView", "Launch_ReadingView", "Book_Detail", 0L);
				        	String path = book.getStorage_path(); 
				        	// Starts reading the book at its storage path through the
				        	// activation-checking launcher in the base class.
				        	launchBookReadingWithOnDemandActivationCheck(book, path, 0, true); 
				        } 
				  	}
				  });
				} else {
					LogAdapter.verbose(LOG_TAG, "Read Now button is GONE."); 
					readNowButton.setVisibility(View.GONE);
				}
			} else {
				LogAdapter.warning(LOG_TAG,  "Read now button NOT present in the inflated layout!");
			}

		} else {
			setViewsVisible(false, lastReadDateView, lastReadLabelView, lastReadDividerView, formatView, formatSeparatorView, fileSizeView, readLevelView, lastReadSeparatorView);
			if (titleView != null) {
				titleView.setText("Book information unavailable.");
			}
			if (readNowButton != null) {
				readNowButton.setVisibility(View.GONE);
			}
			if (storeButton != null) {
				storeButton.setVisibility(View.GONE);
			}
			if (menu != null) {
				menu.clear();
			}
			LogAdapter.warning(LOG_TAG, "Book details not found!");
		}
	}

	/**
	 * false maps to GONE rather than INVISIBLE, so hidden views give up their space; null entries
	 * are skipped, so views absent from a layout are tolerated.
	 */
	private static void setViewsVisible(boolean visible, TextView... views) {
		LogAdapter.verbose(LOG_TAG, "clearTextView()");
		int visibility = (visible) ? View.VISIBLE : View.GONE;
		if (views != null && views.length > 0) {
			for (TextView view : views) {
				if (view != null) {
					view.setVisibility(visibility);
				}
			}
		}
	}

	/**
	 * Needs the container from onCreateView; each call appends a fresh inflated layout and then
	 * looks every view up through the container, which is why onConfigurationChanged removes the
	 * old views first so the lookups reach the new ones.
	 */
	private void bindViews() {
		View itemView = getLayoutInflater(getArguments()).inflate(LayoutIds.itemDetailsLayout, null);
		container.addView(itemView, layoutParams);

		coverView = (ImageView) container.findViewById(ViewIds.coverImage);
		titleView = (TextView) container.findViewById(ViewIds.title);
		shortDescView = (TextView) container.findViewById(ViewIds.shortDescription);
		authorsView = (TextView) container.findViewById(ViewIds.authors);
		lastReadLabelView = (TextView) container.findViewById(ViewIds.lastReadLabel);
		lastReadDateView = (TextView) container.findViewById(ViewIds.lastReadDate);
		readLevelView = (TextView) container.findViewById(ViewIds.readLevel);
		lastReadSeparatorView = (TextView) container.findViewById(ViewIds.lastReadSeparator);
		formatView = (TextView) container.findViewById(ViewIds.bookFormat);
		fileSizeView = (TextView) container.findViewById(ViewIds.fileSize);
		formatSeparatorView = (TextView) container.findViewById(ViewIds.formatSeparator);
		lastReadDividerView = (TextView) container.findViewById(ViewIds.lastReadDivider);
		storeButton = (Button) container.findViewById(ViewIds.storeButton);
		readNowButton = (Button) container.findViewById(ViewIds.readNowButton);
		enhancedIconView = (ImageView) container.findViewById(ViewIds.enhancedIcon);
	}

	/**
	 * Loads by primary key when one was given, otherwise by absolute path when launched from the
	 * pictorial viewer, and returns early if that path lookup fails; when neither source applies
	 * the current book is left unchanged.
	 */
	final void loadBook() {
		if (itemDetailsBookId != null) {
			LogAdapter.verbose(LOG_TAG, "  -- Book Primary Key: " + itemDetailsBookId);
			if (recommendationMode) {
				book = RecommendationDbOperation.getInstance().getRecommendationAsABookByPrimaryKey(itemDetailsBookId);
			} else {
				book = BookDbOperation.getInstance().getBookByPrimaryKey(itemDetailsBookId);
			}
		} else if (launchedFromPictorial) { // PictorialView Support
			book = BookDbOperation.getInstance().getBookByAbsolutePath(bookInfoPath);

			if (book == null) {
				LogAdapter.warning(LOG_TAG, "  -- Book not found for path (launch from PictorialViewer): " + bookInfoPath);
				return;
			}

			LogAdapter.verbose(LOG_TAG, "  -- Book By Path -- Author: " + book.getAuthor() + ", Title: " + book.getTitle());
		}

		if (book != null) {
			displayName = book.getTitle();
			// The display name always follows the loaded book, but the activity title is redrawn
			// only while this fragment has focus.
			if (isInFocus()) {
				updateTitle(getSherlockActivity());
			}
		}
	}

	/**
	 * The key travels as a String extra; any exception from building or starting the intent is
	 * logged and not rethrown.
	 */
	public static void showBookInfo(Context source, int primaryKey, String launchedFrom) {
		LogAdapter.verbose(LOG_TAG, "showBookInfo with primary key: " + primaryKey);
		try {
			Intent intent = ItemDetailsFragment.createDetailsIntent(source, launchedFrom);
			intent.putExtra("Item Details Book Id", primaryKey + "");
			source.startActivity(intent);
		} catch (Exception e) {
			LogAdapter.errorWithException(LOG_TAG, "[ERROR] showBookInfo with primary key: " + primaryKey, e);
		}
	}

	/**
	 * Path-based variant used when the pictorial viewer opens the details; errors are logged the
	 * same way.
	 */
	public static void showBookInfo(Context source, String bookPath, String launchedFrom) {// PictorialView
																							// Support
		LogAdapter.verbose(LOG_TAG, "ItemDetailsFragment : showBookInfo with book path: " + bookPath);
		try {
			Intent intent = ItemDetailsFragment.createDetailsIntent(source, launchedFrom);
			intent.putExtra("Path for Book Info", bookPath);
			source.startActivity(intent);
		} catch (Exception e) {
			LogAdapter.errorWithException(LOG_TAG, "[ERROR] showBookInfo with book path: " + bookPath, e);
		}
	}

	@Override
	public int getFragmentSection() {
		return 13;
	}

	@Override
	public int getFragmentState() {
		return 0;
	}

	/**
	 * Creates the handler lazily and rebinds it to the current activity on every call, since the
	 * activity can change between calls.
	 */
	public ActionModeMultiSelectHandler getMenuActionItemHandler() {
		if (menuActionHandler == null) {
			menuActionHandler = new ActionModeMultiSelectHandler();
		}
		if (menuActionHandler != null) {
			menuActionHandler.setContext(activity);
		}
		return menuActionHandler;
	}

	@Override
	public String getTitle() {
		return getFragmentName();
	}

	@Override
	public boolean handleOnOptionsItemSelected(MenuItem item, Menu menu) {
		if (!isInFocus()) {
			LogAdapter.warning(LOG_TAG, "handleOnOptionsItemSelected -- Not in focus - please check!.");
		}
		LogAdapter.verbose(LOG_TAG,  "handleOnOptionItemSelected()");
		ActionModeMultiSelectHandler handler = getMenuActionItemHandler();
		if (item.getItemId() == ViewIds.menuShare) {
			ActionModeMultiSelectHandler.shareItem(book, this, 1);
		} else if (item.getItemId() == ViewIds.menuAddToCollection) {
			handler.prepareAddToCollectionUIData(book);
		}
		return true;
	}

	@Override
	public boolean handleOnPrepareOptionsMenu(Menu menu) {
		if (!isInFocus()) {
			LogAdapter.warning(LOG_TAG, "handleOnPrepareOptionsMenu -- Not in focus - please check!.");
		}
		LogAdapter.verbose(LOG_TAG, "handleOnPrepareOptionsMenu(): getFragmentName(): " + getFragmentName());
		this.menu = menu;
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		if (recommendationMode) {
			// do nothing - no standard book menu options available. 
		} else {
			if (book == null) {
				loadBook();
			}
			if (book != null) {
				ActionBarManager.getInstance().onCreateOptionsMenu((book.isNonSonyHelper() ? 3 : 2), menu);
				if (!book.isNonSonyHelper()) {
					MenuItem addToMenu = menu.findItem(ViewIds.menuAddToCollection);
					// Entitlement books lose the add-to-collection entry even though the menu
					// definition includes it.
					if (addToMenu != null && book.isEntitlementHelper()) {
						menu.removeItem(ViewIds.menuAddToCollection);
					}
				}
			}
		} 
		
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogAdapter.verbose(LOG_TAG,  "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		if (activity != null) {
			if (activity instanceof SonyViewPagerActivity) {
				SonyViewPagerActivity mySelf = (SonyViewPagerActivity) activity;
				// Tells the hosting pager activity that it is showing item details.
				mySelf.setBookItemDetailsMode(true);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogAdapter.verbose(LOG_TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		orientation = newConfig.orientation;
		try {
			if (container != null) {
				container.removeAllViews();
			}
		} catch (Exception e) {
			LogAdapter.warning(LOG_TAG, "  -- removeAllViews() encountered an exception");
		}
		bindViews();
		populateBookDetails(book);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogAdapter.verbose(LOG_TAG,  "onCreate");
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		int currentFragmentSection = args.getInt("LibView Section");

		if (14 == currentFragmentSection) {
			recommendationMode = true;
		}
		// The fragment is not retained, so it is recreated along with its activity instead of
		// surviving it.
		setRetainInstance(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogAdapter.verbose(LOG_TAG,  "onCreateView");
		orientation = getResources().getConfiguration().orientation;

		this.container = new LinearLayout(getSherlockActivity());
		layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		this.container.setLayoutParams(layoutParams);

		bindViews();

		return this.container;
	}

	@Override
	public void onDestroy() {
		// Releases the lazily created menu handler so a later getMenuActionItemHandler call starts
		// a new one.
		if (menuActionHandler != null) {
			menuActionHandler.cleanup();
		}
		menuActionHandler = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		LogAdapter.verbose(LOG_TAG,  "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		LogAdapter.verbose(LOG_TAG,  "onResume");
		super.onResume();
	}

	@Override
	public void onStart() {
		LogAdapter.verbose(LOG_TAG,  "onStart");
		super.onStart();
		if (book == null) {
			loadBook();
		}
		if (coverView != null) {
			populateBookDetails(book);
		}
		if (book != null) {
			bookDbOperation = BookDbOperation.getInstance();
			bookDbOperation.addForceUpdateForBook(book.getPrimaryKey());
		}
		DbListener.getInstance().registerObserver(this, 1);
	}

	@Override
	public void onStop() {
		LogAdapter.verbose(LOG_TAG,  "onStop");
		DbListener.getInstance().unRegisterObserver(this, 1);
		if (book != null && bookDbOperation != null) {
			bookDbOperation.removeForceUpdateForBook(book.getPrimaryKey());
		}
		bookDbOperation = null;

		if (coverView != null) {
			coverView.setImageDrawable(null);
			coverView.destroyDrawingCache();
		}
		if (enhancedIconView != null) {
			enhancedIconView.setImageDrawable(null);
			enhancedIconView.destroyDrawingCache();
		}

		book = null;
		super.onStop();
	}

	@Override
	public void refreshFragment() {
		// do nothing
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data != null) {
			if (data instanceof Book) {
				Book dbBook = (Book) data;
				LogAdapter.verbose(LOG_TAG,  "Update " + dbBook.getOpcode() + " " + dbBook.getLogString());
				if (dbBook.getOpcode() == 3 && book != null && dbBook.getPrimaryKey() == book.getPrimaryKey()) {
					final SherlockFragmentActivity activity = getSherlockActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadBook();
								populateBookDetails(book);
							}
						});
					}
				}
			} else {
				LogAdapter.verbose(LOG_TAG, "Skipping refresh for objects other than Book");
			}
		} else {
			LogAdapter.warning(LOG_TAG, "Update for book -- no book object passed!");
		}
	}

}
