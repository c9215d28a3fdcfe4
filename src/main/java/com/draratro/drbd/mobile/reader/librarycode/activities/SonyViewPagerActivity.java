/*
 * Hosts a swipeable pager of library fragments with a title indicator above it, and forwards page,
 * menu and search events to whichever fragment is selected. onCreate builds the pager data from a
 * saved bundle, a parcel extra or individual intent extras, and then creates the adapter and
 * indicator from it. onPageSelected keeps the current fragment, which prepares the options menu
 * and handles its items. The pause and resume callbacks manage the scan listener, the progress bar
 * and a collection count, so collections created while the screen was paused are appended as pages
 * on resume. Book launches pass through an activation check before the reading screen is started.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.mobile.reader.librarycode.DimenRes;
import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.IntegerResources;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ResourceIds;
import com.draratro.drbd.mobile.reader.librarycode.SDScanManager;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.common.EntitlementsProgressBar;
import com.draratro.drbd.mobile.reader.librarycode.common.OnDemandActivationHandler;
import com.draratro.drbd.mobile.reader.librarycode.common.OnDemandActivationHandler$OnDemandActivationListenerReadingLaunch;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.LibraryViewConstants;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Collection;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.fragments.SonyFragmentInterface;
import com.draratro.drbd.mobile.reader.librarycode.fragments.SonyFragmentStatePagerAdapter;
import com.draratro.drbd.mobile.reader.librarycode.fragments.SonyFragmentStatePagerData;
import com.draratro.drbd.mobile.reader.librarycode.util.ReadingActivityLauncher;
import com.draratro.drbd.mobile.reader.librarycode.util.SDScanUtil;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.SonyViewPager;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.HashSet;

/**
 * Registered with the title indicator as its page change listener, with the activation handler for
 * results, and with the scan manager while resumed.
 */
public class SonyViewPagerActivity extends SonyActivity implements ViewPager.OnPageChangeListener,
        OnDemandActivationHandler$OnDemandActivationListenerReadingLaunch, SDScanUtil.ScanCompleteListener {
    /**
     * Simple class name used as the log tag for every message here.
     */
    private static String TAG = SonyViewPagerActivity.class.getSimpleName();
    SonyFragmentStatePagerAdapter pagerAdapter;
    SonyViewPager viewPager;
    TitlePageIndicator pageIndicator;
    /**
     * Raw set of fragments reported through setLoaded and refreshed by refreshViewPager; it stays
     * null until onCreate builds the pager and is cleared again in onDestroy.
     */
    private HashSet loadedFragments;
    /**
     * Fragment at the selected page, set in onPageSelected; menu preparation, item selection and
     * search are routed to it.
     */
    private SonyFragmentInterface currentFragment;
    /**
     * Index of the last selected page; onPageSelected uses it to find the previous fragment, and
     * onSaveInstanceState stores it as the selected index.
     */
    private int currentPage = 0;
    /**
     * Collection row count at the last check, taken in onCreate and onPause;
     * insertNewlyAddedCollectionsToViewPager treats rows beyond it as new.
     */
    private int collectionCount;
    /**
     * Last orientation seen, so onConfigurationChanged can skip configuration changes that do not
     * rotate the screen.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private SonyFragmentStatePagerData viewPagerData;
    /**
     * Copied from the adapter; when true, setMultiSelectMode hides the indicator completely
     * instead of toggling it.
     */
    private boolean bookInfoAdapter;
    private EntitlementsProgressBar progressBar = null;
    private View rootView = null;
    /**
     * Set once a reading activity has been started, so the next onResume hides the library view
     * one time and then resets the flag.
     */
    boolean bookLaunched = false;
    /**
     * Set after the background drawable runs out of memory; later calls from onStart and rotation
     * then skip loading it.
     */
    private boolean backgroundFailed = false;

    private OnDemandActivationHandler activationHandler;

    /**
     * Last menu given to onPrepareOptionsMenu, kept so page changes, rotation, pause and search
     * can act on it later.
     */
    private Menu optionsMenu = null;

    /**
     * Checks whether we can add a new collection programmatically to ViewPager.
     * We need to be on the correct fragment for this.
     */
    private boolean addNewCollectionSupportedForViewPager() {
        // Collections can be added only when a fragment is selected, its state is one of the two
        // values checked here, and an adapter exists.
        if (currentFragment != null) {
            int fragState = currentFragment.getFragmentState();
            if ((fragState == 7 || fragState == 8)
                    && pagerAdapter != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterScan() {
        LogAdapter.info(TAG, "afterScan(): Refresh from scan end listener");
        invalidateOptionsMenu();
    }

    private int getNumberOfCollections() {
        int numberOfCollections = 0;
        // A null cursor counts as zero collections; a non-null cursor is closed once it has been
        // counted.
        Cursor cur = CollectionDbOperation.getInstance().listCollectionsCursor();
        if (cur != null) {
            numberOfCollections = cur.getCount();
            cur.close();
        }
        return numberOfCollections;
    }

    /**
     * Initializes the viewpager and its adapter internally.
     */
    private void initializeViewPagerAndPageIndicator() {
        viewPager = (SonyViewPager) findViewById(ViewIds.viewPagerId);
        // The adapter is built from viewPagerData, so onCreate must fill it, from a parcel or from
        // setViewPagerAdapterData, before this runs.
        pagerAdapter = new SonyFragmentStatePagerAdapter(getSupportFragmentManager(), viewPagerData);
        bookInfoAdapter = pagerAdapter.isBookInfoAdapter();
        pagerAdapter.setTitleTruncationSize(getResources().getInteger(IntegerResources.titleTruncationSize));

        viewPager.setAdapter(pagerAdapter);

        pageIndicator = (TitlePageIndicator) findViewById(ViewIds.pageIndicatorId);
        if (pageIndicator != null) {
            pageIndicator.setSelectedBold(getResources().getBoolean(ResourceIds.primaryIconId));
            pageIndicator.setTextSize(getResources().getDimension(DimenRes.pageIndicatorTextSize));
            pageIndicator.setOnPageChangeListener(this);
            // The indicator is bound to the pager at the adapter's focused index, so the pager
            // opens on that page rather than on page 0.
            int currentViewIndex = pagerAdapter.getFocusedFragmentIndex();
            pageIndicator.setViewPager(viewPager, currentViewIndex);
        }
    }

    /**
     * Used to insert newly added collections in ViewPager.
     */
    @SuppressWarnings("unchecked")
    private void insertNewlyAddedCollectionsToViewPager() {
        try {
            if (addNewCollectionSupportedForViewPager()) {

                // Rows at positions from the old count onward are taken as the new collections, in
                // cursor order.
                Cursor cur = CollectionDbOperation.getInstance().listCollectionsCursor();
                int collectionCountNew = 0;
                if (cur != null) {
                    collectionCountNew = cur.getCount();
                }
                // Example: with an old count of 3 and a cursor of 5 rows, the cursor moves to row
                // 3, rows 3 and 4 become two new collection pages, and the count becomes 5. A zero
                // or negative difference adds nothing and keeps the old count.
                int countOfNewCollectionsCreated = collectionCountNew - collectionCount;
                if (countOfNewCollectionsCreated > 0) {
                    cur.moveToPosition(collectionCount);
                    while (countOfNewCollectionsCreated != 0) {
                        Collection c = new Collection(cur);
                        pagerAdapter.addCollectionFragment(c.getName());
                        LogAdapter.verbose(TAG, "Added collection to mViewPagerAdapter: " + c.getName());
                        countOfNewCollectionsCreated = countOfNewCollectionsCreated - 1;
                        cur.moveToNext();
                    }
                    pagerAdapter.notifyDataSetChanged();
                    collectionCount = collectionCountNew;
                }
                if (cur != null) {
                    cur.close();
                }
            }
        } catch (Exception e) {
            LogAdapter.error(TAG, "Exception in insertNewlyAddedCollectionsToViewPager() :" + e.getMessage());
        }
    }

    /**
     * Delegates options menu to the current fragment.
     */
    private boolean invalidateOptionsMenuForCurrentFragment(Menu m) {
        boolean handled = false;
        if (currentFragment != null && m != null) {
            LogAdapter.verbose(TAG, "onPrepareOptionsMenu : fragmentHash: " + currentFragment.hashCode());
            // Make sure this activity is the app's current activity
            if (ReaderApp.getCurrentActivity() != this) {
                LogAdapter.debug(TAG, "Setting activity context specifically");
                ReaderApp.setCurrentActivity(this);
            }
            // Returns the fragment's answer, or false when there is no fragment or no menu, which
            // onPrepareOptionsMenu passes on.
            handled = currentFragment.handleOnPrepareOptionsMenu(m);
        }
        return handled;
    }

    /**
     * Loads the background image onto the given view.
     */
    private void loadBackgroundDrawable(View view) {
        if (!backgroundFailed && view != null) {
            try {
                view.setBackgroundResource(DrawableIds.activityBackground);
            } catch (OutOfMemoryError e) {
                backgroundFailed = true;
                LogAdapter.error(TAG, "Error loading background drawable. Setting background to null.");
            }
        }
    }

    /**
     * Sets viewpager adapter data from intent.
     */
    private void setViewPagerAdapterData(Intent intent) {
        LogAdapter.verbose(TAG, "setViewPagerAdapterData");
        try {
            viewPagerData = new SonyFragmentStatePagerData();
            if (viewPagerData != null) {
                // Each missing extra falls back to the default given here, including the indexes,
                // state, section and item detail values.
                viewPagerData.index = intent.getIntExtra("Fragment Index", 1);
                viewPagerData.stateKey = intent
                        .getIntExtra("LibView State", 7);
                viewPagerData.sectionKey = intent.getIntExtra("LibView Section", 17);
                viewPagerData.groupName = intent.getStringExtra("Group Name Selected");
                viewPagerData.collectionName = intent.getStringExtra("Collection Name");
                viewPagerData.launchedFrom = intent.getStringExtra("launched.from");
                viewPagerData.selectedIndex = intent.getIntExtra("Focused Frag", 0);
                viewPagerData.intentAction = null;
                viewPagerData.itemDetailSelectedPath = null;

                // the intent action is not used when launched from Reading View
                if (!"Reading View".equals(viewPagerData.launchedFrom)) {
                    viewPagerData.intentAction = intent.getAction();
                    if ("com.draratro.drbd.reader.BOOKINFO".equals(viewPagerData.intentAction)) {
                        // A BOOKINFO action takes the selected item path from the intent's data
                        // URI.
                        viewPagerData.itemDetailSelectedPath = intent.getData().getPath();
                    }
                }

                viewPagerData.itemDetail = intent.getIntExtra("Item Details", 11);
                viewPagerData.itemDetailSelectedBookId = intent.getStringExtra("Item Details Book Id");

                // The boolean sort order extra is stored as 1 for reverse and 0 otherwise.
                viewPagerData.sortIsReverse = intent.getBooleanExtra("Item Details Sort Order", false) ? 1 : 0;
                viewPagerData.sortOption = intent.getIntExtra("Item Details Sort Option", 0);
                // Points at the shared collection name list, the same list onNewCollectionCreated
                // appends to.
                viewPagerData.collectionList = LibraryViewConstants.items;

            }
        } catch (Exception e) {
            // Any exception is logged, and viewPagerData keeps whatever fields were set before the
            // failure.
            LogAdapter.errorWithException(TAG, "onCreate", e);
        }
    }

    @Override
    public void launchBookReadingWithOnDemandActivationCheck(Book selectedBook, String bookPath, int annotationId, boolean restoreToCurrent) {
        // When activation is needed, one handler is created lazily and reused; its outcome comes
        // back through onDemandActivationResult, which calls this method again.
        if (ReadingActivityLauncher.isActivationRequired(this, bookPath)) {
            // Book not activated. Show on-demand activation dialogs
            if (activationHandler == null) {
                activationHandler = new OnDemandActivationHandler(this, this);
            }
            activationHandler.startActivation(activationHandler, null, bookPath, 0, restoreToCurrent);
        } else {
            try {
                // Book is already activated
                if (ReadingActivityLauncher.launchBookReadingActivity(this, null, bookPath, annotationId)) {
                    bookLaunched = true;
                } else {
                    bookLaunched = false;
                }

            } catch (ReadingActivityLauncher.DialogShownException e) {
                bookLaunched = false;
            } catch (ReadingActivityLauncher.TooManyClicksException e) {
                bookLaunched = false;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogAdapter.debug(TAG, "**********   onActivityResult   ********** requestCode: " + requestCode + ", resultCode: " + resultCode);

        switch (requestCode) {
        // Both request codes are handed to the reading launcher; any other code gets only the
        // superclass handling.
        case 2:
        case 30:
            LogAdapter.verbose(TAG, "requestCode == PROCEED_TO_BOOKREADING_SCREEN; resultCode: " + resultCode);
            ReadingActivityLauncher.onReadingActivityResult(this, requestCode, resultCode, data);
            break;
        default:
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a real rotation reloads the background and clears the menu; the action bar is told
        // to recheck search mode before the menu is rebuilt.
        if (orientation != newConfig.orientation) {
            LogAdapter.verbose(TAG, "onConfigurationChanged: orientation changed to: " + newConfig.orientation);
            orientation = newConfig.orientation;
            loadBackgroundDrawable(rootView);
            if (optionsMenu != null) {
                optionsMenu.clear();
                ActionBarManager.getInstance().setCheckForSearchMode(true);
                invalidateOptionsMenu();
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogAdapter.verbose(TAG, "onCreate() started");
        // Read before super.onCreate so that onConfigurationChanged compares later changes against
        // the starting orientation.
        orientation = getResources().getConfiguration().orientation;
        super.onCreate(savedInstanceState);

        // Without mounted external storage, the router activity is started with CLEAR_TOP and this
        // one finishes without building any views.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // If MEDIA NOT MOUNTED, then there is no point going any further, launch Router
            LogAdapter.verbose(TAG, "onCreate() started: Launching RouterActivity: MEDIA_MOUNTED false");
            Intent intent = new Intent(this, RouterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        } else {

            // A direct book open runs only on a fresh start, not on recreation; a missing path
            // becomes empty and nothing is launched.
            if (savedInstanceState == null && getIntent().getExtras() != null) {
                String bookPath = getIntent().getExtras().getString("openbookpath") == null ? "" : getIntent()
                        .getExtras().getString("openbookpath");
                int annotationId = getIntent().getExtras().getInt("openbookannotationid", 0);
                LogAdapter.verbose(TAG, "Direct open book of : " + bookPath);
                if (!bookPath.isEmpty()) {
                    launchBookReadingWithOnDemandActivationCheck(null, bookPath, annotationId, true);
                }
            }

            // A recreated instance does not rebuild in place: it relaunches itself with the saved
            // pager data as a parcel extra and finishes, so the new instance goes through the
            // parcel branch below.
            if (savedInstanceState != null) {
                viewPagerData = savedInstanceState.getParcelable("CurrentViewPagerAdapterData");
                LogAdapter.verbose(TAG, "Retrieve the instance State: mCurrentPage: " + currentPage + ", mViewPagerAdapterData: "
                        + viewPagerData);

                Intent in = new Intent(SonyViewPagerActivity.this, SonyViewPagerActivity.class);
                in.putExtra("SonyViewPagerLaunchParcel", viewPagerData);
                startActivity(in);
                finish();

            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    // A parcel from a relaunch takes precedence; the individual extras are read
                    // only when it is absent.
                    viewPagerData = intent.getParcelableExtra("SonyViewPagerLaunchParcel");
                    if (viewPagerData == null) {
                        setViewPagerAdapterData(intent);
                    }

                    LogAdapter.verbose(TAG, "Set the instance State: mCurrentPage: " + currentPage + ", mViewPagerAdapterData: "
                            + viewPagerData);
                }

                rootView = View.inflate(this, LayoutIds.viewPagerLayout, null);
                setContentView(rootView);

                // Created before the adapter so that fragments calling setLoaded during setup are
                // recorded.
                loadedFragments = new HashSet();

                initializeViewPagerAndPageIndicator();
                progressBar = new EntitlementsProgressBar(this);

                // Baseline count for working out later which collections are new.
                collectionCount = getNumberOfCollections();
                LogAdapter.verbose(TAG, "onCreate() finished: mNumberOfCollections: " + collectionCount);
            }
        }
    }

    @Override
    public void onDemandActivationResult(boolean activationDone, Book book, String bookPath, int annotationId) {
        // Only a successful activation retries the launch, this time with restoreToCurrent set to
        // false.
        if (activationDone) {
            launchBookReadingWithOnDemandActivationCheck(book, bookPath, annotationId, false);
        }
    }

    @Override
    protected void onDestroy() {
        LogAdapter.verbose(TAG, "onDestroy");

        // Every field is checked for null because onCreate can finish early, on missing storage or
        // recreation, without creating them.
        if (loadedFragments != null) {
            loadedFragments.clear();
            loadedFragments = null;
        }

        if (pagerAdapter != null) {
            // The adapter is cleaned up before the pager's views are removed and both references
            // are dropped.
            pagerAdapter.cleanup();
            pagerAdapter = null;
        }

        if (viewPager != null) {
            viewPager.removeAllViews();
            viewPager = null;
        }

        pageIndicator = null;
        currentFragment = null;
        rootView = null;
        optionsMenu = null;
        viewPagerData = null;

        if (progressBar != null) {
            progressBar.destroy();
            progressBar = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        LogAdapter.verbose(TAG, "Activity onMenuItemSelected()");
        boolean result = true;
        switch (item.getItemId()) {
        // The home button closes this screen; every other item goes to the superclass.
        case android.R.id.home:
            finish();
            break;
        default:
            result = super.onMenuItemSelected(featureId, item);
            break;
        }
        return result;
    }

    public void onNewCollectionCreated(String collectionName) {
        // The name is added to the shared list even when no page can be added now, so the list
        // stays current for adapters built later.
        LibraryViewConstants.items.add(collectionName);
        if (addNewCollectionSupportedForViewPager()) {
            pagerAdapter.addCollectionFragment(collectionName);
            pagerAdapter.notifyDataSetChanged();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (currentFragment != null) {
            // With a selected fragment, only the fragment handles the item and the activity's own
            // handling is skipped.
            handled = currentFragment.handleOnOptionsItemSelected(item, optionsMenu);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Redraws the indicator once scrolling settles so it shows the final page titles.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            pageIndicator.invalidate();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int pageChoosen) {
        LogAdapter.verbose(TAG, "onPageSelected. Page : " + pageChoosen);

        if (pagerAdapter != null) {
            // Both fragments come from the adapter: the new one by the chosen index, the previous
            // one by currentPage before it is overwritten. Example: moving from page 0 to page 2
            // deselects fragment 0, selects fragment 2 and prepares the menu for it.
            currentFragment = (SonyFragmentInterface) pagerAdapter.getItem(pageChoosen);
            SonyFragmentInterface previousFragment = (SonyFragmentInterface) pagerAdapter.getItem(currentPage);

            // Set the current page to the new page. Since we need to let the previous page know that its the previous page
            currentPage = pageChoosen;

            if (previousFragment != null) {
                previousFragment.onPageDeselected(this);
            }

            if (currentFragment != null) {
                currentFragment.onPageSelected(this);
                invalidateOptionsMenuForCurrentFragment(optionsMenu);
            } else {
                LogAdapter.warning(TAG, "cannot call onPageSelected on fragment and invalidate menu. Current Fragment is null for position : "
                        + pageChoosen);
            }
        }

    }

    @Override
    protected void onPause() {
        LogAdapter.verbose(TAG, "onPause()");
        // The scan listener is cleared so afterScan is not called while paused; onResume registers
        // it again.
        SDScanManager.getInstance().setScanCompleteListener((SDScanUtil.ScanCompleteListener) null);
        progressBar.hide();
        BookDbOperation.getInstance().clearForceUpdateOnBooks();
        // Recounting here means onResume appends only the collections created after this pause.
        this.collectionCount = getNumberOfCollections();

        ActionBarManager instance = ActionBarManager.getInstance();
        if (instance != null) {
            // Leaves search action mode so the screen does not come back stuck in it.
            if (instance.isInSearchActionMode()) {
                instance.setSearchActionMode(false);
            }
        }

        if (optionsMenu != null) {
            LogAdapter.verbose(TAG, "Closing the menu");
            optionsMenu.close();
        }

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        // The menu is kept so later page changes can prepare it again for the new fragment.
        optionsMenu = m;
        return invalidateOptionsMenuForCurrentFragment(m);

    }

    @Override
    protected void onRestart() {
        LogAdapter.verbose(TAG, "onRestart... Current Page: " + currentPage);
        super.onRestart();
        SDScanManager.getInstance();
        // Each restart asks the scan manager to fetch entitlements for the home screen.
        SDScanManager.fetchEntitlementsOnHome((Context) this);
    }

    @Override
    protected void onResume() {
        LogAdapter.verbose(TAG, "on Resume... Current Page: " + currentPage);
        super.onResume();

        // Dialogs deferred while state was being saved are shown now that the activity is in the
        // foreground again.
        if (activationHandler != null) {
            activationHandler.setSaveInstance(false);
            activationHandler.processDeferredDialogs();
        }

        // After a book launch the library view is hidden for one resume; the next resume makes it
        // visible again.
        if (bookLaunched) {
            rootView.setVisibility(View.INVISIBLE);
            bookLaunched = false;
        } else {
            if (rootView.getVisibility() == View.INVISIBLE) {
                rootView.setVisibility(View.VISIBLE);
            }
        }

        SDScanManager.getInstance().setScanCompleteListener(this);

        // Unlike onCreate, this path starts the router without finishing this activity.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // If MEDIA NOT MOUNTED, then there is no point going any further, launch Router
            LogAdapter.verbose(TAG, "onCreate() started: Launching RouterActivity: MEDIA_MOUNTED false");
            Intent intent = new Intent(this, RouterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else {

            // Reselecting the current page deselects and then selects the same fragment, which
            // re-notifies it and rebuilds the menu.
            onPageSelected(currentPage);
            insertNewlyAddedCollectionsToViewPager();
            progressBar.initialize();
            progressBar.refresh();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogAdapter.verbose(TAG, "onSaveInstanceState(): Save the State: mCurrentPage: " + currentPage + ", mViewPagerAdapterData: "
                + viewPagerData);
        if (viewPagerData != null) {
            // Storing the current page as the selected index lets the relaunch in onCreate reopen
            // the same page.
            viewPagerData.selectedIndex = currentPage;
        }

        outState.putParcelable("CurrentViewPagerAdapterData", viewPagerData);
        if (activationHandler != null) {
            // Marks the handler as saving state, which onResume clears again before processing
            // deferred dialogs.
            activationHandler.setSaveInstance(true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        LogAdapter.verbose(TAG, "onSearchRequested!");

        if (optionsMenu != null) {
            // The search key acts only when the search item exists, is collapsed and a fragment is
            // selected; the fragment handles the item first, then the item is expanded.
            MenuItem searchMenuItem = optionsMenu.findItem(ViewIds.searchMenuItemId);
            if (searchMenuItem != null) {
                if (!searchMenuItem.isActionViewExpanded()) {
                    if (currentFragment != null) {
                        currentFragment.handleOnOptionsItemSelected(searchMenuItem, optionsMenu);
                        searchMenuItem.expandActionView();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        if (rootView != null) {
            // The background is loaded on start and removed on stop, where resource 0 clears it,
            // so the drawable is held only while the screen is visible.
            loadBackgroundDrawable(rootView);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (rootView != null) {
            rootView.setBackgroundResource(0);
        }
        super.onStop();
    }

    /**
     * Calls the refresh method on all current loaded fragments
     */
    public void refreshViewPager() {
        // Refreshes only the fragments registered through setLoaded; fragments that were never
        // reported are skipped.
        for (Object obj : loadedFragments) {
            SonyFragmentInterface fragment = (SonyFragmentInterface) obj;
            if (fragment != null) {
                LogAdapter.verbose(TAG, "refreshing loadedFragment: " + fragment.getFragmentName());
                fragment.refreshFragment();
            }

        }
    }

    public void setBookItemDetailsMode(boolean showItemDetails) {
        setBookItemDetailsMode(showItemDetails, false);
    }

    /**
     * Item details mode hides the indicator; doNotSwipe separately disables swiping on the pager.
     */
    public void setBookItemDetailsMode(boolean showItemDetails, boolean doNotSwipe) {
        LogAdapter.verbose(TAG, "setBookItemDetailsMode: " + showItemDetails + ", disableSwipe = " + doNotSwipe);
        if (pageIndicator != null) {
            pageIndicator.setVisibility(showItemDetails ? View.GONE : View.VISIBLE);
        }
        if (viewPager != null) {
            viewPager.setSwipeAction(!doNotSwipe);
        }
    }

    /**
     * Once onDestroy has cleared the set, later calls are ignored.
     */
    public void setLoaded(SonyFragmentInterface mFragment, boolean loaded) {
        if (loadedFragments != null) {
            if (loaded) {
                loadedFragments.add(mFragment);
            } else {
                loadedFragments.remove(mFragment);
            }
        }
    }

    public void setMultiSelectMode(boolean selectionMode) {
        if (viewPager != null) {
            viewPager.setSwipeAction(!selectionMode);
        }
        if (pageIndicator != null) {
            // For a book info adapter the indicator is always gone; otherwise selection mode makes
            // it invisible, which keeps its layout space.
            pageIndicator.setVisibility(bookInfoAdapter ? View.GONE : (selectionMode ? View.INVISIBLE : View.VISIBLE));
        }
    }

    public void setTitle(String title) {
        LogAdapter.verbose(TAG, "setTitle: " + title);
        getSupportActionBar().setTitle(title);
    }
}
