/*
 * Hosts the book reader screen: it resolves which book to open from the launching intent, builds
 * the reading view and its panels, fills the view's settings from per-book and global preferences,
 * opens the document and saves the reading position back to the book record when paused. State
 * that has to outlive a recreated activity sits in a fragment looked up by tag (retainedState).
 * Its loadState field steps from 0 to 1 in onCreate and to 2 in onResume, gating one-time work.
 * Dialogs requested while the window lacks focus are queued and shown once focus returns. Position
 * and markup sync run through background tasks and a scheduler queue.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.java.util.DateUtils;
import com.draratro.drbd.mobile.reader.librarycode.ArrayRes;
import com.draratro.drbd.mobile.reader.librarycode.ColorIds;
import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.IntegerResources;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.callback.ReadingPosition;
import com.draratro.drbd.mobile.reader.librarycode.callback.SyncResultListener;
import com.draratro.drbd.mobile.reader.librarycode.callback.ReadPosition;
import com.draratro.drbd.mobile.reader.librarycode.callback.DeferredCallback;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.common.DeferredDialog;
import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils;
import com.draratro.drbd.mobile.reader.librarycode.util.SQLValidationUtil;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingEndOfPublicationBar;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingGotoDialog;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingNavigationBar;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingSearchResultPanel;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingSettingsPanel;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingTextSelectionBar;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reading2.android.ReadingConfig;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingException;
import com.draratro.drbd.reading2.android.ReadingView;
import com.draratro.drbd.reading2.android.ThumbMeta;
import com.draratro.drbd.reading2.android.Utility;
import com.draratro.drbd.reading2.android.document.DocumentController;
import com.draratro.drbd.reading2.android.document.epub3.EpubFile;
import com.draratro.drbd.reading2.android.document.epub3.model.EpubPackage;
import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.interfaces.IDocumentStateListener;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.interfaces.IReadingTouchListener;
import com.draratro.drbd.reading2.android.model.BookmarkModel;
import com.draratro.drbd.reading2.android.model.HighlightModel;
import com.draratro.drbd.reading2.android.model.LocationModel;
import com.draratro.drbd.reading2.android.model.PageMargins;
import com.draratro.drbd.reading2.android.model.PageThemeModel;
import com.draratro.drbd.reading2.android.settings.Settings;
import com.draratro.drbd.reading2.android.utils.CancellableRunnable;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReadingActivity extends SonyActivity {
    static final String TAG = ReadingActivity.class.getSimpleName();
    /**
     * Static lists shared by every instance of the activity. setStartReadingViewCB and
     * setEndReadingViewCB append to them, and sendStartReadingViewMessageCB and
     * sendEndReadingViewMessageCB call each entry in insertion order. No method in this class
     * removes entries.
     */
    private static ArrayList<ReadingActivity$IReadingViewCB> startedReadingViewCallbacks = new ArrayList();
    private static ArrayList<ReadingActivity$IReadingViewCB> endedReadingViewCallbacks = new ArrayList();
    /**
     * Thirty minutes in milliseconds. onResume writes the same value, 1800000, as the system
     * screen-off timeout while the reader is in front.
     */
    private final int screenTimeoutMillis = 1800000;
    boolean isPendingFinish;
    /**
     * Read by setupOptionsMenu to enable the menu_return item each time the menu is built.
     */
    boolean isJumpEnabled;
    /**
     * Listener attached to each read-position task queued in onPosUpdateBeforePause. onCreate
     * resets it, and cleanupAndClose replaces it with a fresh DeferredCallback.
     */
    private SyncResultListener errorHandler;
    /**
     * Read and written only while holding syncLock, through getCloudSyncErrorHandler and
     * setCloudSyncErrorHandler. setupCloudSyncErrorHandling installs a new instance before each
     * round of sync requests.
     */
    private SyncResultListener cloudSyncErrorHandler;
    /**
     * The user's own system screen-off timeout. onResume reads it, using 30000 ms if the setting
     * cannot be read, and onPause writes it back.
     */
    private int savedScreenOffTimeout;
    /**
     * Pending timer task for the orientation hint. showOrientationChangeOverlay cancels it before
     * posting a new one, so only the latest timer is live.
     */
    private CancellableRunnable orientationHintRunnable;
    private View progressView;
    /**
     * Created disabled in initializeSensor and left null on S2 devices, so every use is
     * null-checked. updateOrientationIcon enables it only while the orientation is locked, and
     * onStop disables it.
     */
    private ReadingActivity$OrientationListener orientationListener;
    ReadingActivity$StateManager stateManager = new ReadingActivity$StateManager(this, (byte) 0);
    ReadingActivity$BookmarkHandler bookmarkHandler = new ReadingActivity$BookmarkHandler(this, (byte) 0);
    ReadingActivity$TextSelectionHandler textSelectionHandler = new ReadingActivity$TextSelectionHandler(this);
    ReadingActivity$SystemUIController systemUIController;
    /**
     * Fragment found by its class's canonical name in onCreate, or added under that tag when
     * absent. It is reused whenever it is still in the fragment manager. It carries the book, load
     * state, document type details, deferred dialogs, sync tasks, saved overlay and action-bar
     * states, and the reading view's persistent state.
     */
    ReadingActivity$RetainedStateFragment retainedState;
    ReadingActivity$SearchFragment searchFragment;
    /**
     * The reading view's settings object, taken in initializeUI after the view is initialized.
     * initializeSettings, applyEpub3Settings and applyOtherSettings fill it, and the panels are
     * bound to it.
     */
    Settings settings;
    DocumentController documentController;
    Toast toast;
    ReadingView readingView;
    View navigationBarContainer;
    ReadingNavigationBar navigationBar;
    View endOfPublicationBarContainer;
    private ReadingEndOfPublicationBar endOfPublicationBar;
    View settingsPanelContainer;
    ReadingSettingsPanel settingsPanel;
    View textSelectionBarContainer;
    ReadingTextSelectionBar textSelectionBar;
    View searchResultPanelContainer;
    ReadingSearchResultPanel searchResultPanel;
    Menu optionsMenu;
    MenuItem searchMenuItem;
    MenuItem jumpBackMenuItem;
    MenuItem orientationMenuItem;
    MenuItem extraMenuItem;
    /**
     * Handler for posted and delayed work: document state callbacks are delivered through it, and
     * it carries the orientation-hint timer, network-position retries and posted menu work.
     * onDestroy destroys it.
     */
    ReadingActivity$MessageHandler messageHandler;
    /**
     * Monitor used only for cloudSyncErrorHandler.
     */
    private Object syncLock;
    /**
     * Both listeners are built in the constructor, registered in initializeUI and unregistered in
     * onDestroy, each time using the same instance.
     */
    private final IReadingTouchListener touchListener;
    private final IDocumentStateListener documentStateListener;

    /**
     * Only field setup happens here. Views, settings and the document controller stay null until
     * initializeUI runs from onCreate.
     */
    public ReadingActivity() {
        this.errorHandler = new DeferredCallback();
        this.syncLock = new Object();
        this.messageHandler = new ReadingActivity$MessageHandler(this);
        this.touchListener = new ReadingActivity$40(this);
        this.documentStateListener = new ReadingActivity$42(this);
    }

    /**
     * Returns an array that ends in a zero byte. Null stays null, and an empty array becomes the
     * single byte {0}. An array already ending in 0 is returned as the same instance. Otherwise a
     * copy one byte longer is made, so {5, 6} becomes {5, 6, 0}. It is the reverse of
     * stripNullTerminator for a single byte.
     */
    private byte[] addNullTerminator(byte[] value) {
        byte[] result = value;
        if(value == null) {
            result = (byte[])null;
        } else if(value.length == 0) {
            result = new byte[]{(byte)0};
        } else if(value[value.length - 1] != 0) {
            result = new byte[value.length + 1];
            System.arraycopy(value, 0, result, 0, value.length);
            result[value.length] = 0;
        }

        return result;
    }

    /**
     * Fills the settings for EPUB 3 books from three sources: the per-book map that BookUtils
     * builds from the book's stored prefs and type, global ConfigPreferences values, and flags in
     * retainedState. It calls getOrientation, so the screen-orientation setting must already hold
     * its value, and initializeSettings sets that value before calling this.
     */
    private void applyEpub3Settings() {
        boolean firstOpen = false;
        int orientation = this.getOrientation();
        TreeMap epubSettings = BookUtils.getUserSettings(this.retainedState.book.getUserPrefs(), this.retainedState.book.getBookType());
        Iterator entries = epubSettings.entrySet().iterator();

        // This loop only logs each entry. The entries are read again by key below.
        while(entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            LogAdapter.verbose(TAG, "OpenContent: Key = " + (String)entry.getKey() + " value = " + (String)entry.getValue());
        }

        // Either value is null when its key is absent from the per-book map.
        String rtol = (String)epubSettings.get("rtol");
        String twoPage = (String)epubSettings.get("twoPage");
        // A book counts as opened for the first time while its modified date is not after its
        // created date, for example when both are equal. onPosUpdateBeforePause stamps the
        // modified date with the current time, so later opens fail this test.
        firstOpen = this.retainedState.book.getModifieddate().compareTo(this.retainedState.book.getCreateddate()) <= 0;
        // S2 devices write two flag values into the book prefs and save the book, then force two
        // visible pages. The control is enabled only long enough to take that value, then hidden
        // and disabled.
        if(SessionManager.isS2Device()) {
            this.retainedState.book.setNewUserPrefs(128);
            this.retainedState.book.setNewUserPrefs(2048);
            BookDbOperation.getInstance().update(this.retainedState.book, false);
            this.settings.getPagesVisibleSetting().setEnabled(true);
            this.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.Two, false);
            this.settings.getPagesVisibleSetting().setVisible(false);
            this.settings.getPagesVisibleSetting().setEnabled(false);
        } else {
            // On other devices a first open writes a different flag pair and saves the book. Later
            // opens leave the stored prefs alone.
            if(firstOpen) {
                this.retainedState.book.setNewUserPrefs(128);
                this.retainedState.book.setNewUserPrefs(1024);
                BookDbOperation.getInstance().update(this.retainedState.book, false);
            }

            // Orientation 2 is landscape. There the stored twoPage entry chooses one or two pages,
            // so a missing entry (null) gives one page, and the control is shown unless
            // retainedState.pagesVisibleHidden is set. In portrait a single page is forced and the
            // control hidden.
            if(orientation == 2) {
                this.settings.getPagesVisibleSetting().setValue("true".equals(twoPage)?ReadingEnums.PagesVisibleEnum.Two:ReadingEnums.PagesVisibleEnum.One, false);
                this.settings.getPagesVisibleSetting().setVisible(!this.retainedState.pagesVisibleHidden);
            } else {
                this.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.One, false);
                this.settings.getPagesVisibleSetting().setVisible(false);
            }
        }

        ReadingEnums.MarginsEnum margins = ReadingEnums.MarginsEnum.Default;
        // Text layouts take the stored margin name and keep Default when the stored name is not a
        // constant of the enum. Fixed layouts always use Narrow.
        if(this.retainedState.documentConfiguration == ReadingEnums.DocumentConfiguration.Text) {
            try {
                margins = ReadingEnums.MarginsEnum.valueOf(ConfigPreferences.getInstance().getStringValue("Margins", ReadingEnums.MarginsEnum.Default.name()));
            } catch (IllegalArgumentException ignored) {
                ;
            }
        } else {
            margins = ReadingEnums.MarginsEnum.Narrow;
        }

        this.settings.getMarginSetting().setValue(margins, false);
        // Line height follows the same pattern as margins, except that Graphic documents keep
        // Default instead of a fixed value.
        ReadingEnums.LineHeightEnum lineHeight = ReadingEnums.LineHeightEnum.Default;
        if(this.retainedState.documentConfiguration == ReadingEnums.DocumentConfiguration.Text) {
            try {
                lineHeight = ReadingEnums.LineHeightEnum.valueOf(ConfigPreferences.getInstance().getStringValue("LineHeight", ReadingEnums.LineHeightEnum.Default.name()));
            } catch (IllegalArgumentException ignored) {
                ;
            }
        }

        this.settings.getLineHeightSetting().setValue(lineHeight, false);
        // Page flow comes only from the per-book rtol entry. "true" gives right-to-left, and
        // anything else, null included, gives left-to-right.
        if("true".equals(rtol)) {
            this.settings.getPageFlowSetting().setValue(ReadingEnums.PageFlowEnum.RightToLeft, false);
        } else {
            this.settings.getPageFlowSetting().setValue(ReadingEnums.PageFlowEnum.LeftToRight, false);
        }

        ReadingEnums.PageTransitionEnum pageTransition;
        // Comic books read a separate preference key whose default is Slide. Other books use the
        // PageTransition key with PagePeel as default.
        if(this.retainedState.isComicBook) {
            pageTransition = ReadingEnums.PageTransitionEnum.valueOf(ConfigPreferences.getInstance().getStringValue("PageTransitionComic", ReadingEnums.PageTransitionEnum.Slide.name()));
            if(pageTransition == null) {
                pageTransition = ReadingEnums.PageTransitionEnum.Slide;
            }
        } else {
            pageTransition = ReadingEnums.PageTransitionEnum.valueOf(ConfigPreferences.getInstance().getStringValue("PageTransition", ReadingEnums.PageTransitionEnum.PagePeel.name()));
            if(pageTransition == null) {
                pageTransition = ReadingEnums.PageTransitionEnum.PagePeel;
            }
        }

        this.settings.getPageTransitionSetting().setValue(pageTransition, false);
        this.settings.getPageTransitionSetting().setVisible(true);
        // Zoom view is read for every EPUB 3 book. When forceNormalZoom is set, the value is
        // pinned to Normal and the control hidden; otherwise the control is shown.
        ReadingEnums.ComicViewEnum comicViewEnum = ReadingEnums.ComicViewEnum.valueOf(ConfigPreferences.getInstance().getStringValue("ZoomView", ReadingEnums.ComicViewEnum.Normal.name()));
        if(comicViewEnum == null) {
            comicViewEnum = ReadingEnums.ComicViewEnum.Normal;
        }

        if(this.retainedState.forceNormalZoom) {
            comicViewEnum = ReadingEnums.ComicViewEnum.Normal;
        }

        this.settings.getComicViewSetting().setValue(comicViewEnum, false);
        this.settings.getComicViewSetting().setVisible(!this.retainedState.forceNormalZoom);
        // Fixed-layout documents hide every text-formatting control, and the page theme setting is
        // also disabled.
        if(this.retainedState.documentConfiguration == ReadingEnums.DocumentConfiguration.Graphic) {
            this.settings.getFontScaleSetting().setVisible(false);
            this.settings.getPageThemeSetting().setEnabled(false);
            this.settings.getPageThemeSetting().setVisible(false);
            this.settings.getLineHeightSetting().setVisible(false);
            this.settings.getMarginSetting().setVisible(false);
        }

        // Text alignment is never offered for EPUB 3 books.
        this.settings.getTextAlignmentSetting().setVisible(false);
    }

    /**
     * Settings for every format except EPUB 3. It uses the same per-book map and the same
     * first-open test (firstOpen) as applyEpub3Settings. It must run after the screen-orientation
     * setting is initialised.
     */
    private void applyOtherSettings() {
        // The comic zoom control is hidden for every format this method handles.
        this.settings.getComicViewSetting().setVisible(false);
        int orientation = this.getOrientation();
        TreeMap userSettings = BookUtils.getUserSettings(this.retainedState.book.getUserPrefs(), this.retainedState.book.getBookType());
        Iterator entries = userSettings.entrySet().iterator();

        while(entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            LogAdapter.verbose(TAG, "OpenContent: Key = " + (String)entry.getKey() + " value = " + (String)entry.getValue());
        }

        String rtol = (String)userSettings.get("rtol");
        // On first open twoPage is overwritten below before the pages-visible block reads it.
        String twoPage = (String)userSettings.get("twoPage");
        String twoPagePortrait = (String)userSettings.get("twoPagePortrait");
        String pageshift = (String)userSettings.get("pageShift");
        LogAdapter.verbose(TAG, "RST" + (rtol == null?"rtolParam was null":"rtolParam:" + rtol));
        LogAdapter.verbose(TAG, "book.getCreateddate() : " + this.retainedState.book.getCreateddate() + " book.getModifieddate(): " + this.retainedState.book.getModifieddate());
        // Same first-open test as in applyEpub3Settings. Here it also drives page flow, page shift
        // and the first-open pref writes further down.
        boolean firstOpen = this.retainedState.book.getModifieddate().compareTo(this.retainedState.book.getCreateddate()) <= 0;
        this.settings.getComicViewSetting().setVisible(false);
        if(this.retainedState.documentConfiguration == ReadingEnums.DocumentConfiguration.Graphic) {
            this.settings.getFontScaleSetting().setVisible(false);
            this.settings.getPageThemeSetting().setEnabled(false);
            this.settings.getPageThemeSetting().setVisible(false);
            this.settings.getLineHeightSetting().setVisible(false);
            this.settings.getMarginSetting().setVisible(false);
        }

        // A first open uses Auto page flow. Later opens use the stored rtol entry, where "true"
        // means right-to-left.
        if(firstOpen) {
            this.settings.getPageFlowSetting().setValue(ReadingEnums.PageFlowEnum.Auto, false);
        } else if("true".equals(rtol)) {
            this.settings.getPageFlowSetting().setValue(ReadingEnums.PageFlowEnum.RightToLeft, false);
        } else {
            this.settings.getPageFlowSetting().setValue(ReadingEnums.PageFlowEnum.LeftToRight, false);
        }

        // Orientation 1 is portrait. Non-EPUB books on devices other than S2 switch to vertical
        // page orientation, landscape always gives horizontal, and every other case keeps the
        // setting's current value.
        if(orientation == 1 && !SessionManager.isS2Device() && this.retainedState.documentType != ReadingEnums.DocumentType.EPUB) {
            this.settings.getPageOrientationSetting().setValue(ReadingEnums.PageOrientationEnum.Vertical, false);
        } else if(orientation == 2) {
            this.settings.getPageOrientationSetting().setValue(ReadingEnums.PageOrientationEnum.Horizontal, false);
        }

        // Page shift applies only to non-EPUB types. On a first open DOTBOOK and XMDF start with
        // it On and other types Off, passing true as the second argument. Later opens restore the
        // stored pageShift entry, passing false.
        if(this.retainedState.documentType != ReadingEnums.DocumentType.EPUB) {
            this.settings.getPageShiftSetting().setEnabled(true);
            if(firstOpen) {
                if(this.retainedState.documentType == ReadingEnums.DocumentType.DOTBOOK || this.retainedState.documentType == ReadingEnums.DocumentType.XMDF) {
                    this.settings.getPageShiftSetting().setValue(ReadingEnums.PageShiftEnum.On, true);
                } else {
                    this.settings.getPageShiftSetting().setValue(ReadingEnums.PageShiftEnum.Off, true);
                }
            } else if("true".equals(pageshift)) {
                this.settings.getPageShiftSetting().setValue(ReadingEnums.PageShiftEnum.On, false);
            } else {
                this.settings.getPageShiftSetting().setValue(ReadingEnums.PageShiftEnum.Off, false);
            }

            // Vertical orientation overrides the value chosen above: page shift is forced Off,
            // hidden and disabled. Otherwise it is shown except for DOTBOOK comics. It is enabled
            // only with two visible pages, judged by the pages-visible value in place before the
            // block further down updates it.
            if(this.settings.getPageOrientationSetting().getValue() == ReadingEnums.PageOrientationEnum.Vertical) {
                this.settings.getPageShiftSetting().setValue(ReadingEnums.PageShiftEnum.Off, false);
                this.settings.getPageShiftSetting().setVisible(false);
                this.settings.getPageShiftSetting().setEnabled(false);
            } else {
                this.settings.getPageShiftSetting().setVisible(this.retainedState.documentType != ReadingEnums.DocumentType.DOTBOOK || !this.isComic());
                this.settings.getPageShiftSetting().setEnabled(this.settings.getPagesVisibleSetting().getValue() == ReadingEnums.PagesVisibleEnum.Two);
            }
        }

        // Same transition lookup as in applyEpub3Settings, split by retainedState.isComicBook.
        ReadingEnums.PageTransitionEnum pageTransition;
        if(this.retainedState.isComicBook) {
            pageTransition = ReadingEnums.PageTransitionEnum.valueOf(ConfigPreferences.getInstance().getStringValue("PageTransitionComic", ReadingEnums.PageTransitionEnum.Slide.name()));
            if(pageTransition == null) {
                pageTransition = ReadingEnums.PageTransitionEnum.Slide;
            }
        } else {
            pageTransition = ReadingEnums.PageTransitionEnum.valueOf(ConfigPreferences.getInstance().getStringValue("PageTransition", ReadingEnums.PageTransitionEnum.PagePeel.name()));
            if(pageTransition == null) {
                pageTransition = ReadingEnums.PageTransitionEnum.PagePeel;
            }
        }

        this.settings.getPageTransitionSetting().setValue(pageTransition, false);
        this.settings.getPageTransitionSetting().setVisible(true);
        // Margin and line-height preferences apply here only to EPUB. Other types keep whatever
        // values the settings already hold.
        if(this.retainedState.documentType == ReadingEnums.DocumentType.EPUB) {
            ReadingEnums.MarginsEnum margins = ReadingEnums.MarginsEnum.Default;

            try {
                margins = ReadingEnums.MarginsEnum.valueOf(ConfigPreferences.getInstance().getStringValue("Margins", ReadingEnums.MarginsEnum.Default.name()));
            } catch (IllegalArgumentException ignored) {
                ;
            }

            this.settings.getMarginSetting().setValue(margins, false);
            ReadingEnums.LineHeightEnum lineHeight = ReadingEnums.LineHeightEnum.Default;

            try {
                lineHeight = ReadingEnums.LineHeightEnum.valueOf(ConfigPreferences.getInstance().getStringValue("LineHeight", ReadingEnums.LineHeightEnum.Default.name()));
            } catch (IllegalArgumentException ignored) {
                ;
            }

            this.settings.getLineHeightSetting().setValue(lineHeight, false);
        }

        // First open only. Each branch writes a flag pair into the book's prefs and saves the
        // book. The same choice is mirrored into twoPage and twoPagePortrait so the pages-visible
        // block below applies it on this open without rereading the prefs. "true" in twoPage means
        // two pages in landscape, and every branch sets twoPagePortrait to "false".
        if(firstOpen) {
            // S2 writes its flag pair without changing twoPage or twoPagePortrait. The S2 block
            // further down does not read those strings.
            if(SessionManager.isS2Device()) {
                this.retainedState.book.setNewUserPrefs(128);
                this.retainedState.book.setNewUserPrefs(2048);
                BookDbOperation.getInstance().update(this.retainedState.book, false);
            } else if(this.readingView.getDocumentConfiguration() == ReadingEnums.DocumentConfiguration.Text) {
                // Only text layouts reach the remaining first-open choices, so Graphic layouts
                // write nothing here. DOTBOOK comics start with one page and other comics with
                // two.
                if(this.isComic()) {
                    if(this.retainedState.documentType == ReadingEnums.DocumentType.DOTBOOK) {
                        this.retainedState.book.setNewUserPrefs(64);
                        twoPage = "false";
                        this.retainedState.book.setNewUserPrefs(1024);
                        twoPagePortrait = "false";
                        BookDbOperation.getInstance().update(this.retainedState.book, false);
                    } else {
                        this.retainedState.book.setNewUserPrefs(128);
                        twoPage = "true";
                        this.retainedState.book.setNewUserPrefs(1024);
                        twoPagePortrait = "false";
                        BookDbOperation.getInstance().update(this.retainedState.book, false);
                    }
                } else if(this.retainedState.documentType != ReadingEnums.DocumentType.DOTBOOK && this.retainedState.documentType != ReadingEnums.DocumentType.XMDF) {
                    // Text books that are neither DOTBOOK nor XMDF start with two pages only in
                    // the store reader or on xlarge screens, and with one page otherwise. DOTBOOK
                    // and XMDF text books always start with two pages.
                    if(!ReaderAppInfo.getReaderStoreInfo().isStoreReader() && !this.isXLargeScreenDevice()) {
                        this.retainedState.book.setNewUserPrefs(64);
                        twoPage = "false";
                        this.retainedState.book.setNewUserPrefs(1024);
                        twoPagePortrait = "false";
                        BookDbOperation.getInstance().update(this.retainedState.book, false);
                    } else {
                        this.retainedState.book.setNewUserPrefs(128);
                        twoPage = "true";
                        this.retainedState.book.setNewUserPrefs(1024);
                        twoPagePortrait = "false";
                        BookDbOperation.getInstance().update(this.retainedState.book, false);
                    }
                } else {
                    this.retainedState.book.setNewUserPrefs(128);
                    twoPage = "true";
                    this.retainedState.book.setNewUserPrefs(1024);
                    twoPagePortrait = "false";
                    BookDbOperation.getInstance().update(this.retainedState.book, false);
                }
            }
        }

        // S2 devices always show two pages with the control locked and hidden, whatever the stored
        // entries say.
        if(SessionManager.isS2Device()) {
            this.settings.getPagesVisibleSetting().setEnabled(true);
            this.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.Two, false);
            this.settings.getPagesVisibleSetting().setEnabled(false);
            this.settings.getPagesVisibleSetting().setVisible(false);
        } else {
            // When isMarkupSupported is false, the network-location dialog is removed and the
            // unsupported-sync dialog is requested. When it is true, any unsupported-sync dialog
            // still shown or queued is removed.
            if(!this.isMarkupSupported()) {
                this.hideNetworkLocationDialog();
                this.showUnsupportedSyncDialog();
            } else {
                this.hideUnsupportedSyncDialog();
            }

            // DOTBOOK comics are locked to a single hidden page in every orientation.
            if(this.retainedState.documentType == ReadingEnums.DocumentType.DOTBOOK && this.isComic()) {
                this.settings.getPagesVisibleSetting().setEnabled(true);
                this.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.One, false);
                this.settings.getPagesVisibleSetting().setEnabled(false);
                this.settings.getPagesVisibleSetting().setVisible(false);
            } else if(orientation == 2) {
                // The store reader leaves the control's visibility untouched for non-EPUB types.
                // The value itself is still set from twoPage.
                if(!ReaderAppInfo.getReaderStoreInfo().isStoreReader() || this.retainedState.documentType == ReadingEnums.DocumentType.EPUB) {
                    this.settings.getPagesVisibleSetting().setVisible(!this.retainedState.pagesVisibleHidden);
                }

                if("true".equals(twoPage)) {
                    this.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.Two, false);
                } else {
                    this.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.One, false);
                }
            } else if(orientation == 1) {
                // In portrait the non-store reader, and any EPUB, force twoPagePortrait to "false"
                // and hide the control, so they always show one page. The store reader with other
                // types follows the stored twoPagePortrait entry, which a first open has already
                // set to "false".
                if(!ReaderAppInfo.getReaderStoreInfo().isStoreReader() || this.retainedState.documentType == ReadingEnums.DocumentType.EPUB) {
                    twoPagePortrait = "false";
                    this.settings.getPagesVisibleSetting().setVisible(false);
                }

                if("true".equals(twoPagePortrait)) {
                    this.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.Two, false);
                } else {
                    this.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.One, false);
                }
            }
        }

    }

    /**
     * Compares two serialized positions while ignoring one trailing zero byte on either side, so
     * {1, 2, 0} matches {1, 2}. Two nulls match, and a null never matches a non-null array.
     */
    final boolean byteArraysMatch(byte[] array1, byte[] array2) {
        boolean result = false;
        if(array1 == null && array2 == null) {
            result = true;
        } else if(array1 != null && array2 != null) {
            result = Arrays.equals(this.stripNullTerminator(array1), this.stripNullTerminator(array2));
        }

        return result;
    }

    /**
     * Ends the reader with the given result code. Before finish, the error handler is replaced
     * with a fresh DeferredCallback and the session's store code is cleared, so the session no
     * longer holds this book's store code.
     */
    final void cleanupAndClose(int resultCode) {
        this.errorHandler = new DeferredCallback();
        SessionManager.getInstance().setStoreCode((String)null);
        this.setResult(resultCode);
        this.finish();
    }

    /**
     * Reads the physical orientation rather than the setting. From API level 9 the display
     * rotation splits each orientation: landscape with rotation 0 or 1 is Landscape, and 2 or 3 is
     * LandscapeReverse. Portrait with 0 or 3 is Portrait, and 1 or 2 is PortraitReverse. Older
     * levels give only the plain values. A configuration that is neither portrait nor landscape
     * returns Auto.
     */
    final ReadingEnums.ScreenOrientationEnum getActualScreenOrientation() {
        ReadingEnums.ScreenOrientationEnum result = ReadingEnums.ScreenOrientationEnum.Auto;
        int configOrientation = this.getResources().getConfiguration().orientation;
        int rotation;
        if(configOrientation == 2) {
            if(Build.VERSION.SDK_INT < 9) {
                result = ReadingEnums.ScreenOrientationEnum.Landscape;
            } else {
                rotation = this.getWindowManager().getDefaultDisplay().getRotation();
                result = rotation == 0 || rotation == 1?ReadingEnums.ScreenOrientationEnum.Landscape:ReadingEnums.ScreenOrientationEnum.LandscapeReverse;
            }
        } else if(configOrientation == 1) {
            if(Build.VERSION.SDK_INT < 9) {
                result = ReadingEnums.ScreenOrientationEnum.Portrait;
            } else {
                rotation = this.getWindowManager().getDefaultDisplay().getRotation();
                result = rotation == 0 || rotation == 3?ReadingEnums.ScreenOrientationEnum.Portrait:ReadingEnums.ScreenOrientationEnum.PortraitReverse;
            }
        }

        return result;
    }

    final SyncResultListener getCloudSyncErrorHandler() {
        synchronized(this.syncLock) {
            return this.cloudSyncErrorHandler;
        }
    }

    /**
     * Returns a Configuration-style orientation code from the screen-orientation setting.
     * Landscape and LandscapeReverse give 2, Portrait and PortraitReverse give 1, and Auto or any
     * other value gives the current configuration's orientation. Both apply*Settings methods
     * branch on this result.
     */
    final int getOrientation() {
        ReadingEnums.ScreenOrientationEnum screenOrientation = (ReadingEnums.ScreenOrientationEnum)this.settings.getScreenOrientationSetting().getValue();
        return screenOrientation != ReadingEnums.ScreenOrientationEnum.Landscape && screenOrientation != ReadingEnums.ScreenOrientationEnum.LandscapeReverse?(screenOrientation != ReadingEnums.ScreenOrientationEnum.Portrait && screenOrientation != ReadingEnums.ScreenOrientationEnum.PortraitReverse?this.getResources().getConfiguration().orientation:1):2;
    }

    /**
     * Turns a serialized position into text. It decodes the UTF-8 bytes that come before the last
     * zero byte in the array, or all bytes when none is zero; for example {0x61, 0x62, 0} gives
     * "ab". A null or empty array, or an encoding failure, gives the empty string, never null.
     */
    private String getPositionString(byte[] position) {
        String positionString = null;
        int endLength = -1;
        if(position != null && position.length > 0) {
            for(int i = position.length - 1; i >= 0; --i) {
                if(position[i] == 0) {
                    endLength = i;
                    break;
                }
            }

            int length = endLength >= 0?endLength:position.length;

            try {
                positionString = new String(position, 0, length, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
                positionString = null;
            }
        }

        if(positionString == null) {
            positionString = "";
        }

        return positionString;
    }

    /**
     * Reads the epub3_xpgt_margin_override.xml asset into one string. Lines are appended without
     * their line breaks, so the result is the file's text with newlines removed. A read error
     * returns null, which openContent treats as no override. The readers and the asset stream are
     * closed in the finally block whichever way the read ends.
     */
    private String getXPGTMarginOverrideValue() {
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        InputStream asset = null;

        String xpgtMarginOverrides;
        try {
            asset = this.getAssets().open("epub3_xpgt_margin_override.xml");
            reader = new InputStreamReader(asset);
            bufferedReader = new BufferedReader(reader);
            StringBuilder content = new StringBuilder();

            String line;
            while((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }

            xpgtMarginOverrides = content.toString();
        } catch (IOException e) {
            xpgtMarginOverrides = null;
            return xpgtMarginOverrides;
        } finally {
            try {
                if(bufferedReader != null) {
                    bufferedReader.close();
                }

                if(reader != null) {
                    reader.close();
                }

                if(asset != null) {
                    asset.close();
                }
            } catch (IOException ignored) {
                ;
            }

        }

        return xpgtMarginOverrides;
    }

    /**
     * Removes a dialog in both places it can be: the fragment shown under that tag, and the first
     * entry queued under that key in deferredDialogs. A dialog hidden before the window regains
     * focus therefore does not appear later. A null key does nothing.
     */
    final void hideDialog(String key) {
        if(key != null) {
            FragmentManager supportFragmentManager = this.getSupportFragmentManager();
            Fragment fragment = supportFragmentManager.findFragmentByTag(key);
            if(fragment != null) {
                FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
            }

            Iterator iterator = this.retainedState.deferredDialogs.iterator();

            while(iterator.hasNext()) {
                DeferredDialog dialog = (DeferredDialog)iterator.next();
                if(key.equals(dialog.key)) {
                    // Removing through the list inside the loop works only because the loop breaks
                    // straight after, so at most one queued entry is dropped.
                    this.retainedState.deferredDialogs.remove(dialog);
                    break;
                }
            }

        }
    }

    private void hideGotoDialog() {
        this.hideDialog(ReadingGotoDialog.class.getSimpleName());
    }

    /**
     * These key strings must match the tags used by showNetworkLocationDialog and
     * showUnsupportedSyncDialog, or hideDialog finds nothing.
     */
    private void hideNetworkLocationDialog() {
        this.hideDialog("NetworkLocationDialog");
    }

    private void hideUnsupportedSyncDialog() {
        this.hideDialog("MarkupSyncUnsupportedDialog");
    }

    /**
     * Runs from onPostCreate. Title and author are set only when loadState is 3, so on a first run
     * the action bar starts without them. The split action bar gets a transparent background.
     */
    private void initializeActionBar() {
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setLogo(DrawableIds.reading_logo);
            actionBar.setIcon(DrawableIds.reading_logo);
            if(this.retainedState.loadState == 3) {
                actionBar.setTitle(this.retainedState.title);
                actionBar.setSubtitle(this.retainedState.author);
            }

            actionBar.setBackgroundDrawable(new PaintDrawable(this.getResources().getColor(ColorIds.action_bar_background)));
            actionBar.setSplitBackgroundDrawable(new PaintDrawable(this.getResources().getColor(android.R.color.transparent)));
        }

    }

    /**
     * Resolves the book to open and records its type details in retainedState. It returns false,
     * after a toast, when no book can be found or its file cannot be read, and onCreate then
     * finishes the activity. The path comes from the bookPath extra, with the session store code
     * as fallback when the extra is missing or empty.
     */
    private boolean initializeFirstRun() {
        boolean result = false;
        Book book = null;
        Intent startingIntent = this.getIntent();
        boolean launchedFromBookInfo = false;
        if(startingIntent != null) {
            // launchedFromBookInfo is true only when the launched.from extra is exactly "Book
            // Info".
            String launchedFrom = startingIntent.getStringExtra("launched.from");
            launchedFromBookInfo = "Book Info".equals(launchedFrom);
        }

        String bookPath = null;
        if(startingIntent != null && startingIntent.getExtras() != null) {
            bookPath = (String)startingIntent.getExtras().get("bookPath");
        }

        if((bookPath == null || bookPath.length() == 0) && SessionManager.getInstance().getStoreCode() != null) {
            bookPath = SessionManager.getInstance().getStoreCode();
        }

        LogAdapter.verbose(TAG, "Opening book: " + bookPath);
        // An empty path, or one that fails SQLValidationUtil.checkSQLInjection, is never used for
        // a database lookup, so book stays null and the not-found toast follows.
        if(!TextUtils.isEmpty(bookPath) && !SQLValidationUtil.checkSQLInjection(bookPath)) {
            book = BookDbOperation.getInstance().getBookByPath(bookPath);
            // A path unknown to the database is registered from its file name and then looked up
            // again. For "/books/novel.epub" the name is "novel.epub", and a path with no slash is
            // used whole.
            if(book == null) {
                int lastSlash = bookPath.lastIndexOf("/");

                String fileName;
                if(lastSlash < 0) {
                    fileName = bookPath;
                } else {
                    fileName = bookPath.substring(lastSlash + 1);
                }

                BookUtils.addBookFromFileName(SessionManager.getAppContext(), fileName, bookPath, true, (String)null);
                book = BookDbOperation.getInstance().getBookByPath(bookPath);
            }
        }

        if(book == null) {
            this.showToast(Toast.makeText(this, this.getString(StringIds.book_not_found), 10000));
        } else {
            if(LogAdapter.loggingEnabled) {
                String bookId = book.getBookid();
                String syncId = book.getSyncBookId();
                String format = book.getBookFormat();
                String type = book.getBookType();
                String webDetail = book.getWeb_detail();
                LogAdapter.verbose(TAG, "Book bookId:" + bookId + " syncId:" + syncId + " format:" + format + " type:" + type + " webDetail:" + webDetail);
            }

            // Any exception here, including the ReadingException thrown for an unreadable file,
            // ends first-run setup with a toast and a false result.
            try {
                File file = new File(book.getMountPath());
                if(!file.canRead()) {
                    LogAdapter.debug(TAG, "File " + book.getMountPath() + " does not exist.");
                    throw new ReadingException(TAG, "File does not exist.");
                }
            } catch (Exception e) {
                this.showToast(Toast.makeText(this, "File " + book.getMountPath() + " does not exist. Please restore the file before trying.", 10000));
                return result;
            }

            // fileType always comes from the file name. The stored MIME format, when present,
            // overrides it for documentType, so the two can differ.
            ReadingEnums.DocumentType fileType = ReadingEnums.DocumentType.getTypeFromFileName(bookPath);
            ReadingEnums.DocumentType documentType;
            if(book.getBookFormat() != null && book.getBookFormat().length() != 0) {
                documentType = ReadingEnums.DocumentType.getTypeFromMime(book.getBookFormat());
            } else {
                documentType = fileType;
            }

            // epubVersion is 0 for non-EPUB books and defaults to 2 for EPUB. A stored version
            // such as "3.0" parses to 3, and a missing or unparsable one keeps 2.
            int epubVersion = 0;
            if(documentType == ReadingEnums.DocumentType.EPUB) {
                epubVersion = 2;

                try {
                    epubVersion = (int)Double.parseDouble(book.getEpub_version());
                } catch (Exception ignored) {
                    ;
                }
            }

            this.retainedState.epubMetadata = ThumbMeta.metadata(book.getMountPath(), fileType.getMimeType(), null);
            SessionManager.getInstance().setStoreCode(book.getStorage_path());
            this.retainedState.setBook(book);
            this.retainedState.launchedFromBookInfo = launchedFromBookInfo;
            this.retainedState.documentType = documentType;
            this.retainedState.fileType = fileType;
            this.retainedState.epubVersion = epubVersion;
            // Text is the default layout. Only fixed-layout EPUB 3 and CBZ switch to Graphic
            // below.
            this.retainedState.documentConfiguration = ReadingEnums.DocumentConfiguration.Text;
            // EPUB 3 packages are opened here to read rendition and page progression. A fixed
            // rendition selects Graphic. forceNormalZoom is cleared only when the package reports
            // an OMF version above 0, the service is available and the device is not S2.
            if(this.retainedState.documentType == ReadingEnums.DocumentType.EPUB && this.retainedState.epubVersion == 3) {
                if(this.retainedState.epubMetadata != null) {
                    EpubFile epubFile = new EpubFile();
                    epubFile.setSupportCenterSpread(!SessionManager.isS2Device());
                    if(epubFile.open(this.retainedState.epubMetadata)) {
                        EpubPackage epubPackage = epubFile.getPackage();
                        if(epubPackage != null) {
                            if(epubPackage.getRendition() == EpubPackage.RenditionEnum.Fixed) {
                                this.retainedState.documentConfiguration = ReadingEnums.DocumentConfiguration.Graphic;
                                if(epubPackage.getOMFVersion() > 0.0F && SessionManager.isServiceAvailable() && !SessionManager.isS2Device()) {
                                    this.retainedState.forceNormalZoom = false;
                                }
                            }

                            // The package's page direction is stored in the book prefs as flag 16
                            // for left-to-right or 32 for right-to-left, and the book is saved at
                            // once. A package with neither direction writes nothing.
                            if(epubPackage.getPageProgression() == EpubPackage.PageProgressionEnum.LeftToRight) {
                                book.setNewUserPrefs(16);
                                BookDbOperation.getInstance().update(this.retainedState.book, false);
                            } else if(epubPackage.getPageProgression() == EpubPackage.PageProgressionEnum.RightToLeft) {
                                book.setNewUserPrefs(32);
                                BookDbOperation.getInstance().update(this.retainedState.book, false);
                            }
                        }
                    }
                }
            } else if(this.retainedState.documentType == ReadingEnums.DocumentType.CBZ) {
                // CBZ archives always use the Graphic layout with zoom forced to Normal.
                this.retainedState.documentConfiguration = ReadingEnums.DocumentConfiguration.Graphic;
                this.retainedState.forceNormalZoom = true;
            } else if(this.isComic()) {
                // isComicBook is set only when the book is neither EPUB 3 nor CBZ, because the
                // branches are exclusive.
                this.retainedState.isComicBook = true;
            }

            result = true;
        }

        return result;
    }

    /**
     * The keyboard of the action bar search pans the window instead of resizing the reading view,
     * and stays hidden until the search asks for it.
     */
    private void initializeWindow() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * The listener is not created on S2 devices, where initializeSettings locks the orientation to
     * portrait.
     */
    private void initializeSensor() {
        if(!SessionManager.isS2Device()) {
            this.orientationListener = new ReadingActivity$OrientationListener(this, this, 3);
            this.orientationListener.disable();
        }

    }

    /**
     * Fills the reading view's settings and attaches listeners to them. It needs readingView and
     * settingsPanel from initializeUI and the document details from initializeFirstRun, so
     * onCreate calls it last. Inside, the screen-orientation setting gets its value before
     * applyEpub3Settings or applyOtherSettings runs, since both read it through getOrientation.
     */
    private void initializeSettings() {
        // Reflowable text books get their margins from integer resources. The store reader has one
        // set each for EPUB, XMDF and DOTBOOK, and the other reader has one only for EPUB, which
        // also turns page numbers on. Store-reader books of other types keep their existing
        // margins.
        if(!this.isComic() && this.readingView.getDocumentConfiguration() != ReadingEnums.DocumentConfiguration.Graphic) {
            if(ReaderAppInfo.getReaderStoreInfo().isStoreReader()) {
                PageMargins storeMargins;
                if(ReadingEnums.DocumentType.EPUB == this.retainedState.documentType) {
                    storeMargins = new PageMargins();
                    storeMargins.setOnePageLandscapeMargins(this.getResources().getInteger(IntegerResources.store_epub_one_page_landscape_left), this.getResources().getInteger(IntegerResources.store_epub_one_page_landscape_top), this.getResources().getInteger(IntegerResources.store_epub_one_page_landscape_right), this.getResources().getInteger(IntegerResources.store_epub_one_page_landscape_bottom));
                    storeMargins.setTwoPageLandscapeMargins(this.getResources().getInteger(IntegerResources.store_epub_two_page_landscape_left), this.getResources().getInteger(IntegerResources.store_epub_two_page_landscape_top), this.getResources().getInteger(IntegerResources.store_epub_two_page_landscape_right), this.getResources().getInteger(IntegerResources.store_epub_two_page_landscape_bottom));
                    storeMargins.setOnePagePortraitMargins(this.getResources().getInteger(IntegerResources.store_epub_one_page_portrait_left), this.getResources().getInteger(IntegerResources.store_epub_one_page_portrait_top), this.getResources().getInteger(IntegerResources.store_epub_one_page_portrait_right), this.getResources().getInteger(IntegerResources.store_epub_one_page_portrait_bottom));
                    storeMargins.setTwoPagePortraitMargins(this.getResources().getInteger(IntegerResources.store_epub_two_page_portrait_left), this.getResources().getInteger(IntegerResources.store_epub_two_page_portrait_top), this.getResources().getInteger(IntegerResources.store_epub_two_page_portrait_right), this.getResources().getInteger(IntegerResources.store_epub_two_page_portrait_bottom));
                    this.settings.getPageMargins().setValue(storeMargins, false);
                } else if(ReadingEnums.DocumentType.XMDF == this.retainedState.documentType) {
                    storeMargins = new PageMargins();
                    storeMargins.setOnePageLandscapeMargins(this.getResources().getInteger(IntegerResources.store_xmdf_one_page_landscape_left), this.getResources().getInteger(IntegerResources.store_xmdf_one_page_landscape_top), this.getResources().getInteger(IntegerResources.store_xmdf_one_page_landscape_right), this.getResources().getInteger(IntegerResources.store_xmdf_one_page_landscape_bottom));
                    storeMargins.setTwoPageLandscapeMargins(this.getResources().getInteger(IntegerResources.store_xmdf_two_page_landscape_left), this.getResources().getInteger(IntegerResources.store_xmdf_two_page_landscape_top), this.getResources().getInteger(IntegerResources.store_xmdf_two_page_landscape_right), this.getResources().getInteger(IntegerResources.store_xmdf_two_page_landscape_bottom));
                    storeMargins.setOnePagePortraitMargins(this.getResources().getInteger(IntegerResources.store_xmdf_one_page_portrait_left), this.getResources().getInteger(IntegerResources.store_xmdf_one_page_portrait_top), this.getResources().getInteger(IntegerResources.store_xmdf_one_page_portrait_right), this.getResources().getInteger(IntegerResources.store_xmdf_one_page_portrait_bottom));
                    storeMargins.setTwoPagePortraitMargins(this.getResources().getInteger(IntegerResources.store_xmdf_two_page_portrait_left), this.getResources().getInteger(IntegerResources.store_xmdf_two_page_portrait_top), this.getResources().getInteger(IntegerResources.store_xmdf_two_page_portrait_right), this.getResources().getInteger(IntegerResources.store_xmdf_two_page_portrait_bottom));
                    this.settings.getPageMargins().setValue(storeMargins, false);
                } else if(ReadingEnums.DocumentType.DOTBOOK == this.retainedState.documentType) {
                    storeMargins = new PageMargins();
                    storeMargins.setOnePageLandscapeMargins(this.getResources().getInteger(IntegerResources.store_dotbook_one_page_landscape_left), this.getResources().getInteger(IntegerResources.store_dotbook_one_page_landscape_top), this.getResources().getInteger(IntegerResources.store_dotbook_one_page_landscape_right), this.getResources().getInteger(IntegerResources.store_dotbook_one_page_landscape_bottom));
                    storeMargins.setTwoPageLandscapeMargins(this.getResources().getInteger(IntegerResources.store_dotbook_two_page_landscape_left), this.getResources().getInteger(IntegerResources.store_dotbook_two_page_landscape_top), this.getResources().getInteger(IntegerResources.store_dotbook_two_page_landscape_right), this.getResources().getInteger(IntegerResources.store_dotbook_two_page_landscape_bottom));
                    storeMargins.setOnePagePortraitMargins(this.getResources().getInteger(IntegerResources.store_dotbook_one_page_portrait_left), this.getResources().getInteger(IntegerResources.store_dotbook_one_page_portrait_top), this.getResources().getInteger(IntegerResources.store_dotbook_one_page_portrait_right), this.getResources().getInteger(IntegerResources.store_dotbook_one_page_portrait_bottom));
                    storeMargins.setTwoPagePortraitMargins(this.getResources().getInteger(IntegerResources.store_dotbook_two_page_portrait_left), this.getResources().getInteger(IntegerResources.store_dotbook_two_page_portrait_top), this.getResources().getInteger(IntegerResources.store_dotbook_two_page_portrait_right), this.getResources().getInteger(IntegerResources.store_dotbook_two_page_portrait_bottom));
                    this.settings.getPageMargins().setValue(storeMargins, false);
                }
            } else if(this.retainedState.documentType == ReadingEnums.DocumentType.EPUB) {
                PageMargins epubPageMargins = new PageMargins();
                epubPageMargins.setOnePageLandscapeMargins(this.getResources().getInteger(IntegerResources.epub_one_page_landscape_left), this.getResources().getInteger(IntegerResources.epub_one_page_landscape_top), this.getResources().getInteger(IntegerResources.epub_one_page_landscape_right), this.getResources().getInteger(IntegerResources.epub_one_page_landscape_bottom));
                epubPageMargins.setTwoPageLandscapeMargins(this.getResources().getInteger(IntegerResources.epub_two_page_landscape_left), this.getResources().getInteger(IntegerResources.epub_two_page_landscape_top), this.getResources().getInteger(IntegerResources.epub_two_page_landscape_right), this.getResources().getInteger(IntegerResources.epub_two_page_landscape_bottom));
                epubPageMargins.setOnePagePortraitMargins(this.getResources().getInteger(IntegerResources.epub_one_page_portrait_left), this.getResources().getInteger(IntegerResources.epub_one_page_portrait_top), this.getResources().getInteger(IntegerResources.epub_one_page_portrait_right), this.getResources().getInteger(IntegerResources.epub_one_page_portrait_bottom));
                epubPageMargins.setTwoPagePortraitMargins(this.getResources().getInteger(IntegerResources.epub_two_page_portrait_left), this.getResources().getInteger(IntegerResources.epub_two_page_portrait_top), this.getResources().getInteger(IntegerResources.epub_two_page_portrait_right), this.getResources().getInteger(IntegerResources.epub_two_page_portrait_bottom));
                this.settings.getPageMargins().setValue(epubPageMargins, false);
                this.readingView.setShowPageNumbers(true);
            }
        } else {
            // Comics and fixed-layout documents fill the page: every margin is zero and page
            // numbers are hidden.
            PageMargins zeroMargins = new PageMargins();
            zeroMargins.setOnePageLandscapeMargins(0.0F, 0.0F, 0.0F, 0.0F);
            zeroMargins.setOnePagePortraitMargins(0.0F, 0.0F, 0.0F, 0.0F);
            zeroMargins.setTwoPageLandscapeMargins(0.0F, 0.0F, 0.0F, 0.0F);
            zeroMargins.setTwoPagePortraitMargins(0.0F, 0.0F, 0.0F, 0.0F);
            this.settings.getPageMargins().setValue(zeroMargins, false);
            this.readingView.setShowPageNumbers(false);
        }

        // Highlight, selection and search colors and the selection handle and magnifier drawables
        // come from resources, not from user preferences.
        this.settings.getLinkHighlightColorSetting().setValue(new Color(this.getResources().getColor(ColorIds.link_highlight)), false);
        this.settings.getHighlightColorSetting().setValue(new Color(this.getResources().getColor(ColorIds.highlight)), false);
        this.settings.getSearchHighlightColorSetting().setValue(new Color(this.getResources().getColor(ColorIds.search_highlight)), false);
        this.settings.getSelectionColorSetting().setValue(new Color(this.getResources().getColor(ColorIds.selection)), false);
        this.settings.getSelectionStartHandleHorizontalResourceId().setValue(DrawableIds.selection_start_handle_horizontal, false);
        this.settings.getSelectionEndHandleHorizontalResourceId().setValue(DrawableIds.selection_end_handle_horizontal, false);
        this.settings.getSelectionStartHandleVerticalResourceId().setValue(DrawableIds.selection_start_handle_vertical, false);
        this.settings.getSelectionEndHandleVerticalResourceId().setValue(DrawableIds.selection_end_handle_vertical, false);
        this.settings.getSelectionMagnifierHorizontal().setValue(DrawableIds.selection_magnifier_horizontal, false);
        this.settings.getSelectionMagnifierVertical().setValue(DrawableIds.selection_magnifier_vertical, false);
        // The anonymous listener classes ReadingActivity$5 to $15 react to later changes of each
        // setting. Each is registered before the stored value of its setting is applied further
        // down.
        this.settings.getPageFlowSetting().registerListener(new ReadingActivity$5(this));
        this.settings.getComicViewSetting().registerListener(new ReadingActivity$6(this));
        this.settings.getMarginSetting().registerListener(new ReadingActivity$7(this));
        this.settings.getLineHeightSetting().registerListener(new ReadingActivity$8(this));
        this.settings.getPagesVisibleSetting().registerListener(new ReadingActivity$9(this));
        this.settings.getPageShiftSetting().registerListener(new ReadingActivity$10(this));
        this.settings.getPageThemeSetting().registerListener(new ReadingActivity$11(this));
        // The theme falls back step by step: first the stored PageStyle name (default "Day") by
        // common name, then the panel's theme for the page_theme_day string, then
        // PageThemeModel.day.
        String initialPageTheme = ConfigPreferences.getInstance().getStringValue("PageStyle", "Day");
        PageThemeModel initialPageThemeModel = this.settingsPanel.getPageThemeCollection().getByCommonName(initialPageTheme);
        if(initialPageThemeModel == null) {
            initialPageThemeModel = this.settingsPanel.getPageThemeCollection().getByResourceId(StringIds.page_theme_day);
            if(initialPageThemeModel == null) {
                initialPageThemeModel = PageThemeModel.day;
            }
        }

        this.settings.getPageThemeSetting().setValue(initialPageThemeModel, false);
        this.settings.getPageTransitionSetting().registerListener(new ReadingActivity$12(this));
        this.settings.getTextAlignmentSetting().registerListener(new ReadingActivity$13(this));
        // The stored alignment name is turned into an enum constant, with Default as the
        // preference default.
        ReadingEnums.TextAlignmentEnum textAlignment = ReadingEnums.TextAlignmentEnum.valueOf(ConfigPreferences.getInstance().getStringValue("TextAlignment", ReadingEnums.TextAlignmentEnum.Default.name()));
        if(textAlignment == null) {
            textAlignment = ReadingEnums.TextAlignmentEnum.Default;
        }

        this.settings.getTextAlignmentSetting().setValue(textAlignment, false);
        this.settings.getScreenOrientationSetting().registerListener(new ReadingActivity$14(this));
        // S2 devices are fixed to portrait with the control disabled and hidden. Elsewhere a
        // stored orientation name is restored, and any value other than Auto also disables the
        // setting, which updateOrientationIcon shows as locked. An unknown stored name is ignored,
        // and the setting keeps its current value.
        if(SessionManager.isS2Device()) {
            this.settings.getScreenOrientationSetting().setValue(ReadingEnums.ScreenOrientationEnum.Portrait, true);
            this.settings.getScreenOrientationSetting().setEnabled(false);
            this.settings.getScreenOrientationSetting().setVisible(false);
        } else {
            String storedOrientation = ConfigPreferences.getInstance().getStringValue("ReadingScreenOrientation", null);
            if(storedOrientation != null) {
                try {
                    ReadingEnums.ScreenOrientationEnum screenOrientation = ReadingEnums.ScreenOrientationEnum.valueOf(storedOrientation);
                    if(screenOrientation != null) {
                        this.settings.getScreenOrientationSetting().setValue(screenOrientation, false);
                        if(screenOrientation != ReadingEnums.ScreenOrientationEnum.Auto) {
                            this.settings.getScreenOrientationSetting().setEnabled(false);
                        }
                    }
                } catch (Exception ignored) {
                    ;
                }
            }
        }

        this.settings.getFontScaleSetting().registerListener(new ReadingActivity$15(this));
        // The store reader never offers text alignment.
        if(ReaderAppInfo.getReaderStoreInfo().isStoreReader()) {
            this.settings.getTextAlignmentSetting().setVisible(false);
            this.settings.getTextAlignmentSetting().setEnabled(false);
        }

        // Only EPUB version 3 takes applyEpub3Settings. Every other type and version takes
        // applyOtherSettings.
        if(this.retainedState.documentType == ReadingEnums.DocumentType.EPUB && this.retainedState.epubVersion == 3) {
            this.applyEpub3Settings();
        } else {
            this.applyOtherSettings();
        }

    }

    /**
     * Inflates the layout, binds each panel to the reading view's settings and document
     * controller, and wires the listeners. stateManager.initialize runs last, after every
     * container view has been found.
     */
    private void initializeUI() {
        this.setContentView(LayoutIds.reading_activity);
        if(ReaderAppInfo.getReaderStoreInfo().isStoreReader()) {
            this.hideGotoDialog();
        }

        this.readingView = (ReadingView)this.findViewById(ViewIds.reading_view);
        // A stored persistent state restores the reading view. Otherwise the view is initialized
        // from the first-run document details, and its persistent state is saved in retainedState
        // for the next recreation.
        if(this.retainedState.persistentState != null) {
            this.readingView.initialize(this.retainedState.persistentState);
        } else {
            this.readingView.initialize(this.retainedState.fileType, this.retainedState.documentType, this.retainedState.epubVersion, this.retainedState.documentConfiguration);
            this.retainedState.persistentState = this.readingView.getPersistentState();
        }

        // Odd screen heights get one pixel of bottom padding.
        if(this.getResources().getDisplayMetrics().heightPixels % 2 == 1) {
            this.findViewById(ViewIds.reading_container).setPadding(0, 0, 0, 1);
        } else {
            this.findViewById(ViewIds.reading_container).setPadding(0, 0, 0, 0);
        }

        // settings and documentController are taken from the view, so these assignments must
        // follow initialize().
        this.settings = this.readingView.getSettings();
        this.documentController = this.readingView.getDocumentController();
        this.readingView.setSupportsMarkup(this.isMarkupSupported());
        this.readingView.setShowLinksEnabled(true);
        this.readingView.registerTouchListener(this.touchListener);
        this.readingView.registerSelectionListener(this.textSelectionHandler);
        // The document state listener is registered with messageHandler, while the bookmark and
        // text-selection handlers are registered with null.
        this.documentController.registerListener(this.documentStateListener, this.messageHandler);
        this.documentController.registerListener(this.bookmarkHandler, null);
        this.documentController.registerListener(this.textSelectionHandler, null);
        View s1DisclaimerContainer = this.findViewById(ViewIds.disclaimer_container);
        s1DisclaimerContainer.setOnClickListener(new ReadingActivity$1(this));
        View s1Disclaimer = this.findViewById(ViewIds.sample_indicator);
        if("sample".equals(this.retainedState.book.getAccrual_method())) {
            // Only books whose accrual method is "sample" show the indicator.
            s1Disclaimer.setVisibility(View.VISIBLE);
        } else {
            s1Disclaimer.setVisibility(View.GONE);
        }

        this.progressView = this.findViewById(ViewIds.progress);
        // Duration 1 is Toast.LENGTH_LONG.
        this.toast = Toast.makeText(this, StringIds.reading_toast, 1);
        this.endOfPublicationBarContainer = this.findViewById(ViewIds.end_of_publication_container);
        this.endOfPublicationBar = (ReadingEndOfPublicationBar)this.endOfPublicationBarContainer.findViewById(ViewIds.end_of_publication_bar);
        // Panels that come back null from the layout are left unwired. initializeSettings later
        // reads settingsPanel's theme collection without a null check.
        if(this.endOfPublicationBar != null) {
            this.endOfPublicationBar.setOnClickedListener(new ReadingActivity$2(this));
        }

        this.textSelectionBarContainer = this.findViewById(ViewIds.text_selection_container);
        this.textSelectionBar = (ReadingTextSelectionBar)this.findViewById(ViewIds.text_selection_bar);
        this.textSelectionBar.setOnSelectionBarPressedListener(this.textSelectionHandler);
        this.navigationBarContainer = this.findViewById(ViewIds.navigation_container);
        this.navigationBar = (ReadingNavigationBar)this.navigationBarContainer.findViewById(ViewIds.navigation_bar);
        if(this.navigationBar != null) {
            this.navigationBar.initialize(this.settings, this.documentController, this.bookmarkHandler);
            this.navigationBar.setSupportsMarkup(this.isMarkupSupported());
            this.navigationBar.registerListener(new ReadingActivity$3(this));
        }

        this.settingsPanelContainer = this.findViewById(ViewIds.settings_container);
        this.settingsPanel = (ReadingSettingsPanel)this.settingsPanelContainer.findViewById(ViewIds.settings_panel);
        if(this.settingsPanel != null) {
            this.settingsPanel.initialize(this.settings, this.retainedState.isComicBook);
        }

        this.searchResultPanelContainer = this.findViewById(ViewIds.search_result_container);
        // The search result panel is a fragment found by id in the support fragment manager, not a
        // plain view.
        this.searchResultPanel = (ReadingSearchResultPanel)this.getSupportFragmentManager().findFragmentById(ViewIds.search_result_panel);
        if(this.searchResultPanel != null) {
            this.searchResultPanel.setDocumentType(this.retainedState.documentType);
            this.searchResultPanel.setSearchResultActionListener(new ReadingActivity$4(this));
        }

        // systemUIController is created only from API level 11, so below that it stays null.
        if(Build.VERSION.SDK_INT >= 11) {
            this.systemUIController = new ReadingActivity$SystemUIController(this.readingView);
        }

        this.stateManager.initialize();
    }

    /**
     * A book is a comic when its book type is exactly "comic" or "manga". A missing retainedState
     * or book gives false.
     */
    private boolean isComic() {
        boolean bRet = false;
        if(this.retainedState != null && this.retainedState.book != null && ("comic".equals(this.retainedState.book.getBookType()) || "manga".equals(this.retainedState.book.getBookType()))) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Markup is unsupported in exactly one case: a DOTBOOK comic shown in landscape on a device
     * that is not S2. The answer depends on the live configuration, so it can change after a
     * rotation.
     */
    final boolean isMarkupSupported() {
        return SessionManager.isS2Device() || this.retainedState.documentType != ReadingEnums.DocumentType.DOTBOOK || 2 != this.getResources().getConfiguration().orientation || !this.isComic();
    }

    /**
     * Sync needs a book, markup support and a non-empty sync book id.
     */
    private boolean isPerformSync() {
        boolean ret = this.retainedState != null && this.retainedState.book != null && this.isMarkupSupported() && !TextUtils.isEmpty(this.retainedState.book.getSyncBookId());
        return ret;
    }

    /**
     * True only from API level 9, when the screen size bits hold the xlarge size 4. The smaller
     * sizes 1 to 3 never have that bit set.
     */
    private boolean isXLargeScreenDevice() {
        Configuration configuration = this.getResources().getConfiguration();
        return Build.VERSION.SDK_INT >= 9 && (configuration.screenLayout & 4) != 0;
    }

    /**
     * Opens the book in the document controller at its saved position, or at the start of an
     * annotation when annoID is not negative and that annotation has a start position. Before
     * opening it settles the font scale and passes renderer parameters. If anything throws, the
     * finally block clears the store code and finishes the activity, and the exception still
     * propagates.
     */
    final void openContent(int annoID) {
        byte[] serializedLocation = this.retainedState.book.getCurrent_pos();
        LogAdapter.verbose(TAG, "openContent serializedLocation: " + Arrays.toString(serializedLocation));
        if(annoID >= 0) {
            Annotation annotation = AnnotationDbOperation.getInstance().getAnnotation(Integer.toString(annoID));
            if(annotation != null && annotation.getStartPos() != null) {
                serializedLocation = annotation.getStartPos();
            }
        }

        boolean failed = false;

        try {
            // failed is set to true first and back to false only after open returns, so the
            // finally block can tell an exception apart from success.
            failed = true;
            int fontSize;
            // DOTBOOK and XMDF keep their stored font size under a separate key. 0 means no stored
            // size.
            if(this.retainedState.documentType != ReadingEnums.DocumentType.DOTBOOK && this.retainedState.documentType != ReadingEnums.DocumentType.XMDF) {
                fontSize = ConfigPreferences.getInstance().getIntValue("fontsize", 0);
            } else {
                fontSize = ConfigPreferences.getInstance().getIntValue("fontsize_xmdfordotbook", 0);
            }

            // The default scale depends on the DRM type. With the type checked here, EPUB takes
            // the third font_scales entry, or the fourth on xlarge screens, and also installs that
            // array as the supported scales. XMDF and DOTBOOK take 67 on xlarge screens and 60
            // otherwise, and other types take 100. Any other DRM type gives 88. A stored non-zero
            // font size replaces all of these.
            int fontScaleDefault;
            if(DrmManager.getInstance().getDrmType() == DrmType.MARLIN) {
                if(this.retainedState.documentType == ReadingEnums.DocumentType.EPUB) {
                    int[] fontScales = this.getResources().getIntArray(ArrayRes.font_scales);
                    this.settings.getFontScaleArraySetting().setValue(fontScales, false);
                    fontScaleDefault = this.isXLargeScreenDevice()?fontScales[3]:fontScales[2];
                } else if(this.retainedState.documentType != ReadingEnums.DocumentType.XMDF && this.retainedState.documentType != ReadingEnums.DocumentType.DOTBOOK) {
                    fontScaleDefault = 100;
                } else {
                    fontScaleDefault = this.isXLargeScreenDevice()?67:60;
                }
            } else {
                fontScaleDefault = 88;
            }

            if(fontSize != 0) {
                fontScaleDefault = fontSize;
            }

            // The scale is snapped onto the supported list. An exact match is kept; otherwise the
            // first entry not smaller than it is used; then it is clamped into the list's range.
            // With {50, 75, 100, 125}, 88 becomes 100, 40 becomes 50, and 200 finds no larger
            // entry and is clamped to 125. A null array leaves the value unchanged.
            int[] supportedFontScales = (int[])this.settings.getFontScaleArraySetting().getValue();
            if(supportedFontScales != null) {
                int fontScaleIndex = -1;

                int i;
                for(i = 0; i < supportedFontScales.length; ++i) {
                    if(supportedFontScales[i] == fontScaleDefault) {
                        fontScaleIndex = i;
                        break;
                    }
                }

                if(fontScaleIndex == -1) {
                    for(i = 0; i < supportedFontScales.length; ++i) {
                        if(supportedFontScales[i] >= fontScaleDefault) {
                            fontScaleDefault = supportedFontScales[i];
                            break;
                        }
                    }
                }

                if(supportedFontScales.length > 0) {
                    if(fontScaleDefault < supportedFontScales[0]) {
                        fontScaleDefault = supportedFontScales[0];
                    } else if(fontScaleDefault > supportedFontScales[supportedFontScales.length - 1]) {
                        fontScaleDefault = supportedFontScales[supportedFontScales.length - 1];
                    }
                }
            }

            this.settings.getFontScaleSetting().setValue(fontScaleDefault, false);
            // The margin override is sent only for reflowable EPUB 3 books, and only when the
            // asset could be read.
            if(this.retainedState.documentType == ReadingEnums.DocumentType.EPUB && this.retainedState.epubVersion == 3 && this.retainedState.documentConfiguration == ReadingEnums.DocumentConfiguration.Text && this.getXPGTMarginOverrideValue() != null) {
                this.documentController.setParameter("xpgtMarginOverride", this.getXPGTMarginOverrideValue());
            }

            // The cache directory is passed with a trailing slash added.
            this.documentController.setParameter("cacheDirectory", StorageUtils.getCacheDir() + "/");
            this.documentController.setParameter("fontPath", ReadingConfig.getFontFolder());
            // Center spreads are turned off on S2, as in the EpubFile setup in initializeFirstRun.
            this.documentController.setParameter("supportCenterSpread", SessionManager.isS2Device()?"false":"true");
            LogAdapter.verbose(TAG + " openContent", "open:");
            this.documentController.open(this.retainedState.book.getMountPath(), this.retainedState.fileType, this.retainedState.documentType, this.retainedState.epubVersion, serializedLocation, this.retainedState.book.getRead_level(), this.retainedState.book.getBookType());
            failed = false;
            LogAdapter.verbose(TAG + " openContent", "done");
        } finally {
            if(failed) {
                SessionManager.getInstance().setStoreCode((String)null);
                this.finish();
            }
        }

    }

    /**
     * Rebuilds the controller's bookmark and highlight lists from the book's stored annotations.
     * Type 1 becomes a bookmark at its start position, type 2 a highlight from start to end, and
     * any other type is skipped. An annotation that fails to convert is logged and skipped without
     * stopping the rest.
     */
    final void populateMarkupFromDatabase() {
        List bookmarks = new ArrayList();
        List highlights = new ArrayList();
        ArrayList markups = this.retainedState.book.getAllMarkupVector();
        if(markups != null) {
            Iterator iterator = markups.iterator();

            while(iterator.hasNext()) {
                Annotation annotation = (Annotation)iterator.next();

                try {
                    BookmarkModel bookmark;
                    if(annotation.getAnno_type() == 1) {
                        bookmark = new BookmarkModel();
                        bookmark.setId(annotation.getBookmark_id());
                        bookmark.setLocation(new LocationModel(annotation.getStartPos()));
                        bookmark.setTitle(annotation.getBookmark_title());
                        bookmark.setComment(annotation.getBookmark_comment());
                        bookmarks.add(bookmark);
                    } else if(annotation.getAnno_type() == 2) {
                        HighlightModel highlight = new HighlightModel();
                        highlight.setId(annotation.getBookmark_id());
                        highlight.setLocationStart(new LocationModel(annotation.getStartPos()));
                        highlight.setLocationEnd(new LocationModel(annotation.getEnd_pos()));
                        highlight.setTitle(annotation.getBookmark_title());
                        highlight.setComment(annotation.getBookmark_comment());
                        highlights.add(highlight);
                    }
                } catch (Exception e) {
                    Utility.logStack(TAG, e);
                }
            }
        }

        // With no stored markup, both lists are replaced by empty ones. Without a document
        // controller the converted lists are discarded.
        if(this.documentController != null) {
            this.documentController.replaceBookmarks(bookmarks, false);
            this.documentController.replaceHighlights(highlights, false);
        }

    }

    /**
     * Starts a fresh background markup sync when the book has a sync id, sync is allowed and the
     * user is logged in. A task still running is cancelled with interruption first; one in any
     * other status is simply replaced in retainedState.
     */
    final void requestMarkupSync() {
        if(this.retainedState != null && this.retainedState.book != null && !TextUtils.isEmpty(this.retainedState.book.getSyncBookId()) && this.isPerformSync() && SessionManager.isLoggedIn()) {
            if(this.retainedState.syncMarkupTask != null && this.retainedState.syncMarkupTask.getStatus() == AsyncTask.Status.RUNNING) {
                this.retainedState.syncMarkupTask.cancel(true);
                this.retainedState.syncMarkupTask = null;
            }

            this.retainedState.syncMarkupTask = new ReadingActivity$SyncMarkupTask(this, (byte) 0);
            this.retainedState.syncMarkupTask.execute(new String[0]);
        }

    }

    /**
     * Same pattern as requestMarkupSync, applied to the reading position task.
     */
    final void requestSyncPagePosition() {
        if(this.retainedState != null && this.retainedState.book != null && !TextUtils.isEmpty(this.retainedState.book.getSyncBookId()) && this.isPerformSync() && SessionManager.isLoggedIn()) {
            if(this.retainedState.syncPagePositionTask != null && this.retainedState.syncPagePositionTask.getStatus() == AsyncTask.Status.RUNNING) {
                this.retainedState.syncPagePositionTask.cancel(true);
                this.retainedState.syncPagePositionTask = null;
            }

            this.retainedState.syncPagePositionTask = new ReadingActivity$SyncPagePositionTask(this, (byte) 0);
            this.retainedState.syncPagePositionTask.execute(new String[0]);
        }

    }

    /**
     * Reapplies the overlay and action-bar states saved in retainedState, but only while
     * stateManager has no action-bar state yet. A saved text-selection overlay is not restored and
     * becomes Gone. A saved search state also reopens the keyboard.
     */
    final void restoreState() {
        if(this.stateManager.getActionBarState() == null) {
            if(this.retainedState.overlayState == ReadingActivity$OverlayState.TextSelection) {
                this.retainedState.overlayState = ReadingActivity$OverlayState.Gone;
            }

            this.stateManager.setState(this.retainedState.overlayState, this.retainedState.actionBarState);
            if(this.retainedState.actionBarState == ReadingActivity$ActionBarState.Search) {
                this.searchFragment.showIME();
            }
        }

    }

    /**
     * Calls every registered end callback on the calling thread, in registration order. An empty
     * list only skips the log line.
     */
    static void sendEndReadingViewMessageCB() {
        if(!endedReadingViewCallbacks.isEmpty()) {
            LogAdapter.verbose(TAG, "end readingview calling registered callback.");
            Iterator iterator = endedReadingViewCallbacks.iterator();

            while(iterator.hasNext()) {
                ReadingActivity$IReadingViewCB cb = (ReadingActivity$IReadingViewCB)iterator.next();
                cb.endedReadingViewCB();
            }
        }

    }

    /**
     * Calls every registered start callback on the calling thread, in registration order.
     */
    static void sendStartReadingViewMessageCB() {
        if(!startedReadingViewCallbacks.isEmpty()) {
            LogAdapter.verbose(TAG, "start readingview calling registered callback.");
            Iterator iterator = startedReadingViewCallbacks.iterator();

            while(iterator.hasNext()) {
                ReadingActivity$IReadingViewCB cb = (ReadingActivity$IReadingViewCB)iterator.next();
                cb.startedReadingViewCB();
            }
        }

    }

    private void setCloudSyncErrorHandler(SyncResultListener syncErrorHandler) {
        synchronized(this.syncLock) {
            this.cloudSyncErrorHandler = syncErrorHandler;
        }
    }

    public static void setEndReadingViewCB(ReadingActivity$IReadingViewCB cb) {
        endedReadingViewCallbacks.add(cb);
    }

    /**
     * Maps the setting to the platform's requested orientation: Landscape gives 0 and Portrait
     * gives 1. The reverse forms use 8 and 9 from API level 9 and fall back to the plain forms
     * below it. Auto or any other value requests -1, which leaves rotation free.
     */
    final void setScreenOrientation(ReadingEnums.ScreenOrientationEnum screenOrientation) {
        switch(screenOrientation) {
            case Landscape:
                this.setRequestedOrientation(0);
                break;
            case LandscapeReverse:
                if(Build.VERSION.SDK_INT >= 9) {
                    this.setRequestedOrientation(8);
                } else {
                    this.setRequestedOrientation(0);
                }
                break;
            case Portrait:
                this.setRequestedOrientation(1);
                break;
            case PortraitReverse:
                if(Build.VERSION.SDK_INT >= 9) {
                    this.setRequestedOrientation(9);
                } else {
                    this.setRequestedOrientation(1);
                }
                break;
            default:
                this.setRequestedOrientation(-1);
        }

    }

    public static void setStartReadingViewCB(ReadingActivity$IReadingViewCB cb) {
        startedReadingViewCallbacks.add(cb);
    }

    /**
     * Installs a new DeferredCallback that handles only the two network sync failure types, going
     * through the synchronized setter. onResume and onRestart call it before they start the sync
     * tasks.
     */
    private void setupCloudSyncErrorHandling() {
        SyncResultListener callback = new DeferredCallback();
        callback.reset();
        callback.setHandledErrors(AdobeErrorType.NetworkMarkupSyncFailed, AdobeErrorType.NetworkReadPosSyncFailed);
        this.setCloudSyncErrorHandler(callback);
    }

    /**
     * Builds the whole menu on each call and keeps references to the items that other code
     * toggles. Search is the only item in group 1000 and every other item is in group 0, so hiding
     * group 0 while searching leaves only search visible. Show-as-action 2 means always in the
     * bar, 10 adds collapsing the action view, and 0 keeps an item in the overflow.
     */
    private void setupOptionsMenu(Menu menu) {
        // The old item references are cleared first so that no field points into a previous menu.
        this.optionsMenu = null;
        this.jumpBackMenuItem = null;
        this.orientationMenuItem = null;
        this.searchMenuItem = null;
        this.extraMenuItem = null;
        this.optionsMenu = menu;
        MenuItem menuItem = menu.add(0, StringIds.menu_toc, 0, this.getResources().getString(StringIds.menu_toc));
        menuItem.setIcon(DrawableIds.ic_menu_toc);
        menuItem.setShowAsAction(2);
        menuItem.setOnMenuItemClickListener(new ReadingActivity$17(this));
        menuItem = menu.add(0, StringIds.menu_settings, 0, this.getResources().getString(StringIds.menu_settings));
        menuItem.setIcon(DrawableIds.ic_menu_settings);
        menuItem.setShowAsAction(2);
        menuItem.setOnMenuItemClickListener(new ReadingActivity$18(this));
        this.searchMenuItem = menu.add(1000, StringIds.menu_search, 0, this.getResources().getString(StringIds.menu_search));
        this.searchMenuItem.setIcon(DrawableIds.ic_menu_search);
        this.searchMenuItem.setShowAsAction(10);
        this.searchMenuItem.setActionProvider(new ReadingActivity$19(this, this));
        this.searchMenuItem.setOnMenuItemClickListener(new ReadingActivity$20(this));
        this.searchMenuItem.setOnActionExpandListener(new ReadingActivity$21(this));
        this.orientationMenuItem = menu.add(0, StringIds.menu_orientation_lock, 0, this.getResources().getString(StringIds.menu_orientation_lock));
        this.orientationMenuItem.setShowAsAction(0);
        this.orientationMenuItem.setCheckable(true);
        // The orientation lock item is visible only when the screen-orientation setting is
        // visible, so S2 devices never show it.
        this.orientationMenuItem.setVisible(this.settings.getScreenOrientationSetting().isVisible());
        this.updateOrientationIcon();
        this.orientationMenuItem.setOnMenuItemClickListener(new ReadingActivity$22(this));
        this.jumpBackMenuItem = menu.add(0, StringIds.menu_jump_back, 0, this.getResources().getString(StringIds.menu_jump_back));
        this.jumpBackMenuItem.setShowAsAction(0);
        this.jumpBackMenuItem.setOnMenuItemClickListener(new ReadingActivity$23(this));
        // Jump back is enabled only when a controller exists and it holds an earlier jump
        // location.
        this.jumpBackMenuItem.setEnabled(this.documentController != null && this.documentController.hasPreviousJumpLocation());
        this.extraMenuItem = menu.add(0, StringIds.menu_return, 0, this.getResources().getString(StringIds.menu_return));
        this.extraMenuItem.setShowAsAction(0);
        this.extraMenuItem.setEnabled(this.isJumpEnabled);
        this.extraMenuItem.setOnMenuItemClickListener(new ReadingActivity$24(this));
        menuItem = menu.add(0, StringIds.menu_book_info, 0, this.getResources().getString(StringIds.menu_book_info));
        menuItem.setIcon(DrawableIds.ic_menu_book_info);
        menuItem.setShowAsAction(0);
        // Book info is enabled only for purchased books.
        menuItem.setEnabled(this.retainedState.book.isIs_purchased());
        menuItem.setOnMenuItemClickListener(new ReadingActivity$25(this));
        menuItem = menu.add(0, StringIds.menu_furthest_read, 0, this.getResources().getString(StringIds.menu_furthest_read));
        menuItem.setIcon(DrawableIds.ic_menu_furthest_read);
        menuItem.setShowAsAction(0);
        menuItem.setOnMenuItemClickListener(new ReadingActivity$26(this));
        menuItem = menu.add(0, StringIds.menu_goto, 0, this.getResources().getString(StringIds.menu_goto));
        menuItem.setIcon(DrawableIds.ic_menu_goto);
        menuItem.setShowAsAction(0);
        menuItem.setOnMenuItemClickListener(new ReadingActivity$27(this));
        // A search that was active before recreation is restored: the other items are hidden and
        // the search view expanded. If expansion is refused now, ReadingActivity$28 is posted to
        // the handler instead.
        if(this.retainedState.actionBarState == ReadingActivity$ActionBarState.Search) {
            this.optionsMenu.setGroupVisible(0, false);
            if(!this.searchMenuItem.expandActionView()) {
                this.messageHandler.post(new ReadingActivity$28(this));
            }
        }

    }

    /**
     * Shown through showDialog under the CannotOpenDialog tag, so it is queued if the window lacks
     * focus.
     */
    final void showCannotOpenDialog(int closeResult) {
        this.showDialog(DialogBuilderFragment.newInstance(new ReadingActivity$35(this, closeResult), false, new ReadingActivity$36(this), null), "CannotOpenDialog");
    }

    /**
     * Shows the queued dialogs once the window has focus. Without focus nothing happens and the
     * queue stays. Each dialog first replaces any fragment already shown under its key.
     */
    private void showDeferredDialogs() {
        if(this.hasWindowFocus()) {
            Iterator iterator = this.retainedState.deferredDialogs.iterator();

            while(iterator.hasNext()) {
                DeferredDialog deferredDialog = (DeferredDialog)iterator.next();
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment fragmentInList = fragmentManager.findFragmentByTag(deferredDialog.key);
                if(fragmentInList != null) {
                    fragmentTransaction.remove(fragmentInList);
                    fragmentTransaction.commit();
                    fragmentTransaction = fragmentManager.beginTransaction();
                }

                Configuration config = this.getResources().getConfiguration();
                // The unsupported-sync dialog is shown only in landscape. In portrait it is
                // dropped, because every entry leaves the queue whether or not it was shown.
                if(!"MarkupSyncUnsupportedDialog".equals(deferredDialog.key) || config.orientation == 2) {
                    deferredDialog.dialog.show(fragmentTransaction, deferredDialog.key);
                }

                iterator.remove();
            }
        }

    }

    /**
     * Shows a dialog under a tag at once if the window has focus, replacing any fragment already
     * under that tag. Otherwise it queues the dialog for showDeferredDialogs, unless a fragment
     * with that tag already exists, in which case the request is dropped.
     */
    private void showDialog(DialogBuilderFragment dialog, String key) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if(!this.hasWindowFocus()) {
            if(fragmentManager.findFragmentByTag(key) == null) {
                this.retainedState.deferredDialogs.add(new DeferredDialog(dialog, key));
            }
        } else {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragmentInList = fragmentManager.findFragmentByTag(key);
            if(fragmentInList != null) {
                fragmentTransaction.remove(fragmentInList);
                fragmentTransaction.commit();
                fragmentTransaction = fragmentManager.beginTransaction();
            }

            dialog.show(fragmentTransaction, key);
        }

    }

    /**
     * Replaces any goto dialog already shown and puts the new one on the back stack so Back pops
     * it. Its instance is retained across recreation, and onAttachFragment reattaches its
     * listener. Opening it also closes any overlay and the action bar.
     */
    final void showGotoDialog() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragmentInList = fragmentManager.findFragmentByTag(ReadingGotoDialog.class.getSimpleName());
        if(fragmentInList != null) {
            fragmentTransaction.remove(fragmentInList);
            fragmentTransaction.commit();
            fragmentTransaction = fragmentManager.beginTransaction();
        }

        fragmentTransaction.addToBackStack((String)null);
        ReadingGotoDialog gotoDialog = ReadingGotoDialog.newInstance(this.documentController, this.isMarkupSupported(), this.isComic());
        gotoDialog.setRetainInstance(true);
        gotoDialog.show(fragmentTransaction, ReadingGotoDialog.class.getSimpleName());
        this.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
    }

    /**
     * Nothing is shown when markup is unsupported, matching applyOtherSettings, which removes this
     * dialog in that case.
     */
    final void showNetworkLocationDialog(int messageText, Object[] params, byte[] positionData) {
        if(this.isMarkupSupported()) {
            this.showDialog(DialogBuilderFragment.newInstance(new ReadingActivity$30(this, messageText, params, positionData), false, null, null), "NetworkLocationDialog");
        }

    }

    /**
     * Shows the orientation hint on the reading view, except on S2, and schedules
     * ReadingActivity$39 for 2.5 seconds later. A repeated call cancels the previous timer, so
     * only the latest call's task runs.
     */
    final void showOrientationChangeOverlay() {
        if(!SessionManager.isS2Device()) {
            this.readingView.setShowOrientationHint(true);
        }

        if(this.orientationHintRunnable != null) {
            this.orientationHintRunnable.cancel();
            this.orientationHintRunnable = null;
        }

        this.orientationHintRunnable = new CancellableRunnable(new ReadingActivity$39(this));
        this.messageHandler.postDelayed(this.orientationHintRunnable, 2500L);
    }

    /**
     * Tagged ReaderOutOfMemoryDialog, and it goes through the same focus queue as the other
     * dialogs.
     */
    private void showOutOfMemoryDialog(String errorText) {
        this.showDialog(DialogBuilderFragment.newInstance(new ReadingActivity$37(this, errorText), false, null, new ReadingActivity$38(this)), "ReaderOutOfMemoryDialog");
    }

    /**
     * The close result and input hint are passed through to the dialog builder ReadingActivity$32.
     */
    final void showPasswordDialog(int closeResult, int inputHint) {
        this.showDialog(DialogBuilderFragment.newInstance(new ReadingActivity$32(this, closeResult, inputHint), false, new ReadingActivity$33(this), null), "ReaderDocumentPasswordDialog");
    }

    private void showRefreshLibraryDialog() {
        this.showDialog(DialogBuilderFragment.newInstance(new ReadingActivity$34(this), false, null, null), "RefreshLibraryDialog");
    }

    /**
     * The toast sits at the bottom, centred. The vertical offset is 144 dp in portrait and
     * 96 dp in landscape, converted with the screen's vertical dpi against a 160 baseline. S2
     * always uses 144 dp and moves the toast left by a quarter of the screen width, e.g. -300 px
     * on a 1200 px wide screen.
     */
    final void showToast(Toast toastMsg) {
        int orientation = this.getResources().getConfiguration().orientation;
        DisplayMetrics display = this.getResources().getDisplayMetrics();
        if(!SessionManager.isS2Device()) {
            if(orientation == 1) {
                toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, Math.round(RenderUtils.convertDPI(144.0F, 160, (int)display.ydpi)));
            } else {
                toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, Math.round(RenderUtils.convertDPI(96.0F, 160, (int)display.ydpi)));
            }
        } else {
            Point screenSize = new Point();
            RenderUtils.getScreenSize(this, screenSize);
            int verticalDpi = Math.round(RenderUtils.convertDPI(144.0F, 160, (int)display.ydpi));
            toastMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -screenSize.x / 4, verticalDpi);
        }

        toastMsg.show();
    }

    /**
     * Checks the stored preference showDialog_UnsupportedDotbookSync, default true. When it is
     * false the dialog is never requested.
     */
    private void showUnsupportedSyncDialog() {
        boolean dlgPrefs = ConfigPreferences.getInstance().getBoolValue("showDialog_UnsupportedDotbookSync", true);
        if(dlgPrefs) {
            this.showDialog(DialogBuilderFragment.newInstance(new ReadingActivity$31(this), false, null, null), "MarkupSyncUnsupportedDialog");
        }

    }

    /**
     * Removes exactly one trailing zero byte by copying into a shorter array, so {7, 0, 0} becomes
     * {7, 0}. Null stays null, and an empty array or one not ending in zero is returned as the
     * same instance.
     */
    final byte[] stripNullTerminator(byte[] value) {
        byte[] result = value;
        if(value == null) {
            result = (byte[])null;
        } else if(value.length != 0 && value[value.length - 1] == 0) {
            result = new byte[value.length - 1];
            System.arraycopy(value, 0, result, 0, value.length - 1);
        }

        return result;
    }

    /**
     * Static accessor that calls openContent with annoID 0.
     */
    static void access$6100(ReadingActivity activity) {
        activity.openContent(0);
    }

    /**
     * Keeps the lock menu item and the view's orientation hint image in step with the setting. An
     * enabled screen-orientation setting means unlocked: the item is unchecked and the listener
     * disabled. A disabled setting means locked: the item is checked and the listener enabled. A
     * landscape configuration picks the landscape images, and any other the portrait ones.
     */
    final void updateOrientationIcon() {
        int orientation = this.getResources().getConfiguration().orientation;
        // Does nothing until both settings and the menu item exist. The listener is changed only
        // while the setting is visible.
        if(this.settings != null && this.orientationMenuItem != null) {
            if(orientation == 2) {
                if(this.settings.getScreenOrientationSetting().isEnabled()) {
                    this.settings.getOrientationHintResourceId().setValue(DrawableIds.orientation_hint_landscape_unlocked, false);
                    this.orientationMenuItem.setIcon(DrawableIds.ic_orientation_landscape_unlocked);
                    this.orientationMenuItem.setChecked(false);
                    if(this.settings.getScreenOrientationSetting().isVisible() && this.orientationListener != null) {
                        this.orientationListener.disable();
                    }
                } else {
                    this.settings.getOrientationHintResourceId().setValue(DrawableIds.orientation_hint_landscape_locked, false);
                    this.orientationMenuItem.setIcon(DrawableIds.ic_orientation_landscape_locked);
                    this.orientationMenuItem.setChecked(true);
                    if(this.settings.getScreenOrientationSetting().isVisible() && this.orientationListener != null) {
                        this.orientationListener.enable();
                    }
                }
            } else if(this.settings.getScreenOrientationSetting().isEnabled()) {
                this.settings.getOrientationHintResourceId().setValue(DrawableIds.orientation_hint_portrait_unlocked, false);
                this.orientationMenuItem.setIcon(DrawableIds.ic_orientation_portrait_unlocked);
                this.orientationMenuItem.setChecked(false);
                if(this.settings.getScreenOrientationSetting().isVisible() && this.orientationListener != null) {
                    this.orientationListener.disable();
                }
            } else {
                this.settings.getOrientationHintResourceId().setValue(DrawableIds.orientation_hint_portrait_locked, false);
                this.orientationMenuItem.setIcon(DrawableIds.ic_orientation_portrait_locked);
                this.orientationMenuItem.setChecked(true);
                if(this.settings.getScreenOrientationSetting().isVisible() && this.orientationListener != null) {
                    this.orientationListener.enable();
                }
            }
        }

    }

    /**
     * 0 is View.VISIBLE. Before initializeUI finds the view this does nothing.
     */
    protected final void showProgress() {
        if(this.progressView != null) {
            this.progressView.setVisibility(0);
        }

    }

    /**
     * Finishing any child activity also finishes the reader.
     */
    @Override
    public void finishFromChild(Activity child) {
        this.finish();
    }

    /**
     * Null until initializeUI has run.
     */
    public DocumentController getDocumentController() {
        return this.documentController;
    }

    /**
     * 8 is View.GONE. Before initializeUI finds the view this does nothing.
     */
    public void hideProgress() {
        if(this.progressView != null) {
            this.progressView.setVisibility(8);
        }

    }

    /**
     * Every attached goto dialog, including one kept through recreation by setRetainInstance, gets
     * a listener bound to this instance.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if(fragment instanceof ReadingGotoDialog) {
            ((ReadingGotoDialog)fragment).setListener(new ReadingActivity$41(this));
        }

        super.onAttachFragment(fragment);
    }

    /**
     * The order of steps matters. Window flags and features are set before initializeUI sets the
     * content view, and the retained and search fragments exist before first-run setup and UI
     * creation read them. First-run work happens only while loadState is 0, so a recreated
     * activity whose retained fragment has moved past 0 goes straight to building the UI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogAdapter.verbose(TAG, "onCreate");
        this.errorHandler.reset();
        // 1024 is FLAG_FULLSCREEN, which hides the status bar.
        this.getWindow().setFlags(1024, 1024);
        this.requestWindowFeature(9L);
        this.initializeWindow();
        SessionManager.getInstance().setContext(this);
        this.retainedState = (ReadingActivity$RetainedStateFragment)this.getSupportFragmentManager().findFragmentByTag(ReadingActivity$RetainedStateFragment.class.getCanonicalName());
        if(this.retainedState == null) {
            this.retainedState = new ReadingActivity$RetainedStateFragment();
            // Added without a view under the class's canonical name, so the lookup above finds it
            // when the activity is recreated.
            this.getSupportFragmentManager().beginTransaction().add(this.retainedState, ReadingActivity$RetainedStateFragment.class.getCanonicalName()).commit();
        }

        if(this.searchFragment == null) {
            this.searchFragment = (ReadingActivity$SearchFragment)this.getSupportFragmentManager().findFragmentByTag(ReadingActivity$SearchFragment.class.getCanonicalName());
            if(this.searchFragment == null) {
                this.searchFragment = new ReadingActivity$SearchFragment();
                this.getSupportFragmentManager().beginTransaction().add(this.searchFragment, ReadingActivity$SearchFragment.class.getCanonicalName()).commit();
            }
        }

        // loadState moves to 1 before initializeFirstRun runs. On failure the store code is
        // cleared and the activity finishes without building any UI.
        if(this.retainedState.loadState == 0) {
            this.retainedState.loadState = 1;
            boolean initialized = this.initializeFirstRun();
            if(!initialized) {
                SessionManager.getInstance().setStoreCode((String)null);
                this.finish();
                return;
            }
        }

        // The sensor comes first so that updateOrientationIcon can find the listener; settings
        // follow the UI because they use the view and the settings panel.
        this.initializeSensor();
        this.initializeUI();
        this.initializeSettings();
    }

    @Override
    public CharSequence onCreateDescription() {
        return null;
    }

    /**
     * The menu is built synchronously, and ReadingActivity$16 is posted to run after this call
     * returns.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LogAdapter.verbose(TAG, "onCreateOptionsMenu");
        this.setupOptionsMenu(menu);
        this.messageHandler.post(new ReadingActivity$16(this));
        return true;
    }

    /**
     * Returning true tells the system the thumbnail is done, so no screenshot of the reader is
     * taken for it.
     */
    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        return true;
    }

    /**
     * Clears the session context and removes the reading view and controller listeners registered
     * in initializeUI, using the same instances. Each step is skipped when its object was never
     * created, as after a failed first run.
     */
    @Override
    protected void onDestroy() {
        LogAdapter.verbose(TAG, "onDestroy");
        SessionManager.getInstance().setContext((Context)null);
        if(this.messageHandler != null) {
            this.messageHandler.destroy();
        }

        if(this.readingView != null) {
            this.readingView.unregisterTouchListener(this.touchListener);
            this.readingView.unregisterSelectionListener(this.textSelectionHandler);
            this.readingView.detach();
        }

        if(this.documentController != null) {
            this.documentController.unregisterListener(this.documentStateListener);
            this.documentController.unregisterListener(this.bookmarkHandler);
            this.documentController.unregisterListener(this.textSelectionHandler);
        }

        super.onDestroy();
    }

    /**
     * Back (key code 4) closes the reader with result 10 only when no overlay and no action bar
     * are shown; otherwise it just hides them. Other keys go to the reading view first and reach
     * default handling only if the view does not consume them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        LogAdapter.verbose(TAG, "onKeyDown: " + event.toString());
        if(keyCode == 4) {
            if(this.stateManager.getOverlayState() == ReadingActivity$OverlayState.Gone && this.stateManager.getActionBarState() == ReadingActivity$ActionBarState.Gone) {
                LogAdapter.debug(TAG, "back key clicked -- returning home");
                RouterActivity.killedByAndroid = false;
                SessionManager.getInstance().setStoreCode((String)null);
                this.cleanupAndClose(10);
            } else {
                this.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
            }
        } else if(!this.readingView.onKeyDown(keyCode, event)) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Only the home button is handled here, closing with result 10. The other items return false
     * because their own click listeners from setupOptionsMenu handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if(item.getItemId() == android.R.id.home) {
            this.cleanupAndClose(10);
            handled = true;
        }

        return handled;
    }

    /**
     * Puts back the user's screen-off timeout saved in onResume, hides the keyboard and the
     * bookmark toast, then saves the position. A failure while saving is logged and never stops
     * super.onPause.
     */
    @Override
    protected void onPause() {
        LogAdapter.verbose(TAG, "onPause");
        android.provider.Settings.System.putInt(this.getContentResolver(), "screen_off_timeout", this.savedScreenOffTimeout);
        if(this.searchFragment != null) {
            this.searchFragment.hideIME();
        }

        if(this.bookmarkHandler != null) {
            this.bookmarkHandler.hideToast();
        }

        try {
            this.onPosUpdateBeforePause();
        } catch (Exception e) {
            LogAdapter.verbose(TAG, "onPause Exception : " + e.toString());
        }

        super.onPause();
    }

    /**
     * Writes the current sync location, read percentage and modified date to the book record and
     * saves it. It also queues a read-position task when the book syncs. Nothing happens until
     * loading has reached loadState 3.
     */
    public void onPosUpdateBeforePause() {
        if(this.retainedState != null && this.retainedState.book != null && this.documentController != null && this.retainedState.loadState >= 3) {
            ILocationModel currentLocation = this.documentController.getState().getSyncLocation();
            if(currentLocation != null) {
                byte[] location = currentLocation.getSerialized();
                double pageNumber = currentLocation.getIntrinsicPage();
                double totalPages = this.documentController.getState().getTotalPageCount();
                double percent = 0.0D;
                // Percent is page divided by total, times 100. It stays 0 for page 1 or an unknown
                // total, and results outside 0 to 100 are clamped. Page 50 of 200 gives 25, stored
                // as read level 25 after rounding.
                if(totalPages > 0.0D && pageNumber > 1.0D) {
                    percent = pageNumber / totalPages * 100.0D;
                }

                if(percent < 0.0D) {
                    percent = 0.0D;
                } else if(percent > 100.0D) {
                    percent = 100.0D;
                }

                // Current and network positions get the same bytes, so a later network position
                // equal to this one is ignored by processNetworkLocation.
                this.retainedState.book.setCurrent_pos(location);
                this.retainedState.book.setNetwork_pos(location);
                this.retainedState.book.setRead_level((int)Math.round(percent));
                if(!TextUtils.isEmpty(this.retainedState.book.getSyncBookId()) && this.isPerformSync()) {
                    // The task payload holds page index 1, the current time in ISO 8601, the
                    // unrounded percent and the location as text. The store reader first
                    // Base64-encodes the bytes (flags 10: URL-safe, no line wrap), so the text
                    // contains no zero byte. The other reader sends the raw bytes up to the last
                    // zero.
                    ReadPosition readPosition = new ReadPosition();
                    readPosition.setBook(this.retainedState.book);
                    readPosition.setPageIndex(1);
                    readPosition.setText(DateUtils.nowIso8601());
                    readPosition.setPercent(percent);
                    if(ReaderAppInfo.getReaderStoreInfo().isStoreReader()) {
                        readPosition.setLocation(this.getPositionString(Base64.encodeToString(location, 10).getBytes()));
                    } else {
                        readPosition.setLocation(this.getPositionString(location));
                    }

                    readPosition.setListener(this.errorHandler);
                    // The position is not sent here; it is handed to ExternalTaskScheduler as an
                    // ExternalTask of kind 8.
                    ExternalTask task = new ExternalTask(8);
                    task.setPayload(readPosition);
                    ExternalTaskScheduler.getInstance().addTask(task);
                }
            }

            // Stamping the modified date makes later opens fail the first-open test in
            // applyEpub3Settings and applyOtherSettings.
            Long time = System.currentTimeMillis();
            this.retainedState.book.setModifieddate(new Timestamp(time.longValue()));
            // A book in state "new" becomes "normal" once it has been read and saved here.
            if(this.retainedState.book.getBook_state().equals("new")) {
                this.retainedState.book.setBook_state("normal");
            }

            BookDbOperation.getInstance().update(this.retainedState.book, true);
        }

    }

    /**
     * The action bar is set up after creation completes, once retainedState holds the title and
     * author.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.initializeActionBar();
    }

    /**
     * Coming back from the background with a loaded book (loadState 3) reinstalls the sync error
     * handler and asks for both syncs again.
     */
    @Override
    protected void onRestart() {
        LogAdapter.verbose(TAG, "onRestart");
        SessionManager.getInstance().setContext(this);
        if(this.retainedState != null && this.retainedState.loadState == 3) {
            this.setupCloudSyncErrorHandling();
            this.requestSyncPagePosition();
            this.requestMarkupSync();
        }

        super.onRestart();
    }

    /**
     * The first resume after a successful first run (loadState 1) moves to loadState 2, loads the
     * stored markup, opens the book and starts both syncs, with markup reaching the controller
     * before the document is opened. Every resume then saves the user's screen-off timeout and
     * sets it to 30 minutes while reading.
     */
    @Override
    protected void onResume() {
        LogAdapter.verbose(TAG, "onResume");
        EntitlementManager.checkAirplaneMode(this.getApplicationContext());
        if(this.retainedState.loadState == 1) {
            this.retainedState.loadState = 2;
            int annotationId;
            try {
                // A missing intent gives -1, which makes openContent use the saved book position.
                annotationId = this.getIntent().getIntExtra("annotationID", -1);
            } catch (NullPointerException e) {
                annotationId = -1;
            }

            this.populateMarkupFromDatabase();
            this.openContent(annotationId);
            this.setupCloudSyncErrorHandling();
            this.requestSyncPagePosition();
            this.requestMarkupSync();
        }

        try {
            this.savedScreenOffTimeout = android.provider.Settings.System.getInt(this.getContentResolver(), "screen_off_timeout");
        } catch (android.provider.Settings.SettingNotFoundException e) {
            LogAdapter.verbose(TAG, "user screen off timeout can't be retrieve.");
            this.savedScreenOffTimeout = 30000;
        }

        if(this.readingView != null) {
            this.readingView.onResume();
        }

        LogAdapter.verbose(TAG, "ScreenTimeoutMillis : " + this.savedScreenOffTimeout);
        android.provider.Settings.System.putInt(this.getContentResolver(), "screen_off_timeout", 1800000);
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The tutorial flag is stored before the tutorial starts, so it is launched only once even
        // if the user leaves it early.
        if(!ConfigPreferences.getInstance().getBoolValue("ShownReadingTutorial", false)) {
            ConfigPreferences.getInstance().setBoolValue("ShownReadingTutorial", true);
            Intent tutorial = new Intent(this, TutorialActivity.class);
            tutorial.putExtra("tutorial.type", "reading");
            this.startActivity(tutorial);
        }

        // The action bar is hidden unless a non-Gone state was saved. The orientation icon and
        // hint are then refreshed.
        if(this.retainedState.actionBarState == null || this.retainedState.actionBarState == ReadingActivity$ActionBarState.Gone) {
            this.getSupportActionBar().hide();
        }

        this.updateOrientationIcon();
        this.showOrientationChangeOverlay();
    }

    /**
     * The orientation listener is disabled and the reading view paused. updateOrientationIcon
     * re-enables the listener in onStart when the orientation is locked.
     */
    @Override
    protected void onStop() {
        LogAdapter.verbose(TAG, "onStop");
        if(this.orientationListener != null) {
            this.orientationListener.disable();
        }

        if(this.readingView != null) {
            this.readingView.onPause();
        }

        super.onStop();
    }

    /**
     * On API level 10 and below, gaining focus also posts ReadingActivity$43 to run after one
     * second. Every gain of focus shows the dialogs queued by showDialog.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(Build.VERSION.SDK_INT <= 10 && hasFocus) {
            this.messageHandler.postDelayed(new ReadingActivity$43(this), 1000L);
        }

        if(hasFocus) {
            this.showDeferredDialogs();
        }

    }

    /**
     * Handles a position received from the network when the user is logged in and the position is
     * present. Before loading reaches loadState 3, the position is wrapped in a message with what
     * 0 and sent to messageHandler 300 ms later. At loadState 4 it is ignored.
     */
    public void processNetworkLocation(ReadingPosition cloudPosition) {
        if(SessionManager.isLoggedIn() && cloudPosition.getPosition() != null) {
            if(this.retainedState.loadState < 3) {
                Message message = new Message();
                message.what = 0;
                message.obj = cloudPosition;
                this.messageHandler.sendMessageDelayed(message, 300L);
            } else if(this.retainedState.loadState != 4) {
                // Otherwise the position is compared with the book's stored position, ignoring one
                // trailing zero byte. Only a different position is passed to isLocationVisible,
                // with ReadingActivity$29 as the listener.
                ReadingActivity$29 visibilityListener = new ReadingActivity$29(this, cloudPosition);
                LogAdapter.verbose(TAG, "received page position from network: " + cloudPosition);
                if(!this.byteArraysMatch(this.retainedState.book.getCurrent_pos(), cloudPosition.getPosition())) {
                    this.documentController.isLocationVisible(cloudPosition.getPosition(), visibilityListener);
                }
            }
        }

    }

    /**
     * Lets other classes post messages to this activity's handler.
     */
    public void sendMessage(Message message) {
        this.messageHandler.sendMessage(message);
    }

    /**
     * Bookmark toggling used by the navigation bar (ReadingActivity$BookmarkHandler).
     */
    public interface IBookmarkController {
        void toggle(IPageModel page);
    }
}
