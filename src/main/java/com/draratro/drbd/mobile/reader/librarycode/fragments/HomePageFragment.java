/*
 * Shows the library home screen as a grid of tiles: an optional store tile first, then fixed
 * sections, then user-defined collections. Taps open either the web store or a paged library view.
 * refreshDataSource fills collectionList, which the TileViewAdapter reads. initializeViews stacks
 * the grid, an entitlement spinner overlay and an optional notification bar inside
 * contentContainer, and refreshView chooses between that full rebuild and a plain adapter notify.
 * Long-pressing a collection starts a multi-select action mode; its state lives in
 * selectedPositions and selectedNames until clearMultiSelection resets it. Views are built in
 * onStart and released in onStop unless a selection is pending, while onResume and onPause attach
 * and detach the entitlement and database listeners whose callbacks re-run the refresh on the UI
 * thread.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.n;
import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ResourceIds;
import com.draratro.drbd.mobile.reader.librarycode.ScreenLayout;
import com.draratro.drbd.mobile.reader.librarycode.ScreenMetrics;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.TutorialHelper;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.TutorialActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.WebStoreActivity;
import com.draratro.drbd.mobile.reader.librarycode.callback.EntitlementListener;
import com.draratro.drbd.mobile.reader.librarycode.callback.OperationResult;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.common.MultiSelectItem;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelect;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelectHandler;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.LibraryViewConstants;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.Recommendation;
import com.draratro.drbd.mobile.reader.librarycode.db.models.HomeViewSection;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.DbQueryHelper;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.CollectionChangeListener;
import com.draratro.drbd.mobile.reader.librarycode.views.ExpandableGridView;
import com.draratro.drbd.mobile.reader.librarycode.views.NotificationBar;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.TileViewAdapter;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Home Shelf Fragment class
 */
public class HomePageFragment extends SonyBaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        EntitlementListener,
        ActionModeMultiSelect.OnActionModeMultiSelectListener, CollectionChangeListener, Observer {
    /**
     * Log tag passed to every LogAdapter call in this class.
     */
    static final String TAG = HomePageFragment.class.getSimpleName();

    // View Components
    ScreenMetrics layoutConfig;
    /**
     * Layout values taken from layoutConfig in onCreate; each initializeViews call applies its
     * padding, spacing and column count to the grid.
     */
    ScreenLayout gridMetrics;

    /**
     * Created lazily by initializeViews and released by cleanupAdapter; refreshView treats null as
     * a reason to rebuild the views rather than just notify.
     */
    TileViewAdapter tileAdapter = null;
    /**
     * Either the root of gridContainer (banner hidden) or a child found inside it (banner shown);
     * initializeViews compares the two references to tell which layout is currently inflated.
     */
    ExpandableGridView tileGrid = null;
    /**
     * Shared with the adapter: refreshDataSource clears and refills this same object instead of
     * replacing it. Index 0 may hold a null placeholder for the store tile.
     */
    ArrayList collectionList = new ArrayList();

    /**
     * Recreated on every initializeViews call and started on spinnerImage when the overlay is
     * shown.
     */
    RotateAnimation rotateAnimation;
    /**
     * Spinner overlay stacked above the grid; it is null after cleanupView, and
     * showEntitlementInProgressOnUiThread then only logs a warning.
     */
    View entitlementView;
    ImageView spinnerImage;
    ImageView spinnerCloseButton;
    TextView spinnerMessage;

    /**
     * Set by refreshDataSource when there is no region; together with storeTileDisabled it decides
     * whether position 0 is the store tile.
     */
    private boolean storeTileHidden;
    /**
     * Read from a boolean resource in onCreate; when true, no store placeholder is added and
     * position 0 is an ordinary section.
     */
    private boolean storeTileDisabled;

    /**
     * Created at most once, in initializeViews, and only for a valid region; it is re-added to
     * each new container and shown from onItemClick when a rescan is pending.
     */
    private NotificationBar notificationBar;
    /**
     * Ids returned when onResume registers this fragment on the notification bar; onClick compares
     * a clicked view's id with them.
     */
    private int okButtonId, closeButtonId;

    // UI data
    private Set selectedPositions = new HashSet();
    /**
     * With selectedPositions above (adapter positions as Integer), holds the current
     * multi-selection. A non-empty selectedPositions makes onStart and onStop leave the existing
     * views and adapter in place.
     */
    private Set selectedNames = new HashSet();

    // Multi-selection
    private int actionModeType = 0;
    /**
     * Compared in onConfigurationChanged so the views are rebuilt only when the orientation value
     * actually changes. actionModeType above stays 0 until onStart sets it to 1.
     */
    private int lastOrientation = 0;

    /**
     * Saved in onCreateView; while it is null, initializeViews logs an error and builds nothing.
     */
    private LayoutInflater layoutInflater = null;
    /**
     * FrameLayout root returned by onCreateView; initializeViews adds its children in the order
     * grid, spinner overlay, notification bar, so later children draw over the grid.
     */
    private FrameLayout contentContainer = null;

    private int collectionCount = 0;

    /**
     * Non-null only after a long press creates a selection mode; clearMultiSelection stops it and
     * drops the reference.
     */
    private ActionModeMultiSelect actionModeMultiSelect = null;
    /**
     * Made on demand by getMenuActionItemHandler and cleaned up and dropped in
     * clearMultiSelection.
     */
    private ActionModeMultiSelectHandler multiSelectHandler = null;
    /**
     * Set only when startActionMode returns non-null. While it is true, taps on collection tiles
     * toggle selection instead of opening them, and nothing is launched.
     */
    private boolean multiSelectActive = false;
    /**
     * Last state snapshot read from EntitlementManager; its success flag and message decide
     * whether the spinner overlay is shown.
     */
    private OperationResult entitlementState = null;

    /**
     * Chooses between the plain grid layout and the banner layout. It is loaded from the "Show
     * Banner" preference and forced true for the current view when there is no region.
     */
    private boolean bannerHidden;
    /**
     * Set when bannerHidden changes so that the next refreshView inflates the other layout instead
     * of only notifying; initializeViews clears it at the end.
     */
    private boolean needsRebuild = false;
    /**
     * The view placed in contentContainer; it is the same object as tileGrid when the banner is
     * hidden.
     */
    private View gridContainer;
    private ImageView bannerCloseButton;
    /**
     * Banner header from the banner layout, set to null when the plain grid is inflated; onStop
     * removes its background and onStart restores it.
     */
    private View headerView = null;

    /**
     * Initialize the views for the sections / collections and the
     * entitlement spinner.
     */
    private void initializeViews() {
        // Everything below needs the inflater saved by onCreateView; without it only an error is
        // logged, and needsRebuild keeps its value so a later call will try again.
        LogAdapter.verbose(TAG, "initializeViews()");
        if (layoutInflater != null) {
            if (bannerHidden) {
                // Inflate the plain grid only when nothing is built yet or the current container
                // is the banner layout; an already matching layout is reused. After a rotation,
                // cleanupView must null these references first so that a new grid gets inflated.
                if (gridContainer == null || gridContainer != tileGrid) {
                    gridContainer = tileGrid = (ExpandableGridView)
                            layoutInflater.inflate(LayoutIds.j,
                                    contentContainer, false);
                    // The grid is the root here and is not expanded; headerView is dropped so
                    // onStart and onStop no longer touch a banner that is gone.
                    tileGrid.setExpanded(false);
                    headerView = null;
                }
            } else {
                // Banner layout, inflated when nothing is built yet or when the current container
                // is the bare grid. The grid becomes a child looked up by id and set expanded, and
                // the header and close cross come from the same layout.
                if (gridContainer == null || gridContainer == tileGrid) {
                    gridContainer = layoutInflater.inflate(LayoutIds.ai,
                            contentContainer, false);
                    tileGrid = (ExpandableGridView) gridContainer
                            .findViewById(ViewIds.e);
                    tileGrid.setExpanded(true);
                    headerView = gridContainer.findViewById(ViewIds.az);
                    bannerCloseButton = (ImageView) gridContainer
                            .findViewById(ViewIds.cn);
                    // The close cross is handled in onClick, which hides the banner for good and
                    // rebuilds.
                    bannerCloseButton.setOnClickListener(this);
                    if (headerView != null) {
                        headerView.setBackgroundResource(DrawableIds.W);
                    }
                }
            }

            // initialize animation for spinners
            rotateAnimation = EntitlementManager.getInstance().createRotateAnimation();

            // The adapter outlives view rebuilds, because cleanupView calls only its cleanupView.
            // It is recreated here only after cleanupAdapter has set it to null.
            if (tileAdapter == null) {
                initializeAdapter();
            }

            // Setup the grid view properties
            tileGrid.setAdapter(tileAdapter);
            tileGrid.setOnItemClickListener(this);
            tileGrid.setOnItemLongClickListener(this);

            // The values come from the current screen layout, so a rebuild after a configuration
            // change picks up the new column count. Edge padding goes left and right, the top
            // margin top and bottom.
            final int padding = gridMetrics.getEdgePadding();
            final int margin = gridMetrics.getTopMargin();
            tileGrid.setPadding(padding, margin, padding, margin);
            tileGrid.setHorizontalSpacing(gridMetrics.getGridSpacing());
            tileGrid.setVerticalSpacing(gridMetrics.getGridSpacing());
            tileGrid.setNumColumns(gridMetrics.getGridColumnCount());

            // Passes the current selection set to the adapter; clearMultiSelection passes it again
            // after emptying it.
            tileAdapter.setSelectedItemsPositions(selectedPositions);

            // The container is emptied and refilled on every build, so the overlay and the
            // notification bar must be added again after the grid each time.
            contentContainer.removeAllViews();
            contentContainer.addView(gridContainer);

            // Display "still processing" spinner if an entitlement update is in
            // progress
            entitlementView = layoutInflater.inflate(
                    LayoutIds.L, null);
            // Looks up the spinner parts, then sets the overlay's visibility from the current
            // entitlement state: a true success flag shows the spinner with the state's message.
            if (entitlementView != null) {
                spinnerImage = (ImageView) entitlementView
                        .findViewById(ViewIds.cA);
                spinnerCloseButton = (ImageView) entitlementView
                        .findViewById(ViewIds.t);
                // Hides only the overlay; the button itself is made visible only after a finished
                // process whose message stays without a delay.
                spinnerCloseButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (entitlementView != null) {
                            entitlementView.setVisibility(View.GONE);
                        }
                    }
                });
                spinnerMessage = (TextView) entitlementView
                        .findViewById(ViewIds.G);
                entitlementState = EntitlementManager.getEntitlementsState();
                showEntitlementInProgressOnUiThread(entitlementState
                        .isSuccess(), entitlementState.getMessage(), 0);
            }
            contentContainer.addView(entitlementView);

            // The notification bar is built once, for a valid region only, with both buttons and a
            // fixed message. Its click listeners are attached in onResume, not here.
            final boolean validRegion = !RegionSettings2
                    .getInstance().isNoRegion(getSherlockActivity());

            if (notificationBar == null && validRegion) {
                notificationBar = new NotificationBar(getSherlockActivity());
                notificationBar.displayOkButton(true);
                notificationBar.displayCloseButton(true);
                notificationBar.setMessage(getString(StringIds.dD));
            }
            if (notificationBar != null) {
                contentContainer.addView(notificationBar);
            }

            // Requests a redraw after the children were swapped.
            contentContainer.invalidate();

            // The layout now matches bannerHidden, so refreshView can go back to notifying the
            // adapter.
            needsRebuild = false;
        } else {
            LogAdapter.error(TAG, "initializeViews() FAILED. mInflater is null ");
        }
    }

    /**
     * Passes collectionList itself to the adapter; later refills mutate that same list, and
     * notifyDataSetChanged is what brings them onto the screen.
     */
    private void initializeAdapter() {
        LogAdapter.verbose(TAG, "initializeAdapter()");
        tileAdapter = new TileViewAdapter(
                getSherlockActivity(), LayoutIds.F,
                collectionList);
    }

    /**
     * Detaches listeners and the adapter from the grid and drops references to the grid, its
     * container and the spinner parts, so the next initializeViews inflates new views. The
     * adapter, notificationBar and headerView are not released here; cleanupAdapter releases the
     * adapter.
     */
    private void cleanupView() {
        LogAdapter.verbose(TAG, "cleanupView()");

        if (tileGrid != null) {
            tileGrid.setOnItemClickListener(null);
            tileGrid.setOnItemLongClickListener(null);
            tileGrid.setAdapter(null);
            tileGrid.destroyDrawingCache();
            tileGrid.setExpanded(false);
            tileGrid.removeAllViewsInLayout();
            // With tileGrid and gridContainer null, either check in initializeViews passes and a
            // layout is inflated again.
            tileGrid = null;
        }

        if (gridContainer != null) {
            gridContainer.destroyDrawingCache();
            gridContainer = null;
        }

        if (entitlementView != null) {
            entitlementView.destroyDrawingCache();
            entitlementView = null;
        }

        if (spinnerImage != null) {
            // Stops the rotation before the image is dropped.
            spinnerImage.clearAnimation();
            spinnerImage.destroyDrawingCache();
            spinnerImage = null;
        }

        if (spinnerCloseButton != null) {
            spinnerCloseButton.setOnClickListener(null);
            spinnerCloseButton.destroyDrawingCache();
            spinnerCloseButton = null;
        }

        // Null when cleanupAdapter has already run, as it does first in onStop; its view cleanup
        // is then skipped.
        if (tileAdapter != null) {
            tileAdapter.cleanupView();
        }
    }

    /**
     * Releases the adapter and empties the shared list; onStart rebuilds both by calling
     * refreshDataSource and then initializeViews.
     */
    private void cleanupAdapter() {
        LogAdapter.verbose(TAG, "cleanupAdapter()");

        if (tileAdapter != null) {
            tileAdapter.cleanup();
            tileAdapter = null;
        }

        if (collectionList != null) {
            collectionList.clear();
        }
    }

    /**
     * The count comes from selectedNames, so two selected tiles showing the same name count once;
     * the entitlement-or-downloading flag is always false here.
     */
    private MultiSelectItem buildMultiSelectItem() {
        final MultiSelectItem currentItem = new MultiSelectItem();
        currentItem.setNumberOfItems(selectedNames.size());
        currentItem.setEntitlementOrDownloading(false);
        return currentItem;
    }

    /**
     * Rebuild the list of home tiles: store tile, default sections and
     * user-defined collections.
     */
    final void refreshDataSource() {
        // Clears the shared list in place and then the static LibraryViewConstants.items before
        // refilling.
        if (collectionList != null) {
            collectionList.clear();
        }
        LibraryViewConstants.items.clear();
        // If no region, hide Store
        if (RegionSettings2.getInstance().isNoRegion(activity)) {
            storeTileHidden = true;
        } else {
            // With a region and the store enabled, a null placeholder takes index 0, and the
            // default sections and then the collections follow. Example: [null, section A, section
            // B, ...] puts section A at position 1. With no region or a disabled store, section A
            // is at position 0. A disabled store still leaves storeTileHidden false.
            if (!storeTileDisabled) {
                collectionList.add(0, null);
            }
            storeTileHidden = false;
        }
        // Add hard-coded entry fields first.
        DbQueryHelper.addHomeViewDefaultCollections(
                getResources(), collectionList, storeTileHidden);

        // Add the entries for user-defined collections
        if (SessionManager.getInstance().hasExternalStorage()) {
            // User collections are added only when external storage is present. A true result
            // calls setBannerHidden, which sets needsRebuild the first time; refreshView checks
            // that flag only after this method returns. Any exception is only logged, and the
            // tiles already added stay.
            try {
                if (DbQueryHelper.addHomeViewUserCollections(
                        getResources(), collectionList)) {
                    setBannerHidden();
                }
            } catch (Exception e) {
                // Just log error; only collections will not appear
                LogAdapter.errorWithException(
                        TAG,
                        "refreshDataSource(): Error while loading collections for homepage.",
                        e);
            }
        }

        LogAdapter.verbose(TAG, "refreshDataSource(): collectionList: "
                + collectionCount);
    }

    /**
     * Runs the refill and the adapter notify through runOnUiThread, as the database callbacks in
     * update need. Unlike refreshView it never rebuilds the layout, even when needsRebuild is set,
     * and it sets the grid's item click listener again.
     */
    private void refreshDataSourceOnUiThread() {
        getSherlockActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshDataSource();
                if (tileAdapter != null) {
                    tileAdapter.notifyDataSetChanged();
                    tileGrid.setOnItemClickListener(HomePageFragment.this);
                } else {
                    LogAdapter.warning(TAG,
                            "Adapter is null. Cannot notify for update.");
                }
            }

        });
    }

    /**
     * Clean up the display for selected items
     */
    private void clearMultiSelection() {
        selectedNames.clear();
        // Only tiles on screen have child views, at index position minus first visible position.
        // Example: selected position 7 with first visible 4 maps to child 3; a position scrolled
        // out of view gives null and is skipped.
        for (Object position2 : selectedPositions) {
            // Get current reference position and set shaded look back to not
            // selected
            final int currentPosition = (Integer) position2;
            View mView = tileGrid
                    .getChildAt(currentPosition
                            - tileGrid.getFirstVisiblePosition());
            if (mView != null) {
                mView.setBackgroundResource(DrawableIds.m);
            }
        }
        // reset list of selected items
        selectedPositions.clear();
        if (tileAdapter != null) {
            tileAdapter.setSelectedItemsPositions(selectedPositions);
        }

        // Each step checks for null, so this also runs when no selection mode exists, as in
        // onDestroy. The listener is removed before stopActionMode is called.
        if (actionModeMultiSelect != null) {
            actionModeMultiSelect.setActionModeMultiSelectListener(null);
            actionModeMultiSelect.stopActionMode();
        }
        actionModeMultiSelect = null;

        if (multiSelectHandler != null) {
            multiSelectHandler.cleanup();
        }
        multiSelectHandler = null;

        // Back to normal tap handling: onItemClick opens tiles again and onItemLongClick may start
        // a new selection.
        multiSelectActive = false;
    }

    /**
     * Rebuilds the views when the layout must change (banner state toggled) or when no adapter
     * exists yet; otherwise the refilled list only needs a notify.
     */
    private void refreshView() {
        refreshDataSource();
        if (needsRebuild || tileAdapter == null) {
            initializeViews();
        } else {
            tileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only ever hides the banner. The first call sets the flag, marks a rebuild and stores true
     * under "Show Banner", the key readBannerHiddenState reads back as the hidden flag. Later
     * calls only log.
     */
    private void setBannerHidden() {
        LogAdapter.verbose(TAG, "setBannerHiddenState(value = " + true
                + ")");
        if (!bannerHidden) {
            // value has changed, update it!
            bannerHidden = true;
            needsRebuild = true;
            ReaderApp.getInstance().getPreferences()
                    .setBoolValue("Show Banner", true);
        } else {
            LogAdapter.verbose(TAG, "  - banner hide state already the same.");
        }
    }

    /**
     * Refreshes only on success, so that a newly created collection shows up as a tile.
     */
    @Override
    public void collectionCreated(boolean succesfully) {
        if (succesfully) {
            refreshView();
        }
    }

    /**
     * Creates the handler lazily and points it at the current activity on every call.
     */
    public ActionModeMultiSelectHandler getMenuActionItemHandler() {
        if (multiSelectHandler == null) {
            multiSelectHandler = new ActionModeMultiSelectHandler();
        }

        if (multiSelectHandler != null) {
            multiSelectHandler.setContext(activity);
        }

        return multiSelectHandler;
    }

    /**
     * Returns the success flag of the current entitlement state, the same flag that makes the
     * spinner overlay show.
     */
    public boolean isEntitlementsProcessing() {
        return EntitlementManager.getEntitlementsState()
                .isSuccess();
    }

    /**
     * Mode 2 ends the selection and refreshes the tiles; mode 1 applies a menu item to the
     * selected names; any other mode is only logged.
     */
    @Override
    public void onActionModeMultiSelected(int mode, MenuItem item) {
        // Grab the multi-selection, based on number of items selected,
        // display the rename option if single select.
        switch (mode) {
        case 2:
            clearMultiSelection();
            // Update the data source to remove the items,
            // then update the adapter's data source to reflect change
            LogAdapter
                    .debug(TAG,
                            "onActionModeMultiSelected(): Calling initSection() & notifyDataSetChanged");
            refreshView();
            break;
        case 1:
            if (selectedNames != null) {
                multiSelectHandler = getMenuActionItemHandler();
                // Rename takes the first name the set iterates; with HashSet order undefined, that
                // is only a given name when exactly one is selected. Remove receives a copy of the
                // names, so clearMultiSelection emptying selectedNames leaves the handler's set
                // intact.
                if (item.getItemId() == ViewIds.b) {
                    // rename
                    String mCollectionName = (String) selectedNames.iterator()
                            .next();
                    if (mCollectionName != null) {
                        multiSelectHandler.handleRenameCollectionItemClick(this, mCollectionName);
                    }
                } else if (item.getItemId() == ViewIds.cT) {
                    // remove multiple collections
                    multiSelectHandler.prepareRemoveCollectionsUIData(this, new HashSet(selectedNames));
                }
            }
            break;
        default:
            LogAdapter.warning(TAG,
                    "onActionModeMultiSelected(): Unhandled multi-select action");
            break;
        }
    }

    /**
     * Handles three buttons: the banner close cross (hide the banner and rebuild),
     * notification-bar OK (restart with service) and notification-bar close (restart the scan
     * timer). Views without an id are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() != View.NO_ID) {
            if (v.getId() == ViewIds.cn) { // Is Close button (cross)
                setBannerHidden();
                refreshView();
            } else if (v.getId() == okButtonId) {
                ReaderApp.getInstance().restartWithService();
            } else if (v.getId() == closeButtonId) {
                ReaderApp.getInstance().restartScanTimer();
            }
        }
    }

    /**
     * layoutConfig is updated first so that gridMetrics reports the new values. Only a real
     * orientation change, for example portrait to landscape, rebuilds the views; cleanupView runs
     * first so that initializeViews inflates new ones.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;

        layoutConfig.onConfigurationChanged();

        if (lastOrientation != newOrientation) {
            LogAdapter.verbose(TAG,
                    "onConfigurationChanged: orientation changed to: "
                            + newConfig.orientation);
            lastOrientation = newOrientation;
            cleanupView();
            initializeViews();
        }
    }

    /**
     * Reads the screen metrics, the starting orientation, the store-disabled resource and the
     * saved banner state before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogAdapter.verbose(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        layoutConfig = ReaderApp.getInstance().getConfigWatcher();
        gridMetrics = layoutConfig.getScreenLayout();

        lastOrientation = getResources().getConfiguration().orientation;
        storeTileDisabled = getResources()
                .getBoolean(ResourceIds.b);
        readBannerHiddenState();
    }

    /**
     * Reads "Show Banner" as the hidden flag. A value that differs from the field sets
     * needsRebuild: on the first call the field is still false, so a stored true marks a rebuild.
     */
    private void readBannerHiddenState() {
        LogAdapter.verbose(TAG, "readBannerHiddenState()");
        boolean isHidden = false;

        isHidden = ReaderApp.getInstance().getPreferences()
                .getBoolValue("Show Banner");

        LogAdapter.verbose(TAG, "  - current banner hide state: "
                + bannerHidden);
        if (isHidden != bannerHidden) {
            bannerHidden = isHidden;
            needsRebuild = true;
            LogAdapter.verbose(TAG, "  - banner hide state changed to: "
                    + bannerHidden);

        }
    }

    /**
     * Create the view. Will inflate the Grid View components here
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogAdapter.verbose(TAG, "onCreateView()");

        // Special case: Hide banner if no region
        if (RegionSettings2.getInstance().isNoRegion(
                getSherlockActivity())) {
            // The no-region case hides the banner for this view only; unlike setBannerHidden,
            // nothing is stored.
            bannerHidden = true;
        }

        layoutInflater = inflater;

        // Only the empty container is inflated here; onStart fills it through initializeViews.
        contentContainer = (FrameLayout) inflater.inflate(
                LayoutIds.e, null);
        return contentContainer;
    }

    /**
     * Release the multi-selection state, the views and the adapter.
     */
    @Override
    public void onDestroy() {
        LogAdapter.verbose(TAG, "onDestroy()");

        // Selection is cleared first because clearMultiSelection reads child views from tileGrid,
        // which cleanupView then sets to null; the adapter goes last.
        clearMultiSelection();
        cleanupView();
        cleanupAdapter();

        super.onDestroy();
    }

    /**
     * Chooses the message and the delay. While the first-sync flag is false, the delay is 3000 ms,
     * a failure shows the scan text and the overlay hides itself afterwards. While it is true, the
     * delay is 0, a failure shows the sync message, and the close button appears with the flag
     * reset to false. Success always shows the scan-stop text.
     */
    @Override
    public void onEntitlementsProcessFinish(boolean isSuccess) {
        int mDelay = 0;

        if (!EntitlementManager.getInstance()
                .getEntitlementFirstSync()) {
            EntitlementManager.getInstance();
            mDelay = 3000;
        }

        String text = null;
        if (isSuccess) {
            text = EntitlementManager.getInstance().getScanStopText();
        } else {
            if (mDelay <= 0) {
                text = EntitlementManager.getInstance()
                        .getSyncMessage();
            } else {
                text = EntitlementManager.getInstance().getScanText();
            }
        }
        // Always passes false, so the spinner stops; a null text hides the overlay instead of
        // leaving a message.
        showEntitlementInProgressOnUiThread(false, text, mDelay);
    }

    /**
     * Shows the spinner with the given message at once, with no delay.
     */
    @Override
    public void onEntitlementsProcessStart(String message) {
        showEntitlementInProgressOnUiThread(true, message, 0);
    }

    @Override
    public void onItemClick(AdapterView adapter, View view, int position,
            long id) {
        // Taps are ignored while the search action mode is active.
        if (ActionBarManager.getInstance().isInSearchActionMode()) {
            return;
        }

        // on tap for the "Get Books" tile, view the store
        if (storeTileHidden || position != 0 || storeTileDisabled) {
            // Reached for every tile except the store tile, which is position 0 only when the
            // store is neither hidden nor disabled.
            LogAdapter.verbose(TAG, "onItemClick() id/position =" + id + " / "
                    + position);

            // While a rescan is pending and the user is not logged in, a tap shows the
            // notification bar and stops the scan timer instead of opening anything. This is
            // skipped during multi-select or when no bar exists.
            if ((ReaderApp.getInstance().isRescanPending())
                    && !SessionManager.isLoggedIn() && !multiSelectActive
                    && notificationBar != null) {
                notificationBar.show();
                if (contentContainer != null) {
                    contentContainer.invalidate();
                }
                ReaderApp.getInstance().stopScanTimer();
                return;
            }

            // A null item opens nothing.
            HomeViewSection section = (HomeViewSection) tileAdapter
                    .getItem(position);
            if (section != null) {
                Intent nextIntent = new Intent(getSherlockActivity(),
                        SonyViewPagerActivity.class);
                // Defaults for a section tap; a later putExtra with the same key replaces the
                // value, as two sections do with the state below.
                nextIntent.putExtra("LibView State", 7);
                nextIntent.putExtra("Item Details", 12);
                String itemSection = section.getSection();
                LogAdapter.verbose(TAG, "onItemClick() itemSection: "
                        + itemSection);

                boolean multipleSelection = false;
                // Collection tiles toggle their selection while multi-select is active; otherwise
                // they open by the name read from the tile's text view.
                if (section.isCollection()) {
                    if (multiSelectActive) {
                        LogAdapter.verbose(TAG,
                                "onItemClickMultiSelectHandler for position: "
                                        + position);
                        if (view != null) {
                            TextView tv = (TextView) view
                                    .findViewById(ViewIds.r);
                            String tempCollectionName = tv.getText().toString();
                            if (tempCollectionName != null) {
                                multipleSelection = true;
                                // The boxed position's presence in selectedPositions decides the
                                // toggle, and the name is removed or added alongside so both sets
                                // stay in step.
                                if (selectedPositions.contains(position)) {
                                    view.setSelected(false);
                                    selectedPositions.remove(position);
                                    selectedNames.remove(tempCollectionName);
                                    view.setBackgroundResource(DrawableIds.n);
                                } else {
                                    view.setSelected(true);
                                    selectedPositions.add(position);
                                    selectedNames.add(tempCollectionName);
                                    view.setBackgroundResource(DrawableIds.S);
                                    tv.setSelected(false);
                                }

                                final int currentlySelected = selectedNames
                                        .size();
                                LogAdapter
                                        .verbose(TAG,
                                                "onItemClickMultiSelectHandler: "
                                                        + currentlySelected
                                                        + " Selected");
                            }
                        }
                    }
                    // After a toggle the action mode shows the new count built from selectedNames.
                    if (multipleSelection) {
                        final MultiSelectItem currentItem = buildMultiSelectItem();
                        if (currentItem != null) {
                            actionModeMultiSelect.updateActionMode(currentItem);
                        }
                    } else {
                        TextView tv = (TextView) view.findViewById(ViewIds.r);
                        LogAdapter.verbose(TAG, "onItemClick: collection selected:" + tv.getText());

                        nextIntent.putExtra(
                                "LibView Section",
                                20);
                        nextIntent.putExtra("Collection Name",
                                tv.getText());
                        n
                                .b()
                                .a(
                                        "LibraryView",
                                        "Select_Tile",
                                        "Collection",
                                        0L);
                    }
                } else {
                    // Fixed sections are matched by comparing the section text with six string
                    // resources; each sets its own section code, and two of them also set state 8.
                    // A section matching none keeps the defaults and gets no section extra.
                    if (itemSection.equals(getResources().getString(
                            StringIds.du))) {
                        nextIntent.putExtra(
                                "LibView Section",
                                17);
                        n
                                .b()
                                .a(
                                        "LibraryView",
                                        "Select_Tile",
                                        "Books", 0L);
                    } else if (itemSection.equals(getResources().getString(
                            StringIds.p))) {
                        nextIntent.putExtra(
                                "LibView Section",
                                19);
                        nextIntent.putExtra(
                                "LibView State",
                                8);
                        n
                                .b()
                                .a(
                                        "LibraryView",
                                        "Select_Tile",
                                        "Comics", 0L);
                    } else if (itemSection.equals(getResources().getString(
                            StringIds.dV))) {
                        nextIntent.putExtra(
                                "LibView Section",
                                18);
                        nextIntent.putExtra(
                                "LibView State",
                                8);
                        n
                                .b()
                                .a(
                                        "LibraryView",
                                        "Select_Tile",
                                        "Magazines",
                                        0L);
                    } else if (itemSection.equals(getResources().getString(
                            StringIds.cq))) {
                        nextIntent.putExtra(
                                "LibView Section",
                                16);
                        n
                                .b()
                                .a(
                                        "LibraryView",
                                        "Select_Tile",
                                        "Recently_Purchased",
                                        0L);
                    } else if (itemSection.equals(getResources().getString(
                            StringIds.cj))) {
                        nextIntent.putExtra(
                                "LibView Section",
                                15);
                        n
                                .b()
                                .a(
                                        "LibraryView",
                                        "Select_Tile",
                                        "Recently_Read",
                                        0L);
                    } else if (itemSection.equals(getResources().getString(
                            StringIds.dB))) {
                        nextIntent.putExtra(
                                "LibView Section",
                                14);
                        n
                                .b()
                                .a(
                                        "LibraryView",
                                        "Select_Tile",
                                        "Recommendation",
                                        0L);
                    }
                }
                // The focused index counts only non-store tiles: with the store shown, 1 is
                // subtracted. Example: store shown, tap at position 3 gives 2; store hidden or
                // disabled, position 3 stays 3. Nothing is launched while multi-select is active.
                if (!multiSelectActive) {
                    nextIntent
                            .putExtra(
                                    "Focused Frag",
                                    storeTileHidden || storeTileDisabled ? position
                                            : position - 1);
                    startActivity(nextIntent);
                }
            }
        } else if (!multiSelectActive) {
            // The store tile outside multi-select makes two calls on n.b() and then launches the
            // web store at the home URL.
            n
                    .b()
                    .a("LibraryView",
                            "Select_Tile",
                            "Store", 0L);

            n.b().a(
                    "LibraryView",
                    "Launch_Store",
                    "Home", 0L);
            WebStoreActivity.launchStore(ReaderApp.getCurrentActivity(),
                    HomeActivity.getHomeUrl());
        }
    }

    /**
     * Returns true (consumed) in every case except the search action mode, which returns false.
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position,
            long id) {
        boolean result = true;

        if (ActionBarManager.getInstance().isInSearchActionMode()) {
            return false;
        }

        // the first tile (Store) has no long click action
        if (storeTileHidden || storeTileDisabled || position != 0) {
            // The same position test as onItemClick, so the store tile has no long-press action.
            HomeViewSection section = (HomeViewSection) tileAdapter
                    .getItem(position);
            // A tile counts as a collection unless it is a non-collection whose text matches one
            // of the six fixed section strings; a non-collection with other text is treated as a
            // collection here.
            boolean collection = true;
            if (section != null) {
                String itemSection = section.getSection();
                LogAdapter.verbose(TAG, "onItemLongClick() itemSection: "
                        + itemSection);
                if (!section.isCollection()) {
                    if (itemSection.equals(getResources().getString(
                            StringIds.du))
                            || itemSection.equals(getResources().getString(
                                    StringIds.p))
                            || itemSection.equals(getResources().getString(
                                    StringIds.dV))
                            || itemSection.equals(getResources().getString(
                                    StringIds.cq))
                            || itemSection.equals(getResources().getString(
                                    StringIds.cj))
                            || itemSection.equals(getResources().getString(
                                    StringIds.dB))) {
                        collection = false;
                    }
                }
                if (collection) {
                    LogAdapter.verbose(TAG,
                            "onItemLongClickMultiSelectHandler for position: "
                                    + position);
                    // A selection starts only when none is active; a long press during an active
                    // selection does nothing but return true.
                    if (!multiSelectActive && view != null) {
                        final int currentlySelected;
                        // Update View to perceive user that this is now a
                        // multi-selection object
                        view.setSelected(true);
                        TextView tv = (TextView) view
                                .findViewById(ViewIds.r);
                        String tempCollectionName = tv.getText().toString();
                        if (tempCollectionName != null) {
                            // Track the current objects we're interested in
                            view.setBackgroundResource(DrawableIds.S);
                            tv.setSelected(false);
                            selectedPositions.add(position);
                            selectedNames.add(tempCollectionName);

                            // Create Multi-Select, with latest count and update.
                            actionModeMultiSelect = new ActionModeMultiSelect(
                                    activity, actionModeType);
                            // actionModeType, passed to the constructor above, is the value
                            // onStart set.
                            if (actionModeMultiSelect != null) {
                                MultiSelectItem currentItem;
                                currentItem = buildMultiSelectItem();
                                actionModeMultiSelect
                                        .setActionModeMultiSelectListener(this);
                                currentlySelected = currentItem
                                        .getNumberOfItems();
                                LogAdapter.verbose(TAG,
                                        "onItemLongClickMultiSelectHandler: "
                                                + currentlySelected
                                                + " Selected");

                                // multiSelectActive is set only when startActionMode returns
                                // non-null; otherwise the tile stays marked and both sets keep the
                                // entry.
                                if (actionModeMultiSelect
                                        .startActionMode(currentItem) != null) {
                                    multiSelectActive = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Undoes onResume: ends any selection, detaches the notification-bar listeners, unregisters
     * the database observer under the same code 1 and the entitlement listener, and hides the
     * overlay through a null message.
     */
    @Override
    public void onPause() {
        LogAdapter.verbose(TAG, "onPause()");

        if (multiSelectActive) {
            clearMultiSelection();
        }
        if (notificationBar != null) {
            notificationBar.unsetOkClickListener(this);
            notificationBar.unsetCloseClickListener(this);
        }
        DbListener.getInstance().unRegisterObserver(this, 1);
        EntitlementManager.removeListener(this);
        showEntitlementInProgressOnUiThread(false, null, 0);
        super.onPause();
    }

    @Override
    public void onResume() {
        LogAdapter.verbose(TAG, "onResume()");
        super.onResume();

        // Storage verification is always done even if no data source update
        if (!StorageUtils.hasExternalSpace(ReaderApp
                .getCurrentActivity())) {
            // The storage checks run on every resume and only show a long toast each; the refresh
            // below happens either way.
            final String mMessage = getSherlockActivity().getResources()
                    .getString(StringIds.cV);
            Toast.makeText(ReaderApp.getCurrentActivity(), mMessage,
                    Toast.LENGTH_LONG).show();
        }

        if (!StorageUtils.isInternalSpaceAvailable(ReaderApp
                .getCurrentActivity())) {
            final String mMessage = getSherlockActivity().getResources()
                    .getString(StringIds.ee);
            Toast.makeText(ReaderApp.getCurrentActivity(), mMessage,
                    Toast.LENGTH_LONG).show();
        }

        // This may rebuild the views when the banner state changed since the last build.
        refreshView();

        // Re-adjust actionbar
        if (activity !=  null) {
            activity.invalidateOptionsMenu();
        }

        // Registers for entitlement callbacks, then aligns the overlay with the current state in
        // case processing started while the fragment was paused.
        EntitlementManager.addListener(this);

        // show the entitlement spinner if processing is running in the background
        entitlementState = EntitlementManager.getEntitlementsState();
        showEntitlementInProgressOnUiThread(entitlementState.isSuccess(),
                entitlementState.getMessage(), 0);
        DbListener.getInstance().registerObserver(this, 1);

        // The ids are stored for onClick; onPause unsets these listeners, so they are set again on
        // every resume.
        if (notificationBar != null) {
            okButtonId = notificationBar.setOkClickListener(this);
            closeButtonId = notificationBar.setCloseClickListener(this);
        }
    }

    @Override
    public void onStart() {
        LogAdapter.verbose(TAG, "onStart()");
        super.onStart();

        // check if home page tutorial should display
        SharedPreferences prefs = getActivity().getSharedPreferences("tutorials.prefs", Context.MODE_PRIVATE);
        // The tutorial runs once: the flag is written to private preferences right after the
        // launch, and commit stores it synchronously.
        if (!prefs.getBoolean("home.tutorial.shown", false)) {
            String tutUrl = TutorialHelper.getTutorialHomeUrl(getActivity());
            LogAdapter.verbose(TAG, "onStart: showing home page tutorial at: " + tutUrl);
            // start tutorial activity with explicit component name
            Intent intent = new Intent();
            intent.setData(Uri.parse(tutUrl));
            intent.setClass(getActivity(), TutorialActivity.class);
            getActivity().startActivity(intent);

            // save preferences to indicate that we've run this so it doesn't run again
            prefs.edit().putBoolean("home.tutorial.shown", true).commit();
        } else {
            LogAdapter.verbose(TAG, "onStart: skipping home page tutorial");
        }

        // Set before any long press can create a selection mode.
        actionModeType = 1;

        // Keep the current views while a multi-selection is in progress.
        if (selectedPositions.size() == 0) {
            // Runs only with an empty selection; otherwise onStop kept the views and the adapter,
            // and they are reused unchanged.
            refreshDataSource();
            initializeViews();
            // Restores the header background that onStop removed.
            if (headerView != null) {
                headerView.setBackgroundResource(DrawableIds.W);
            }
        }
    }

    /**
     * Releases data and views unless a selection is pending. Because cleanupAdapter runs first and
     * sets the adapter to null, cleanupView skips the adapter's own view cleanup here.
     */
    @Override
    public void onStop() {
        LogAdapter.verbose(TAG, "onStop()");

        // Keep the current views while a multi-selection is in progress.
        if (selectedPositions.size() == 0) {
            if (headerView != null) {
                headerView.setBackgroundResource(0);
            }
            cleanupAdapter();
            cleanupView();
        }
        super.onStop();
    }

    /**
     * On the UI thread: showView true shows the overlay with the message, hides the close button
     * and starts the rotation. showView false with a null message hides the overlay. False with a
     * message stops the spinner and keeps the text: a delay of 0 or less shows the close button
     * and resets the first-sync flag, while a positive delay hides the overlay after that many
     * milliseconds. Without an activity or overlay, only a warning is logged.
     */
    public void showEntitlementInProgressOnUiThread(final boolean showView,
            final String message, final int delayMillis) {
        final SherlockFragmentActivity parentActivity = getSherlockActivity();

        if (parentActivity != null) {
            if (entitlementView != null) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (showView) {
                            LogAdapter.verbose(TAG,
                                    "Entitlmement spinner started");
                            if (entitlementView != null) {
                                spinnerMessage.setText(message);
                                entitlementView.setVisibility(View.VISIBLE);
                                spinnerCloseButton.setVisibility(View.GONE);
                                spinnerImage.setVisibility(View.VISIBLE);
                                final Animation currentAnimation = spinnerImage
                                        .getAnimation();
                                // Avoids restarting an animation that is already running: it
                                // starts only when none is attached or the attached one has not
                                // started.
                                if (currentAnimation == null
                                        || !currentAnimation.hasStarted()) {
                                    spinnerImage.startAnimation(rotateAnimation);
                                }
                            }
                        } else {
                            LogAdapter.verbose(TAG,
                                    "Entitlmement spinner stopped.");
                            if (entitlementView != null) {
                                if (message == null) {
                                    entitlementView.setVisibility(View.GONE);
                                } else {
                                    spinnerMessage.setText(message);
                                    spinnerImage.clearAnimation();
                                    spinnerImage.setVisibility(View.GONE);
                                    if (delayMillis <= 0) {
                                        spinnerCloseButton
                                                .setVisibility(View.VISIBLE);
                                        // Reset the state variable
                                        EntitlementManager.getInstance()
                                                .setEntitlementFirstSync(false);
                                    } else {
                                        spinnerCloseButton
                                                .setVisibility(View.GONE);
                                        // The field is read again when the delayed hide runs, so
                                        // nothing happens if cleanupView has set it to null in the
                                        // meantime.
                                        entitlementView
                                                .postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (entitlementView != null) {
                                                            entitlementView
                                                                    .setVisibility(View.GONE);
                                                        }
                                                    }
                                                }, delayMillis);
                                    }
                                }
                            }
                        }
                    }
                });
            } else {
                LogAdapter.warning(TAG,
                        "Entitlement spinner not found to show/hide");
            }
        } else {
            LogAdapter
                    .warning(
                            TAG,
                            "showEntitlementInProgressOnUiThread: Parent activity is null.");
        }
    }

    /**
     * Database observer callback. Null data runs a full refreshView on the UI thread; a Book with
     * opcode 3 or 259 and any Recommendation refill the list and notify the adapter; other Book
     * opcodes and other objects are only logged.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data == null) {
            getSherlockActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    refreshView();
                }

            });
        } else if (data instanceof Book) {
            Book b = (Book) data;
            switch (b.getOpcode()) {
            case 3:
            case 259:
                LogAdapter.debug(TAG,
                    "BOOK_OP_UPDATE or BOOK_OP_ENTITLEMENTS_ADDED, book: "
                            + b.getTitle());
                refreshDataSourceOnUiThread();
                break;
            default:
                LogAdapter.warning(TAG, "Update notification skipped for book OpCode: " + b.getOpcode());
            }
        } else if (data instanceof Recommendation) {
            LogAdapter.debug(TAG, "Update notification for Recommendation handled");
            refreshDataSourceOnUiThread();
        } else {
            LogAdapter.warning(TAG, "Update notification skipped for unidentified object");
        }
    }
}// class end
