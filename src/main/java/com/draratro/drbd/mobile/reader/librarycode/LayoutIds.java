/*
 * Exposes layout resource ids of this package's R class as int constants for library code to
 * inflate. Names mix camel case, upper case and snake case. Each one maps to the layout file named
 * by the constant in lower case with words split by underscores, so GRIDLIST is gridlist and
 * sdCardInsert is sd_card_insert. Constants are sorted alphabetically ignoring case, so layouts of
 * one screen can be spread apart.
 */
package com.draratro.drbd.mobile.reader.librarycode;

/**
 * Layouts the library code inflates; each constant is the R id of the layout file named after it
 * in lower case, words split by underscores (readingGotoDialog: reading_goto_dialog).
 */
public final class LayoutIds {
    public static final int about_fragment = R.layout.about_fragment;
    public static final int actionbar_multi_select = R.layout.actionbar_multi_select;
    /**
     * activation_dialog and activations_fragment differ by one letter but are separate layouts.
     */
    public static final int activation_dialog = R.layout.activation_dialog;
    public static final int activations_fragment = R.layout.activations_fragment;
    public static final int ai = R.layout.ai;
    public static final int bookmarkItem = R.layout.bookmark_item;
    /**
     * Upper-case names map to lower-case files: BOOKSHELFVIEW is bookshelfview, and GRIDLIST,
     * GROUPGRID and RECOMMENDATIONLIST below follow the same rule.
     */
    public static final int BOOKSHELFVIEW = R.layout.bookshelfview;
    public static final int comboSplash = R.layout.combo_splash;
    public static final int contentDlDialog = R.layout.content_dl_dialog;
    public static final int e = R.layout.e;
    public static final int entitlementsProgressBar = R.layout.entitlements_progress_bar;
    public static final int error_dialog = R.layout.error_dialog;
    public static final int eulaActivity = R.layout.eula_activity;
    public static final int F = R.layout.f;
    public static final int general_fragment = R.layout.general_fragment;
    public static final int googleAnalyticsOptionDialog = R.layout.google_analytics_option_dialog;
    public static final int gotoPage = R.layout.goto_page;
    public static final int GRIDLIST = R.layout.gridlist;
    public static final int GROUPGRID = R.layout.groupgrid;
    public static final int highlightItem = R.layout.highlight_item;
    public static final int homeActivity = R.layout.home_activity;
    public static final int itemDetailsLayout = R.layout.item_details_layout;
    public static final int j = R.layout.j;
    public static final int L = R.layout.l;
    public static final int legalLayout = R.layout.legal_layout;
    public static final int library_view = R.layout.library_view;
    public static final int popup_audio_book = R.layout.popup_audio_book;
    public static final int reader_store_region_fragment = R.layout.reader_store_region_fragment;
    /**
     * Reading-screen layouts share the reading_ file prefix, but some constants are in snake_case
     * and others in camel case, so look each one up by its file name.
     */
    public static final int reading_activity = R.layout.reading_activity;
    public static final int reading_search_view = R.layout.reading_search_view;
    public static final int reading_settings_panel = R.layout.reading_settings_panel;
    public static final int readingEndOfPublicationBar = R.layout.reading_end_of_publication_bar;
    public static final int readingGotoDialog = R.layout.reading_goto_dialog;
    public static final int readingGotoTab = R.layout.reading_goto_tab;
    public static final int readingNavigationBar = R.layout.reading_navigation_bar;
    /**
     * The S2 variants of the navigation bar and progress overlay are separate files,
     * reading_navigation_bar_s2 and reading_progress_overlay_s2, next to the plain ones.
     */
    public static final int readingNavigationBarS2 = R.layout.reading_navigation_bar_s2;
    public static final int readingProgressOverlay = R.layout.reading_progress_overlay;
    public static final int readingProgressOverlayS2 = R.layout.reading_progress_overlay_s2;
    public static final int readingTextSelectionBar = R.layout.reading_text_selection_bar;
    public static final int RECOMMENDATIONLIST = R.layout.recommendationlist;
    /**
     * Region radio button and region settings dialog.
     */
    public static final int regionRadioButton = R.layout.region_radio_button;
    public static final int regionSettingsDialog = R.layout.region_settings_dialog;
    public static final int rotate_animation_view = R.layout.rotate_animation_view;
    /**
     * Two SD card layouts: a check dialog and an insert screen.
     */
    public static final int sdCardCheckDialog = R.layout.sd_card_check_dialog;
    public static final int sdCardInsert = R.layout.sd_card_insert;
    /**
     * Search layouts: the action view, a result item and the result panel.
     */
    public static final int search_actionview = R.layout.search_actionview;
    public static final int search_result_item = R.layout.search_result_item;
    public static final int search_result_panel = R.layout.search_result_panel;
    /**
     * Sign-in and sign-out fragments, followed by two reminder layouts, one with "continue" in its
     * name.
     */
    public static final int sign_in_fragment = R.layout.sign_in_fragment;
    public static final int sign_out_fragment = R.layout.sign_out_fragment;
    public static final int signInReminder = R.layout.sign_in_reminder;
    public static final int signInReminderWithContinue = R.layout.sign_in_reminder_with_continue;
    public static final int splash = R.layout.splash;
    public static final int syncDialog = R.layout.sync_dialog;
    public static final int tileView = R.layout.tile_view;
    public static final int tocItem = R.layout.toc_item;
    public static final int tutorial = R.layout.tutorial;
    public static final int upgradeLayout = R.layout.upgrade_layout;
    public static final int viewPagerLayout = R.layout.view_pager_layout;
    public static final int web_store_activity = R.layout.web_store_activity;
}
