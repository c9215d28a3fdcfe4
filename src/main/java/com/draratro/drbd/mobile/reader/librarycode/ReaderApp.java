/*
 * Acts as the Android Application for the reader. onCreate records the singleton, creates a
 * main-thread Handler, and sets up StrictMode and logging from the package's debuggable flag. The
 * heavy start-up runs later through initForProcess or initInBackground. Both of those call
 * initReaderApp, which loads region settings, the cached managers, the databases, the worker
 * threads, reading paths and fonts, first-run defaults, the reader service binding and the folder
 * watcher. The synchronized getters cache process-wide instances, and the scan-timer methods share
 * the scanTimer and rescanPending state.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.draratro.drbd.android.net.NetworkUtils;
import com.draratro.drbd.android.os.power.WakeLock;
import com.draratro.drbd.android.random.SecureRandomFactory;
import com.draratro.drbd.java.util.log.LogManager;
import com.draratro.drbd.java.security.SecureRandomHolder;
import com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyObserverActivity;
import com.draratro.drbd.mobile.reader.librarycode.callback.EntitlementsState;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskFilter;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskThread;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants$ContentSourceEnum;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.device.AppPreferences;
import com.draratro.drbd.mobile.reader.librarycode.device.PlatformImpl;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.externaldb.ExternalDbTaskWorker;
import com.draratro.drbd.mobile.reader.librarycode.util.BookThumbnailServiceProvider;
import com.draratro.drbd.mobile.reader.librarycode.util.ReaderFolderWatcher;
import com.draratro.drbd.mobile.reader.librarycode.util.SDScanUtil;
import com.draratro.drbd.reader.android.hardware.Device;
import com.draratro.drbd.reader.android.net.DebugNetworkStatusListener;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.android.logging.ReaderLogSink;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.java.hardware.DeviceType;
import com.draratro.drbd.reader.java.settings.DeviceSettings;
import com.draratro.drbd.reader.java.store.RegionInfo;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.preferences.NetworkPreferences;
import com.draratro.drbd.reader.region.RegionSettingsDataHandler;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;
import com.draratro.drbd.reading2.android.ReadingConfig;
import com.draratro.drbd.reading2.android.ThumbMeta;
import com.draratro.drbd.reading2.android.Utility;

import java.io.File;
import java.util.List;

public class ReaderApp extends Application {

    /**
     * Set in onCreate. getInstance and postToMainThread both see null until the framework has
     * created the application.
     */
    private static ReaderApp instance = null;

    public static final String tag = ReaderApp.class.getSimpleName();

    /**
     * initReaderApp creates the worker and its EXTDBTask thread only while extDbTask is null, so a
     * repeated initialization reuses the running thread.
     */
    public ExternalDbTaskWorker extDbTask = null;
    public Thread extDbThread = null;

    /**
     * initForProcess sets this to true once external storage is mounted, even in the remote
     * process or after initReaderApp fails. initInBackground sets it to that method's result.
     */
    private boolean initialized = false;

    /**
     * Created in onCreate, which runs on the main thread, so runnables posted through
     * postToMainThread run there.
     */
    private Handler handler = null;

    /**
     * These are lazily cached references filled by the synchronized getters below; each holds the
     * shared instance returned by the matching getInstance call.
     */
    private ConfigPreferences preferences = null;
    private SessionManager appController = null;
    private EntitlementManager catalogService = null;
    private NetworkPreferences readerSettings = null;
    private RegionSettings2 regionManager = null;
    private ScreenMetrics configWatcher = null;
    private ExternalTaskScheduler wakeLockManager = null;
    private EntitlementsState threadPool = null;
    private BookThumbnailServiceProvider thumbnailProvider = null;
    private IdleTimer scanTimer = null;

    /**
     * Package-private, so other classes in this package can read or write it directly; the methods
     * in this class only reset it to false.
     */
    boolean rescanPending = false;

    /**
     * keepAlive is stored by setKeepAlive and read back by isKeepAlive; noRegion is stored by
     * setNoRegion.
     */
    private boolean keepAlive = false;
    private boolean noRegion = false;
    /**
     * Guards bindReaderService so that the service binding and the platform setup happen only once
     * for this instance.
     */
    private boolean readerServiceBound = false;

    static {
        // Runs when the class is loaded, so SecureRandomHolder has its provider before any
        // instance method of this class runs.
        SecureRandomHolder.setProvider( new SecureRandomFactory() );
    }

    /**
     * Filled on the first successful loadPackageInfo call and shared by every later caller.
     */
    private static PackageInfo mPackageInfo = null;

    /**
     * Registered through setObserverActivity; onConfigurationChanged forwards each configuration
     * change to it while it is not null.
     */
    private static SonyObserverActivity mObserverActivity = null;

    /**
     * 180000 ms is three minutes and 1000 ms is one second.
     */
    private final long initTimeoutMs = 180000;
    private final long pollIntervalMs = 1000;

    /**
     * Fetches the shared EntitlementsState once; synchronized so that concurrent first calls store
     * a single reference.
     */
    private synchronized EntitlementsState getThreadPool() {

        if ( threadPool == null ) {

            threadPool = EntitlementsState.getInstance();
        }

        return threadPool;
    }

    private ExternalTaskThread networkTaskRunnable = null;
    private Thread networkThread;

    /**
     * Starts the NWTask thread at most once per instance. The runnable field doubles as the
     * started flag, so the restart methods reuse the thread that is already running.
     */
    private void startNetworkThread() {
        LogAdapter.verbose( tag, "start external task thread and bind service" );

        LogAdapter.verbose( tag, "start network task thread." );

        if ( networkTaskRunnable == null ) {
            networkTaskRunnable = new ExternalTaskThread();
            networkThread = new Thread( null, networkTaskRunnable, "NWTask" );
            networkThread.start();
        }
        else {
            LogAdapter.verbose( tag, "startNWThread already started" );
        }

    }

    /**
     * Initializes ReaderServiceBinding with a new PlatformImpl and hands that same object to
     * ConfigPreferences, so both share one platform. The flag turns later calls from the restart
     * methods into no-ops.
     */
    private void bindReaderService() {
        LogAdapter.verbose( tag, "enter: appInit binding reader service: mReaderServiceBindComplete: "
                + readerServiceBound );

        if ( !readerServiceBound ) {
            PlatformImpl platformImpl = new PlatformImpl();
            ReaderServiceBinding.getInstance().init( this,
                    platformImpl );
            ConfigPreferences.getInstance().setPlatform( platformImpl );
            readerServiceBound = true;
        }

        LogAdapter.verbose( tag, "leave: appInit binding reader service" );
    }

    private ReaderFolderWatcher folderWatcher = null;

    /**
     * Fetches this package's info with metadata once and caches it in the static field, locking on
     * PackageInfo.class so concurrent callers share one lookup. On failure the error is logged and
     * the cached value, possibly still null, is returned, so the next call tries again.
     */
    private PackageInfo loadPackageInfo() {
        LogAdapter.verbose( tag, "get Package Info" );

        synchronized ( PackageInfo.class ) {

            try {
                if ( mPackageInfo == null ) {

                    PackageManager pm = getApplicationContext().getPackageManager();

                    mPackageInfo = pm.getPackageInfo( getApplicationContext().getPackageName(),
                            PackageManager.GET_META_DATA );

                    LogAdapter.verbose( tag, "package name:" + mPackageInfo.packageName );
                }
            }
            catch ( Exception e ) {
                LogAdapter.error( tag, "package info exception :" + e );
            }
        }
        return mPackageInfo; // return package
                             // infos
    }

    /**
     * Reads the activity last stored through setCurrentActivity in SessionManager.
     */
    public static SherlockFragmentActivity getCurrentActivity() {
        return SessionManager.getInstance().getActivity();
    }

    public static void setCurrentActivity( SherlockFragmentActivity activity ) {
        SessionManager.getInstance().setActivity( activity );
    }

    /**
     * Restarts the UI by starting RouterActivity. FLAG_ACTIVITY_NEW_TASK is required because
     * callers pass the application context rather than an activity, and CLEAR_TOP drops activities
     * above an existing router. When isRegionsChanged is true, the intent carries
     * RegionsSettingsChanged=true. In either case the last content source is reset to ALL
     * afterwards.
     */
    private static void relaunchApp( Context context, boolean isRegionsChanged ) {
        LogAdapter.verbose( tag, "relaunchReaderApp(context) -- with the passed in context" );

        if ( context != null ) {
            // Set before the activity is started, so the flag is already visible when
            // RouterActivity handles the intent.
            RouterActivity.killedByAndroid = true;
            Intent restartIntent = new Intent( context, RouterActivity.class );

            restartIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            if ( isRegionsChanged ) {
                restartIntent.putExtra( "RegionsSettingsChanged", true );
            }
            context.startActivity( restartIntent );
            saveLastContentSource();
        }
        else {
            LogAdapter.warning( tag, "relaunchReaderApp: current activity not set!" );
        }
    }

    /**
     * Overwrites last_content_source with the name of ALL, so the next start reads ALL regardless
     * of the previous value.
     */
    public static void saveLastContentSource() {
        // save the last content shown
        ConfigPreferences.getInstance().setStringValue( "last_content_source",
                ActionBarConstants$ContentSourceEnum.ALL.name() );

    }

    /**
     * Performs the full start-up and returns false if any step throws outside the path-setup
     * block, which has its own catch. Region settings load first because reloadRegionSettings
     * initializes ReaderAppInfo, whose store info later chooses the thumbnail provider and the
     * Japanese first-run font size. NetworkPreferences must be initialized before
     * ReadingConfig.initialize asks it for the device ID.
     */
    private boolean initReaderApp() {

        LogAdapter.verbose( tag, "readerAppInit" );

        try {
            getRegionManager();

            getAppController();

            getPreferences();

            getReaderSettings();

            getConfigWatcher();

            getWakeLockManager();

            getThreadPool();

            getCatalog();

            // Reads the SD scan exclude list from the bundled assets before any scanning component
            // starts.
            SDScanUtil.processSDScanExcludeList( getAssets() );

            LogAdapter.verbose( tag, "appInit config init" );
            LogAdapter.verbose( tag, "startDB startDB" );
            // Starts from inactive before the checks below, so the isActive test after the book
            // database opens reflects only what happened from this point on.
            SessionManager.getInstance().setActive( false );

            // Check if the external db has been modified or not, if true
            // then set that app has modified its contents.

            SessionManager.getInstance();
            if ( SessionManager.isExternalDbLastModifiedTimeDifferent2() ) {
                SessionManager.getInstance().setSavingFlag( true );
            }

            LogAdapter.verbose( tag, "startDB initBookDB" );
            // Closes any open book database before reopening it, so a repeated initialization
            // starts from a fresh handle.
            BookDbOperation.getInstance().closeBookDB();
            BookDbOperation.getInstance().initBookDB( this );

            // If the session became active during these steps, the book database version is
            // cleared and the database is closed again instead of being left open.
            if ( SessionManager.getInstance().isActive() ) {
                BookDbOperation.getInstance().clearVersion();
                BookDbOperation.getInstance().closeBookDB();
            }

            LogAdapter.verbose( tag, "startDB initRecommendationDB" );
            RecommendationDbOperation.getInstance().initRecommendationDB( this );

            LogAdapter.verbose( tag, "startDB initCollectionsDB" );
            CollectionDbOperation.getInstance().initCollectionDB( this );

            LogAdapter.verbose( tag, "startDB initThumbnailsDB" );
            ThumbnailDbOperation.getInstance().initThumbnailDB( this );

            LogAdapter.verbose( tag, "startDB initExternalBookDB" );
            ExternalBookDbOperation.getInstance().initExternalBookDB( this );

            LogAdapter.verbose( tag, "startDB initAnnotationDB" );
            AnnotationDbOperation.getInstance().initAnnotationDB( this );

            LogAdapter.verbose( tag, "startDB DbListener init" );
            DbListener.getInstance();

            LogAdapter.verbose( tag, "startDBThread" );

            if ( extDbTask == null ) {
                extDbTask = new ExternalDbTaskWorker();
                extDbThread = new Thread( null, extDbTask, "EXTDBTask" );
                extDbThread.start();
            }
            else {
                LogAdapter.verbose( tag, "startDBThread already started" );
            }

            LogAdapter.verbose( tag, "reading init path" );
            try {
                // The parent of the files directory is the app's data directory, which is used as
                // the reading engine's app path.
                String appPath = getFilesDir().getParent();
                ReadingConfig.setAppPath( appPath );

                String cachePath = null;
                String downloadPath = null;
                String webCachePath = null;
                String sdcardDir = null;
                String copyJapaneseGothicFontPath = null;
                String copyJapaneseMinchoFontPath = null;
                String copyChineseSimplifiedFontPath = null;
                String copyChineseTraditionalFontPath = null;

                LogAdapter.verbose( tag, "setReading" );

                sdcardDir = StorageUtils.getSdCardDir();
                cachePath = StorageUtils.getSdCardCacheDir( this );
                // Fonts live under the data directory. With dataDir /data/data/pkg, this gives
                // /data/data/pkg/fonts/ and a Gothic file at
                // /data/data/pkg/fonts/SDR-TsukuGoPr6N-M.otf.
                webCachePath = getApplicationInfo().dataDir + "/fonts/";

                copyJapaneseGothicFontPath = webCachePath + "SDR-TsukuGoPr6N-M.otf";
                copyJapaneseMinchoFontPath = webCachePath + "SDR-TsukuMinPr6N-RB.otf";

                String japaneseGothicFontPath = null;
                String japaneseMinchoFontPath = null;

                japaneseGothicFontPath = copyJapaneseGothicFontPath;
                japaneseMinchoFontPath = copyJapaneseMinchoFontPath;

                // If the Gothic font file is absent, the Mincho path is used for both Japanese
                // faces. The Mincho and Chinese paths are passed on without any check that the
                // files exist.
                File gothic = new File( japaneseGothicFontPath );
                if ( !gothic.exists() ) {
                    japaneseGothicFontPath = japaneseMinchoFontPath;
                }

                ReadingConfig.setJapaneseGothicFontPath( japaneseGothicFontPath );
                ReadingConfig.setJapaneseMinchoFontPath( japaneseMinchoFontPath );

                copyChineseSimplifiedFontPath = webCachePath + "AdobeHeitiStd-Regular.otf";
                copyChineseTraditionalFontPath = webCachePath + "AdobeMingStd-Light.otf";

                ReadingConfig.setChineseSimplifiedFontPath( copyChineseSimplifiedFontPath );
                ReadingConfig.setChineseTraditionalFontPath( copyChineseTraditionalFontPath );

                // When the SD card directory exists, the cache path gets a trailing slash and
                // downloads go to <sdcard>/Reader/downloads/. Otherwise both paths sit under the
                // internal files directory. Both branches pass the same remaining arguments to
                // ReadingConfig.
                File extPath = new File( sdcardDir );
                if ( extPath.exists() ) {
                    LogAdapter.verbose( tag, "SDcard exists" );

                    cachePath += "/";
                    downloadPath = sdcardDir + "/Reader/downloads/";

                    ReadingConfig.initialize( this, true, appPath, cachePath, downloadPath, webCachePath,
                            NetworkPreferences.getInstance().getDeviceID() );
                }
                else {
                    LogAdapter.verbose( tag, "NO Sd card" );
                    cachePath = getFilesDir() + "/Android/data/" + getPackageName() + "/cache/";
                    downloadPath = getFilesDir() + "/Reader/downloads/";

                    ReadingConfig.initialize( this, true, appPath, cachePath, downloadPath, webCachePath,
                            NetworkPreferences.getInstance().getDeviceID() );
                }

                // The store region picks the thumbnail provider URI. A non-Japan store gets the
                // first URI, Japan on S1 or S2 devices gets the second, and other Japan devices
                // get the third.
                if ( !ReaderAppInfo.getReaderStoreInfo().isJapan() ) {
                    ThumbMeta.setPictorialViewerName( "content://com.draratro.drbd.reader.ext.pictorial.other.thumbnailprovider/thumbnail" );
                }
                else if ( SessionManager.isS2Device() || SessionManager.isS1Device() ) {
                    ThumbMeta.setPictorialViewerName( "content://com.draratro.drbd.tablet.reader.ext.pictorial.st.ja.thumbnailprovider/thumbnail" );
                }
                else {
                    ThumbMeta.setPictorialViewerName( "content://com.draratro.drbd.reader.ext.pictorial.ja.thumbnailprovider/thumbnail" );
                }
            }
            catch ( Exception e ) {
                // Failures in path and font setup are only logged, so initialization continues
                // with the brightness and font defaults.
                LogAdapter.verbose( tag, "appInit ReadingView.initPaths exception: " + e.toString() );
                e.printStackTrace();
            }
            LogAdapter.verbose( tag, "reading init brightness" );

            /*
             * If it is the first run then set the default brightness depending
             * upon what is customized in the Settings. This will set the
             * brightness to preferences.
             */
            if ( AppPreferences.isFirstRun( this ) ) {
                // On the first run, the system brightness is copied into the brightness
                // preference. If the setting cannot be read, 122 is stored instead.
                int screenBrightness = 0;

                try {
                    screenBrightness = Settings.System.getInt( getContentResolver(), Settings.System.SCREEN_BRIGHTNESS );

                    LogAdapter.debug( tag, "System screenBrightness:" + screenBrightness );

                }
                catch ( Settings.SettingNotFoundException e ) {
                    e.printStackTrace();

                    screenBrightness = 122;
                }
                {
                    ConfigPreferences prefs = ConfigPreferences.getInstance();
                    prefs.setIntValue( "brightness", screenBrightness );
                }
            }

            LogAdapter.verbose( tag, "reading init font scale for pictorial viewer" );
            /*
             * If it is the first run and it is JAPAN then set the default
             * font_size (Medium or Large) depending on the device size.
             */
            if ( AppPreferences.isFirstRun( this ) && ReaderAppInfo.getReaderStoreInfo().isJapan() ) {
                int fontScale;

                // Index 3 is used for extra-large screens and index 2 otherwise, so the fontSizes
                // array needs at least four entries.
                final int[] font_size = getResources().getIntArray( ResourceArray.fontSizes );

                // Find sceenSize
                Configuration conf = getResources().getConfiguration();
                // Only the size bits are tested. With size value 4 (xlarge) the AND is nonzero,
                // while normal (2) or large (3) give zero. Versions before API 9 count as not
                // large.
                boolean screenIsLarge = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) &&
                        ( ( conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE ) != 0 );
                if ( screenIsLarge ) {
                    // Select larger font-size for large screen.
                    fontScale = font_size[3];
                }
                else {
                    fontScale = font_size[2];
                }

                ConfigPreferences.getInstance().setIntValue( "fontsize",
                        fontScale );
            }

            // The argument is true when the session lacks full entitlement updates or the region
            // does not support Google Analytics.
            GoogleAnalytics.getInstance( this ).b( !SessionManager.hasEntitlementFullUpdates() ||
                    !RegionSettings2.getInstance().isGoogleAnalyticsSupported() );

            // The network thread, service binding and folder watcher start last, once the
            // databases and configuration are ready.
            startNetworkThread();

            bindReaderService();

            startFolderWatcher();

            return true;
        }
        catch ( Exception e ) {
            LogAdapter.error( tag, "appInit exception: " + e.toString() );
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Caches the shared EntitlementManager on first use; synchronized like the other getters.
     */
    private synchronized EntitlementManager getCatalog() {

        if ( catalogService == null ) {
            catalogService = EntitlementManager.getInstance();
        }

        return catalogService;
    }

    /**
     * Passes a null code, which reloadRegionSettings replaces with the default region code.
     */
    private synchronized void reloadDefaultRegion() {

        reloadRegionSettings( (String) null );
    }

    /**
     * Fetches NetworkPreferences and initializes it with this application once. Later calls return
     * the cached instance without running init again.
     */
    private synchronized NetworkPreferences getReaderSettings() {

        if ( readerSettings == null ) {
            readerSettings = NetworkPreferences.getInstance();
            readerSettings.init( this );
        }

        return readerSettings;
    }

    /**
     * Configures the scheduler once with a WakeLock built from the system PowerManager and a new
     * ExternalTaskFilter; later calls return it unchanged.
     */
    private synchronized ExternalTaskScheduler getWakeLockManager() {

        if ( wakeLockManager == null ) {
            wakeLockManager = ExternalTaskScheduler.getInstance();

            PowerManager powerManager = (PowerManager)getSystemService( Context.POWER_SERVICE );

            wakeLockManager.setWakeLock( new WakeLock( powerManager ) );
            wakeLockManager.setFilter( new ExternalTaskFilter() );
        }

        return wakeLockManager;
    }

    /**
     * Installs a fresh RegionSettingsDataHandler listener before fetching RegionSettings2. It then
     * runs multi-region processing for the given code, or the default code when null, and passes
     * the resulting region to ReaderAppInfo, then the device type and store info to
     * DeviceSettings. Unlike getRegionManager, this runs in full on every call and replaces
     * regionManager.
     */
    public final synchronized void reloadRegionSettings( String region_code ) {
        LogAdapter.verbose( tag,
                "reloadRegionSettings: regionCode=\"" + region_code + "\"" );

        RegionSettings2.setListener( new RegionSettingsDataHandler() );
        regionManager = RegionSettings2.getInstance();

        LogAdapter.verbose( tag, "reloadRegionSettings: Calling processMultiregion..." );
        regionManager.processMultiRegion( this, region_code != null ? region_code
                : regionManager.getDefaultRegionCode( this ) );
        LogAdapter.verbose( tag, "reloadRegionSettings: Done Calling processMultiregion." );

        String parentRegion = RegionSettings2.getInstance().getRegion();

        LogAdapter.verbose( tag, "reloadRegionSettings: parentRegion=\""
                + parentRegion + "\"" );

        // Adding package name into Reader Application info
        ReaderAppInfo.initialize( getPackageName(), parentRegion );

        DrmType drmType = DrmManager.getInstance().getDrmType();
        DeviceType deviceType = Device.getDeviceType( getApplicationContext() );

        LogAdapter.verbose( tag, "ReaderAppInfo::PackageName=" + ReaderAppInfo.getPackageName() +
                ", Device::DeviceType=" + deviceType +
                ", DRMTools::DRMType=" + drmType +
                ", DRMTools::DRMSubType=" + DrmManager.getInstance().getMarlinMode() );

        RegionInfo regionInfo = ReaderAppInfo.getReaderStoreInfo();

        LogAdapter.verbose( tag, "ReaderStore::isUSCA=" + regionInfo.isUsca() +
                ", isEU=" + regionInfo.isEu() +
                ", isJapan=" + regionInfo.isJapan() );

        DeviceSettings.applyDeviceSettings( deviceType, regionInfo );
    }

    /**
     * Passing true cancels and drops the idle timer; passing false creates one if none exists.
     * completeInitialization passes isLoggedIn, so signed-in users end up with no timer.
     * restartScanTimer is what calls start.
     */
    public final void setScanTimerEnabled( boolean active ) {
        if ( active ) {
            if ( scanTimer != null ) {
                scanTimer.cancel();
                scanTimer = null;
            }
        }
        else {
            if ( scanTimer == null ) {
                scanTimer = new IdleTimer( this );
            }
        }
    }

    public final void setKeepAlive( boolean state ) {
        keepAlive = state;
    }

    public final void setNoRegion( boolean state ) {
        noRegion = state;
    }

    /**
     * Called on the main thread once the background initialization has succeeded. A user who is
     * not signed in gets the idle timer, which marks a rescan as pending when it runs out.
     */
    public final void completeInitialization() {
        setScanTimerEnabled( SessionManager.isLoggedIn() );
        // Starts the timer that may just have been created. If setScanTimerEnabled removed it
        // instead, restartScanTimer returns at once.
        restartScanTimer();
    }

    public ReaderApp() {
        networkTaskRunnable = null;
        folderWatcher = null;
    }

    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * Runs initReaderApp only when external storage is mounted and this process is not the
     * package's ":remote" process, found by matching this pid among the running processes. In the
     * remote process the setup is skipped, but initialized is still set to true. With storage
     * unmounted, nothing runs and initialized keeps its value.
     */
    public final void initForProcess() {

        if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ) {
            int pid = android.os.Process.myPid();

            ActivityManager manager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );

            List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();

            boolean isRemote = false;

            // For a package named pkg, this gives pkg:remote.
            String remote_process_name = loadPackageInfo().packageName + ":remote";

            for ( ActivityManager.RunningAppProcessInfo entry : list ) {
                if ( pid == entry.pid ) {
                    if ( entry.processName.equals( remote_process_name ) ) {
                        isRemote = true;
                        break;
                    }
                }
            }

            if ( !isRemote ) {

                LogAdapter.verbose( tag, "Application process initialization." );

                LogAdapter.debug( tag, "App init app side" );
                initReaderApp();
            }
            else {
                LogAdapter.verbose( tag, "Remote service" );
            }

            initialized = true;
        }
        else {
            LogAdapter.debug( tag, "SDCard is bad, proceed with Init FAILED" );
        }
    }

    /**
     * Runs the full initialization on the caller's thread without the storage or process checks,
     * and records its result. completeInitialization is the main-thread follow-up after success.
     */
    public final boolean initInBackground() {

        LogAdapter.debug( tag, "tryBackgroundInitialization Starts!" );
        initialized = initReaderApp();
        LogAdapter.debug( tag, "tryBackgroundInitialization Ends!" );

        return initialized;
    }

    /**
     * Acts only when logging is enabled. It makes sure the region manager exists, loading the
     * default region if needed, then clears the RegionSettings2 caches.
     */
    public final void reinitIfDebug() {

        if ( LogAdapter.loggingEnabled ) {
            getRegionManager();

            RegionSettings2.clearCaches();
        }
    }

    /**
     * Initializes ConfigPreferences with this application once. initReaderApp calls this right
     * after getAppController.
     */
    public final synchronized ConfigPreferences getPreferences() {

        if ( preferences == null ) {
            preferences = ConfigPreferences.getInstance();
            preferences.init( this );
        }

        return preferences;
    }

    /**
     * Initializes SessionManager with this application on first use only.
     */
    public final synchronized SessionManager getAppController() {

        if ( appController == null ) {
            appController = SessionManager.getInstance();
            appController.init( this );
        }

        return appController;
    }

    public final synchronized BookThumbnailServiceProvider getThumbnailProvider() {

        if ( thumbnailProvider == null ) {
            thumbnailProvider = BookThumbnailServiceProvider.getInstance();
        }
        return thumbnailProvider;
    }

    /**
     * The first call loads the default region through reloadRegionSettings. Java monitors are
     * reentrant, so the nested synchronized calls on this instance do not block.
     */
    public final synchronized RegionSettings2 getRegionManager() {

        if ( regionManager == null ) {

            reloadDefaultRegion();
        }
        return regionManager;
    }

    /**
     * Gets the ScreenMetrics bound to this application once; onConfigurationChanged forwards every
     * configuration change through it.
     */
    public final synchronized ScreenMetrics getConfigWatcher() {

        if ( configWatcher == null ) {
            configWatcher = ScreenMetrics.getInstance( this );
        }
        return configWatcher;
    }

    /**
     * Makes sure the network thread and service binding exist before relaunching. Both calls do
     * nothing if that work is already done.
     */
    public final void restartWithService() {
        LogAdapter.verbose( tag, "relaunchReaderApp -- passing the current activity context" );

        startNetworkThread();

        bindReaderService();

        relaunchApp( this,
                false );
    }

    /**
     * Relaunches the router without touching the network thread or the service binding.
     */
    public final void restartWithoutService() {
        LogAdapter.verbose( tag, "relaunchAppWithoutReaderService -- passing the current activity context" );

        relaunchApp( this,
                false );
    }

    /**
     * Same as restartWithService, but the relaunch intent carries the region-changed extra.
     */
    public final void restartWithRegionChange() {
        LogAdapter.verbose( tag, "relaunchReaderApp -- passing the current activity context" );

        startNetworkThread();

        bindReaderService();

        relaunchApp( this,
                true );
    }

    /**
     * Pass null to stop forwarding configuration changes to an activity.
     */
    public static synchronized void setObserverActivity( SonyObserverActivity observerActivity ) {
        mObserverActivity = observerActivity;
    }

    /**
     * Updates the screen metrics first, then hands the new configuration to the registered
     * observer activity.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );

        LogAdapter.info( tag, "onConfigurationChanged() : "
                + newConfig.orientation );

        getConfigWatcher().onConfigurationChanged();

        synchronized ( this ) {
            if ( mObserverActivity != null ) {
                mObserverActivity.onConfigurationChangedRequireFinish( newConfig );
            }
        }
    }

    /**
     * Drops the runnable silently if called before onCreate has set the instance and handler.
     */
    public static void postToMainThread( Runnable rnbl ) {
        if ( instance != null && instance.handler != null ) {
            instance.handler.post( rnbl );
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {

        LogAdapter.info( tag, "onCreate" );

        super.onCreate();

        // Set before anything else, so getInstance and postToMainThread work for code that runs
        // later in the process.
        instance = this;

        // Initialize the handler used for main thread posting
        handler = new Handler();

        // Enable StrictMode for Debug builds. This will detect network
        // operations on the main thread and leaked objects.
        if ( Utility.isDebuggable( this ) && ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) ) {

            final StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                    .detectNetwork()
                    .penaltyLog()
                    .build();
            StrictMode.setThreadPolicy( threadPolicy );

            final StrictMode.VmPolicy vmPolicy;

            // Activity and closable leak detection need API 11, so older versions watch only for
            // leaked SQLite objects.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                vmPolicy = new StrictMode.VmPolicy.Builder()
                        .detectActivityLeaks().detectLeakedClosableObjects()
                        .detectLeakedSqlLiteObjects().penaltyLog().build();
            } else {
                vmPolicy = new StrictMode.VmPolicy.Builder()
                        .detectLeakedSqlLiteObjects().penaltyLog().build();
            }
            StrictMode.setVmPolicy(vmPolicy);
        }

        LogAdapter.verbose( tag, "enable/disable debug" );

        // enable/disable debug
        int flag = loadPackageInfo().applicationInfo.flags;

        LogAdapter.debug( tag, "package flags :" + flag );
        // The debuggable flag from the cached package info switches logging on for both the
        // reading engine and LogAdapter. When the flag is clear, LogManager gets null sinks.
        if ( ( flag & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 ) {
            ReadingConfig.setLoggingEnabled( true );
            LogAdapter.loggingEnabled = true;
            LogAdapter.resetLogFlags();

            ReaderLogSink logSink = new ReaderLogSink();

            // The same sink object is passed for both LogManager arguments.
            LogManager.configure( logSink, logSink );

            LogAdapter.initialize( AppPreferences.getWriteLogLevel( this ) );

            NetworkUtils.registerListener( this, new DebugNetworkStatusListener() );

            // Log the system information in Info Log when debug is on
            {
                LogAdapter.info( tag, "Debug Mode ON" );

                String versionName = "";

                try {
                    // Fetched separately with flags 0. A NameNotFoundException leaves the version
                    // empty in the log.
                    versionName = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
                }
                catch ( final PackageManager.NameNotFoundException e ) {
                    // Do nothing
                }

                LogAdapter.info( tag, "App version  : " + versionName );
                LogAdapter.info( tag, "OS version   : " + Build.VERSION.RELEASE );
                LogAdapter.info( tag, "Manufacturer : " + Build.MANUFACTURER );
                LogAdapter.info( tag, "Model        : " + Build.MODEL );
            }
        }
        else { // Turns OFF logs for all levels.
            ReadingConfig.setLoggingEnabled( false );
            LogAdapter.loggingEnabled = false;
            LogManager.configure( null, null );
        }

        LogAdapter.debug( tag, "onCreate: complete" );
    }

    @Override
    public void onTerminate() {
        LogAdapter.info( tag, "onTerminate()" );

        super.onTerminate();
    }

    public final boolean isRescanPending() {
        return rescanPending;
    }

    /**
     * Cancels and restarts the existing timer and clears the pending flag, so the idle period
     * counts from now. With no timer it does nothing.
     */
    public final void restartScanTimer() {
        if ( scanTimer == null ) {
            return;
        }

        scanTimer.cancel();
        rescanPending = false;
        scanTimer.start();
    }

    /**
     * Cancels without restarting and clears the pending flag. The timer object is kept, so
     * restartScanTimer can start it again.
     */
    public final void stopScanTimer() {
        if ( scanTimer == null ) {
            return;
        }
        scanTimer.cancel();
        rescanPending = false;
    }

    public final static ReaderApp getInstance() {
        return instance;
    }

    public final boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * Stops any previous watcher before creating a new one, so repeated calls leave a single
     * watcher from this class running.
     */
    public final void startFolderWatcher() {
        if ( folderWatcher != null ) {
            folderWatcher.stopWatching();
        }
        folderWatcher = new ReaderFolderWatcher();
        folderWatcher.startWatching();
    }

    /**
     * Clearing the field after stopping means startFolderWatcher has no old watcher to stop next
     * time.
     */
    public final void stopFolderWatcher() {
        if ( folderWatcher != null ) {
            folderWatcher.stopWatching();
        }
        folderWatcher = null;
    }
}
