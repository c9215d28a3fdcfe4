/*
 * Serves as the library home screen. onCreate sends the user to RouterActivity when external
 * storage is not mounted; otherwise it may forward a requested library section to the view-pager
 * activity, then inflates the home layout that holds HomePageFragment. A main-thread Handler takes
 * numbered messages, from sendMsg and from its own delayed reposts, that show or remove the
 * device-suspended dialog and queue device-info and authorization work once the reader service
 * connects. Each onResume rechecks storage and posts that association message; for a logged-in
 * user who is not suspended, it also repairs in-progress download states on a worker thread and
 * queues entitlement and external tasks. The options menu is rebuilt through ActionBarManager on
 * every prepare, and rotation, pause and search handling share its reference; humanKilled and the
 * static RouterActivity.killedByAndroid together record whether the last destroy came from the
 * user or the system.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.android.net.NetworkUtils;
import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.SDScanManager;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.externaldb.ExternalDbTaskWorker;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelectHandler;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.HomePageFragment;
import com.draratro.drbd.mobile.reader.librarycode.util.DebugUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.SDScanUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.SyncUtils;
import com.draratro.drbd.mobile.reader.librarycode.views.SDCardCheckDialog;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as the scan-complete listener only from onResume until onPause, so afterScan
 * refreshes the menu only while the screen is in the foreground.
 */
public class HomeActivity extends SonyActivity implements SDScanUtil.ScanCompleteListener {
    public static boolean active = false;
    private HomePageFragment homePageFragment;
    /**
     * Set once an OutOfMemoryError hits while loading the home background. After that,
     * loadBackgroundDrawable returns at once for the rest of this instance's life, so the load is
     * never retried.
     */
    private boolean backgroundLoadFailed = false;

    boolean sdCardChecked = false;
    Handler homeHandler = null;
    private boolean finishOnResult = false;
    /**
     * Orientation last handled by onConfigurationChanged. It starts undefined and is set in
     * onCreate from resources or saved state, so a configuration change that keeps the same
     * orientation skips the reload.
     */
    private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Inflated home layout. It stays null when onCreate took the storage-missing redirect, which
     * is why onStart, onStop and onResume test it before use.
     */
    private View rootView = null;

    /**
     * True after onCreate forwarded to a library section; the next onResume hides the home layout
     * and resets this flag.
     */
    boolean sectionOpened = false;
    /**
     * Menu last passed to onPrepareOptionsMenu. It is null until the first prepare, and every user
     * checks it for null.
     */
    private Menu optionsMenu = null;

    public ExternalDbTaskWorker utilityHelper = null;
    public Thread workerThread = null;

    /**
     * Marks a user-driven exit (back press, or the suspended dialog's OK). onDestroy sets
     * RouterActivity.killedByAndroid only while this is still false, and onCreate resets it.
     */
    boolean humanKilled = false;

    /**
     * Treats only MEDIA_MOUNTED as usable storage; any other state, such as read-only or removed,
     * shows SDCardCheckDialog and returns false.
     */
    private boolean checkSDCard() {
        boolean hasSD = false;
        String render_status = Environment.getExternalStorageState();

        if (render_status.equals(Environment.MEDIA_MOUNTED)) {
            hasSD = true;
        }
        LogAdapter.verbose("HomeActivity", "checkSDCard:" + hasSD);

        if (!hasSD) {
            new SDCardCheckDialog(this, false).show();
        }
        return hasSD;
    }

    /**
     * The no-argument Handler binds to the thread running onCreate, the main thread, so
     * handleMessage can touch dialogs and fragments. onCreate calls this first, so homeHandler
     * exists before onResume or sendMsg use it.
     */
    private void createHandler() {
        homeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LogAdapter.verbose("HomeActivity", "handleMessage msg: " + msg);
                int msgWhat = msg.what;

                switch (msgWhat) {
                    // Suspension notice: finishes any reading screen SessionManager holds as its
                    // context, then shows the dialog. A failure in the cast or lookup is only
                    // logged, and the dialog is shown regardless.
                    case 25:
                        LogAdapter.verbose("HomeActivity", "SHOW_DIALOG_SUSPENDED");
                        try {
                            /*
                             *  close the reading activity if it is active
                             */
                            ReadingActivity readingActivity = (ReadingActivity) SessionManager.getInstance().getContext();
                            if (readingActivity!=null) {
                                readingActivity.finish();
                            }
                        } catch (Exception e) {
                            LogAdapter.errorWithException("HomeActivity", "SHOW_DIALOG_SUSPENDED exception: " + e.toString(), e);
                        }
                        showDeviceSuspendedDialog();
                        break;

                    // Suspension lifted: removes the dialog fragment if one is present; errors are
                    // logged only.
                    case 26:
                        try {
                            LogAdapter.verbose("HomeActivity", "DEVICE_UN_SUSPENDED");
                            cancelSuspendedDialog();

                        } catch (Exception e) {
                            LogAdapter.errorWithException("HomeActivity", "DEVICE_UN_SUSPENDED exception: " + e.toString(), e);
                        }
                        break;

                    // While the reader service isn't connected, this message reposts itself one
                    // second later and stops, polling once per second. Once connected, it sends
                    // device info if the store is supported. When the user is logged in and
                    // online, it also queues task type 1 (logged as AUTHORIZE_USER) unless one is
                    // already waiting. onResume posts this message on every resume, and the queue
                    // check keeps repeated resumes from stacking duplicate tasks.
                    case 22: {
                        LogAdapter.verbose("HomeActivity", "SEND_ASSOCIATION_REQ");
                        // wait until the service connection is established
                        try {
                            if (!ReaderServiceBinding.getInstance().getIsConnectionEstablished()) {
                                homeHandler.sendEmptyMessageDelayed(22, 1000);
                                break;
                            }
                            if (SessionManager.isStoreSupported()) {
                                SessionManager.sendDeviceInfo();
                            }
                            if (SessionManager.isLoggedIn() && NetworkUtils.isNetworkConnected(HomeActivity.this)) {
                                if (!ExternalTaskScheduler.getInstance().hasTaskOfType(1)) {
                                    ExternalTask externalTask = new ExternalTask(1);
                                    ExternalTaskScheduler.getInstance().addTask(externalTask);
                                } else {
                                    LogAdapter.verbose("HomeActivity", "AUTHORIZE_USER task already exists in queue.");
                                }

                            }
                        } catch (Exception e) {
                            LogAdapter.errorWithException("HomeActivity", "SEND_ASSOCIATION_REQ exception: " + e.toString(), e);
                        }
                        break;
                    }
                    // Sends device info without the store, login or connection checks that the
                    // association message applies.
                    case 28: {
                        SessionManager.sendDeviceInfo();
                    }
                }// switch

                // Every message, matched or not, is passed on to the base Handler after the
                // switch.
                super.handleMessage(msg);
            }// handleMessage


        };//homeHandler
    }

    /**
     * Runs on a new thread, keeping the service request and database update off the main thread.
     * It asks the reader service (request 16) for books still downloading and passes that list to
     * BookDbOperation as the books to skip. When the service returns no map, the list stays empty,
     * which the log describes as cleaning every book. Nothing happens when the store isn't
     * supported.
     */
    private void fixDownloadInProgressBookStates() {
        Thread dbFixThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (SessionManager.isStoreSupported()) {
                        ArrayList<String> books = new ArrayList<String>();
                        LogAdapter.verbose("HomeActivity", "Cleaning up database of downloading in queue books");
                        try {

                            HashMap<Integer, Object> downloadMngrBooks = ReaderServiceBinding.getInstance().requestService(16, null);

                            if (downloadMngrBooks != null) {
                                // A value of another type at key 16 throws ClassCastException,
                                // which the inner catch logs, and the database update is skipped.
                                // A missing key yields null, which is passed on as is.
                                books = (ArrayList<String>) downloadMngrBooks.get(16);
                                if (books != null) {
                                    LogAdapter.verbose("HomeActivity", " -- Found " + books.size() + " books to skip cleaning as per ReaderServiceBinding.");

                                } else {
                                    LogAdapter.verbose("HomeActivity", " -- Found (null = no) books to skip cleaning as per ReaderServiceBinding.");

                                }
                            } else {
                                LogAdapter.verbose("HomeActivity", " -- Cleaning all books... ReaderServiceBinding returned null for dowload in progress.");


                            }
                            BookDbOperation.getInstance().updateBooksInProgrssState(books);

                        } catch (Exception ex) {
                            LogAdapter.errorWithException("HomeActivity", "doInBackground", ex);
                        }
                    }
                } catch (Exception ex) {
                    LogAdapter.errorWithException("HomeActivity", "doInBackground", ex);
                }

            }
        });
        dbFixThread.start();
    }

    /**
     * Reads the region's home setting on each call; nothing is cached here.
     */
    public static String getHomeUrl() {
        String homeUrl = RegionSettings2.getInstance().getSetting("home");
        return homeUrl;
    }

    /**
     * Null views are ignored. An OutOfMemoryError is caught, recorded in backgroundLoadFailed and
     * logged, and the view's background is left as it was.
     */
    private void loadBackgroundDrawable(View view) {
        if (backgroundLoadFailed) {
            return;
        }

        if (view != null) {
            try {
                view.setBackgroundResource(DrawableIds.homeBackground);
            } catch (OutOfMemoryError e) {
                backgroundLoadFailed = true;
                LogAdapter.error("HomeActivity", "loadBackgroundDrawable: Error loading background drawable. Setting background to null.");
            }
        }
    }

    /**
     * Wraps the alert in a DialogBuilderFragment so the fragment manager owns it, tagged so
     * cancelSuspendedDialog and later calls can find it. The message formats
     * StringIds.deviceSuspendedMessage with the fixed code -50502.
     */
    protected final void showDeviceSuspendedDialog() {
        final DialogBuilderFragment.DialogBuilder dialogBuilder = new DialogBuilderFragment.DialogBuilder() {
            @Override
            public Dialog createDialog(Context context, Bundle args) {
                String mesg = getString(StringIds.deviceSuspendedMessage, new Object[]{-50502});

                return new AlertDialog.Builder(HomeActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("")
                        .setMessage(mesg)
                        .setCancelable(false)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                LogAdapter.verbose("HomeActivity", "showDialogDeviceSuspended cancel has been invoked");
                                // The dialog is built non-cancelable, so back presses and outside
                                // touches don't cancel it. This listener runs only for a cancel
                                // issued in code, and it finishes the activity only if the device
                                // is still suspended at that moment.
                                if (SessionManager.isDeviceSuspended()) {
                                    humanKilled = true;
                                    finish();
                                }
                            }
                        })
                        .setPositiveButton(StringIds.contactUs,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LogAdapter.verbose("HomeActivity", "showDialogDeviceSuspended contactus has been invoked");
                                        // Opens the region's help setting in WebStoreActivity;
                                        // this button does not finish the home screen.
                                        WebStoreActivity.launchUrl(HomeActivity.this,
                                                RegionSettings2.getInstance().getSetting("help"));
                                    }
                                }
                        ).setNegativeButton(StringIds.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        LogAdapter.verbose("HomeActivity", "showDialogDeviceSuspended ok has been invoked");
                                        // Marks the exit as user-driven before finishing, so
                                        // onDestroy leaves RouterActivity.killedByAndroid
                                        // untouched.
                                        humanKilled = true;
                                        finish();
                                    }
                                }
                        ).create();
            }
        };

        DialogBuilderFragment mDeviceSuspendedDialog = DialogBuilderFragment.newInstance(dialogBuilder);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A dialog already shown under the same tag is removed in the same transaction that shows
        // the new one. Repeated suspension messages or resumes therefore leave a single dialog;
        // show commits the transaction.
        Fragment prev = fm.findFragmentByTag("DeviceSuspendedDialog");

        if (prev != null) {
            ft.remove(prev);
        }

        mDeviceSuspendedDialog.show(ft, "DeviceSuspendedDialog");
    }

    @Override
    public void afterScan() {
        // Called by SDScanManager when a scan ends. Invalidating makes onPrepareOptionsMenu
        // rebuild the menu from ActionBarManager.
        LogAdapter.info("HomeActivity", "afterScan(): Refresh from scan end listener");
        invalidateOptionsMenu();
    }

    /**
     * Reached from handler messages that can arrive after onSaveInstanceState, where a plain
     * commit throws IllegalStateException; hence commitAllowingStateLoss. Does nothing when no
     * fragment has the tag.
     */
    protected final void cancelSuspendedDialog() {
        LogAdapter.verbose("HomeActivity", "cancelSuspended!");
        FragmentManager fm = getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag("DeviceSuspendedDialog");
        if (prev != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(prev);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void finish() {
        // Only logs the router's killed flag before the normal finish.
        LogAdapter.verbose("HomeActivity", "finish(), killedByAndroid: " + RouterActivity.killedByAndroid);
        super.finish();
    }

    /**
     * Null until onCreate has run createHandler.
     */
    public Handler getHomeHandler() {
        return homeHandler;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogAdapter.debug("HomeActivity", "**********   onActivityResult   **********");
        if (finishOnResult && resultCode != 10)
            finish();

        switch (requestCode) {
            case 6:
                break;

            // The log names this PROCEED_TO_LOGIN_SCREEN. Any result other than RESULT_OK,
            // including RESULT_CANCELED from backing out, finishes the home screen.
            case 5: {
                LogAdapter.verbose("HomeActivity", "requestCode == PROCEED_TO_LOGIN_SCREEN");
                if (resultCode != RESULT_OK) {
                    finish();
                }
            }
            break;

            case 32: {
                LogAdapter.verbose("HomeActivity", "requestCode == PROCEED_TO_LOGIN_TOKEN_SCREEN");
            }
            break;

            case 30: {
                // give the garbage collector a moment to free memory
                System.gc();
                try {
                    // The pause runs on the main thread, and an interruption just ends it early.
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            break;

            default:
                LogAdapter.debug("HomeActivity", "onActivityResult " + requestCode + ", " + resultCode);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        LogAdapter.verbose("HomeActivity", "onBackPressed(), killedByAndroid: " + RouterActivity.killedByAndroid);
        // A back press is a user exit. humanKilled stops onDestroy from setting the router's flag,
        // and any value left by an earlier system destroy is cleared here.
        humanKilled  = true;
        RouterActivity.killedByAndroid = false;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogAdapter.debug("HomeActivity", "onConfigurationChanged: (PrevOrientation, NewOrientation) " +
                "= (" + lastOrientation + "," + newConfig.orientation + ")");
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change reloads. For example, lastOrientation PORTRAIT with
        // newConfig LANDSCAPE reloads the background; once a menu exists, it also clears the menu,
        // sets ActionBarManager's search-mode check and invalidates the menu for a rebuild. A
        // change that keeps the orientation only reaches the base class.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;

            loadBackgroundDrawable(rootView);

            if (optionsMenu != null) {
                optionsMenu.clear();
                ActionBarManager.getInstance().setCheckForSearchMode(true);
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset so a new instance counts as system-destroyed until the user exits.
        humanKilled = false;
        LogAdapter.debug("HomeActivity", "onCreate, killedByAndroid: " + RouterActivity.killedByAndroid);
        // Created before the storage check, so homeHandler exists even on the redirect path, where
        // sendMsg may still be called.
        createHandler();


        // Without mounted storage, the layout is never inflated and the router is started with
        // CLEAR_TOP; this activity itself is not finished here.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(this, com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // A BROWSER action forwards the intent's data string to WebStoreActivity, and the home
            // layout is still built below.
            if ("com.draratro.drbd.reader.BROWSER".equals(getIntent().getAction())) {
                WebStoreActivity.launchUrlFromExternalApp(this, getIntent().getDataString());
            }

            // check if library section has been requested
            String openSection = "";
            // The section extra is read only on a fresh start, so a recreated instance doesn't
            // reopen the section. A missing extra becomes an empty string.
            if (savedInstanceState == null && this.getIntent().getExtras() != null) {
                openSection = this.getIntent().getExtras().getString("opensection");
                openSection = (openSection != null ? openSection : "");
                LogAdapter.verbose("HomeActivity", "Direct open section of : " + openSection);
            }

            // Compares the requested section with localized resource strings and maps it to a
            // section code for the view-pager activity. For example, the clippings string sends
            // section 19 with state 8 instead of the default 7. A string that matches none still
            // launches it with state 7 and no section extra.
            if (!openSection.isEmpty()) {
                Intent libIntent = new Intent(this, SonyViewPagerActivity.class);
                libIntent.putExtra("LibView State", 7);
                libIntent.putExtra("Item Details", 12);
                if (openSection.equals(getResources().getString(StringIds.sectionSynonyms))) {
                    libIntent.putExtra("LibView Section", 17);
                } else if (openSection.equals(getResources().getString(StringIds.sectionClippings))) {
                    libIntent.putExtra("LibView Section", 19);
                    libIntent.putExtra("LibView State", 8);
                } else if (openSection.equals(getResources().getString(StringIds.sectionAnnotations))) {
                    libIntent.putExtra("LibView Section", 18);
                    libIntent.putExtra("LibView State", 8);
                } else if (openSection.equals(getResources().getString(StringIds.sectionHistory))) {
                    libIntent.putExtra("LibView Section", 16);
                } else if (openSection.equals(getResources().getString(StringIds.sectionFavorites))) {
                    libIntent.putExtra("LibView Section", 15);
                } else if (openSection.equals(getResources().getString(StringIds.sectionReadGuides))) {
                    libIntent.putExtra("LibView Section", 14);
                }

                String openBookPath = "";
                int openBookAnnotationId = 0;
                // Book path and annotation id pass through, defaulting to an empty string and 0
                // when absent.
                if (this.getIntent().getExtras() != null) {
                    openBookPath = this.getIntent().getExtras().getString("openbookpath");
                    openBookPath = (openBookPath != null ? openBookPath : "");
                    openBookAnnotationId = this.getIntent().getExtras().getInt("openbookannotationid", 0);
                }
                libIntent.putExtra("Focused Frag", -1);
                libIntent.putExtra("openbookpath", openBookPath);
                libIntent.putExtra("openbookannotationid", openBookAnnotationId);

                startActivity(libIntent);
                // Makes the next onResume hide the home layout once.
                sectionOpened = true;
            }

            // A saved value overrides the current orientation. It holds the opposite orientation
            // (see onSaveInstanceState), or 0, ORIENTATION_UNDEFINED, when nothing was saved.
            lastOrientation = getResources().getConfiguration().orientation;
            if (savedInstanceState != null) {
                lastOrientation = savedInstanceState.getInt("lastOrientation");
            }

            LogAdapter.debug("HomeActivity", "onCreate: Action: " + getIntent().getAction());
            checkSDCard();

            rootView = View.inflate(this, LayoutIds.homeActivity, null);
            setContentView(rootView);
            // The fragment comes from the inflated layout; onOptionsItemSelected uses it for
            // collection creation.
            homePageFragment = (HomePageFragment) getSupportFragmentManager().findFragmentById(ViewIds.homePageFragment);
        }
    }

    @Override
    protected void onDestroy() {
        LogAdapter.verbose("HomeActivity", "onDestroy(): humanKilled?: " + humanKilled + ", killedByAndroid: " + RouterActivity.killedByAndroid);
        // Any destroy not preceded by a user exit, such as a recreate or a system reclaim, sets
        // the router's static flag, which onBackPressed later clears.
        if (!humanKilled){
            RouterActivity.killedByAndroid = true;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        LogAdapter.verbose("HomeActivity", "onOptionsItemSelected(): " + item.getTitle() + " selected");

        // An item titled exactly Development Features opens the database contents dialog. Any
        // other unmatched item goes to ActionBarManager with the same two codes used when the menu
        // was built. The base class is always called afterwards, and its result is returned.
        if (itemId == ViewIds.menuCreateCollection) {
            ActionModeMultiSelectHandler multiSelectHandler = homePageFragment.getMenuActionItemHandler();
            // No collection is created when the fragment has no multi-select handler.
            if(multiSelectHandler != null){
                multiSelectHandler.handleCreateNewCollection(homePageFragment);
            }
        } else if (itemId == ViewIds.menuSync) {
            SyncUtils.sync(this);
        } else if (item.getTitle().equals("Development Features")) {
            DebugUtil.showDBContentsDialog(this);
        } else {
            ActionBarManager.getInstance().onOptionsItemSelected(1, 7, null, null, null, item, optionsMenu);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LogAdapter.verbose("HomeActivity", "onPause()");
        // Unregisters the scan listener so afterScan no longer reaches a paused activity; onResume
        // registers it again.
        SDScanManager.getInstance().setScanCompleteListener(null);

        //Close search view if it is open
        ActionBarManager abMgr = ActionBarManager.getInstance();
        // Leaves search action mode and closes an open menu before the activity pauses.
        if(abMgr != null && abMgr.isInSearchActionMode()){
            abMgr.setSearchActionMode(false);
        }
        if(optionsMenu != null ) {
            LogAdapter.verbose("HomeActivity", "Closing the menu");
            optionsMenu.close();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Cleared and rebuilt on every prepare, so changes from scans, rotation or
        // ActionBarManager appear whenever the menu is invalidated. The reference kept here is the
        // one later handlers use.
        menu.clear();
        optionsMenu = menu;
        ActionBarManager.getInstance().onCreateOptionsMenu(1, 7, menu);
        return true;
    }

    @Override
    protected void onResume() {
        LogAdapter.verbose("HomeActivity", "onResume");
        super.onResume();
        // Storage is checked on every resume, so storage unmounted while paused sends the user
        // back to the router.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
            // The first resume after forwarding to a section hides the home layout and consumes
            // the flag; a later resume makes it visible again.
            if (sectionOpened) {
                rootView.setVisibility(View.INVISIBLE);
                sectionOpened = false;
            } else if (rootView != null && rootView.getVisibility() == View.INVISIBLE) {
                rootView.setVisibility(View.VISIBLE);
            }

            EntitlementManager.checkAirplaneMode(getApplicationContext());
            // Only logged-in users start the association poll and the background work. A suspended
            // device shows the dialog and returns before the scan listener is registered, so
            // afterScan isn't delivered while suspended.
            if (SessionManager.isLoggedIn()) {
                homeHandler.sendEmptyMessageDelayed(22, 1000);

                if (SessionManager.isDeviceSuspended()) {
                    showDeviceSuspendedDialog();
                    return;
                } else {
                    // Download states are repaired on their own thread, entitlements are fetched
                    // through SDScanManager, then task type 11 is queued. Unlike the association
                    // task, it is added on every resume without a duplicate check.
                    fixDownloadInProgressBookStates();
                    SDScanManager.getInstance().fetchEntitlementsOnHome(this);

                    ExternalTask externalTask = new ExternalTask(11);
                    ExternalTaskScheduler.getInstance().addTask(externalTask);
                }
            }

            SDScanManager.getInstance().setScanCompleteListener(this);
        } else {
            Intent intent = new Intent(this, com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the opposite of the current orientation.
        Configuration cfg = getResources().getConfiguration();
        // Rotating while in landscape saves PORTRAIT, so the restored lastOrientation differs from
        // what the new instance reports, and the next onConfigurationChanged with that orientation
        // reloads the background and menu. Square or undefined orientation saves nothing.
        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            outState.putInt("lastOrientation", Configuration.ORIENTATION_PORTRAIT);
        } else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
            outState.putInt("lastOrientation", Configuration.ORIENTATION_LANDSCAPE);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        MenuItem searchMenuItem;
        LogAdapter.verbose("HomeActivity", "onSearchRequested!");
      // The search key expands the menu's search item in place. A missing menu, a missing item or
      // an already expanded item returns false.
      if(optionsMenu != null) {
        searchMenuItem = optionsMenu.findItem(ViewIds.menuSearch);
        if(searchMenuItem != null) {
            LogAdapter.verbose("HomeActivity", "onSearchRequested! isActionViewExpanded: " + searchMenuItem.isActionViewExpanded());
            if (!searchMenuItem.isActionViewExpanded()) {
                // ActionBarManager is told about the search item before it expands, by the same
                // call that onOptionsItemSelected makes for unmatched items.
                ActionBarManager.getInstance().onOptionsItemSelected(1, 7, null, null, null, searchMenuItem, optionsMenu);
                searchMenuItem.expandActionView();
                return true;
            }
        } else {
            LogAdapter.verbose("HomeActivity", "onSearchRequested! searchMenuItem is null");
        }
      }
        return false; //return false to prevent openinig the seach dialog box
    }

    @Override
    protected void onStart() {
        // Reloaded on each start and released in onStop by setting resource 0, so the drawable is
        // held only while the screen is visible.
        if (rootView != null) {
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

    public void sendMsg(Message msg) {
        LogAdapter.verbose("HomeActivity", "sendMessage: msg: " + msg);
        // Messages sent before createHandler has run are dropped silently.
        if(homeHandler != null) {
            homeHandler.sendMessage(msg);
        }
    }

    /**
     * Hides the indeterminate progress indicator shown while syncing.
     */
    public void stopShowingSync() {
        // Posted through runOnUiThread, so sync code on any thread can call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				/* Set progress bar invisible */
                setProgressBarIndeterminateVisibility(false);
                // Uses the same value as flag and mask, so only FLAG_TOUCHABLE_WHEN_WAKING is
                // turned on and other window flags stay as they are.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING,
                        WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING);
            }
        });

    }


}
