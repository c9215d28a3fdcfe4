/*
 * Exposes drawable resource ids of this package's R class as int constants for library code.
 * Constant names use camel case, upper case or the file's own snake_case name. Each one still maps
 * to the file named by the constant in lower case with words split by underscores, so
 * BOOK_INFO_PRESSED_BG is book_info_pressed_bg and coverImage is cover_image. Constants are sorted
 * alphabetically ignoring case, so related images such as the themed bookmark corners are spread
 * apart.
 */
package com.draratro.drbd.mobile.reader.librarycode;

/**
 * Drawables the library code shows; each constant is the R id of the drawable file named after it
 * in lower case, words split by underscores (bookmarkLeftOn: bookmark_left_on).
 */
public final class DrawableIds {
    /**
     * Action bar background and icon, followed by the activity background.
     */
    public static final int actionBarBackground = R.drawable.action_bar_background;
    public static final int actionBarIcon = R.drawable.action_bar_icon;
    public static final int activityBackground = R.drawable.activity_background;
    /**
     * Upper-case names still map to lower-case file names: BOOK_6_GRID_BG is book_6_grid_bg. The 6
     * grid has both a normal and a selected background here, while the 7 grid has only a selected
     * one.
     */
    public static final int BOOK_6_GRID_BG = R.drawable.book_6_grid_bg;
    public static final int BOOK_6_GRID_SELECTED_BG = R.drawable.book_6_grid_selected_bg;
    public static final int BOOK_7_GRID_SELECTED_BG = R.drawable.book_7_grid_selected_bg;
    public static final int BOOK_INFO_NORMAL_BG = R.drawable.book_info_normal_bg;
    public static final int BOOK_INFO_PRESSED_BG = R.drawable.book_info_pressed_bg;
    /**
     * Bookmark images come in four variants, left or right, each on or off, so a caller must
     * choose both a side and a state.
     */
    public static final int bookmarkLeftOff = R.drawable.bookmark_left_off;
    public static final int bookmarkLeftOn = R.drawable.bookmark_left_on;
    public static final int bookmarkRightOff = R.drawable.bookmark_right_off;
    public static final int bookmarkRightOn = R.drawable.bookmark_right_on;
    public static final int bookmarksTabIcon = R.drawable.bookmarks_tab_icon;
    public static final int coverImage = R.drawable.cover_image;
    /**
     * Corner images come in a left and right pair per theme; the night and paper pairs appear
     * further down under their own theme prefixes.
     */
    public static final int day_theme_bookmark_corner_left = R.drawable.day_theme_bookmark_corner_left;
    public static final int day_theme_bookmark_corner_right = R.drawable.day_theme_bookmark_corner_right;
    public static final int defaultTileCover = R.drawable.default_tile_cover;
    public static final int enhancedContentIcon = R.drawable.enhanced_content_icon;
    /**
     * Active and inactive states of the font-size indicator image.
     */
    public static final int font_size_indicator_active = R.drawable.font_size_indicator_active;
    public static final int font_size_indicator_inactive = R.drawable.font_size_indicator_inactive;
    public static final int highlightsTabIcon = R.drawable.highlights_tab_icon;
    public static final int homeBackground = R.drawable.home_background;
    /**
     * Menu icons, which keep the ic_menu_ prefix of their file names.
     */
    public static final int ic_menu_book_info = R.drawable.ic_menu_book_info;
    public static final int ic_menu_furthest_read = R.drawable.ic_menu_furthest_read;
    public static final int ic_menu_goto = R.drawable.ic_menu_goto;
    public static final int ic_menu_search = R.drawable.ic_menu_search;
    public static final int ic_menu_settings = R.drawable.ic_menu_settings;
    public static final int ic_menu_toc = R.drawable.ic_menu_toc;
    /**
     * Orientation icons cover landscape and portrait, each locked and unlocked; the
     * orientation_hint_ images below repeat the same four combinations.
     */
    public static final int ic_orientation_landscape_locked = R.drawable.ic_orientation_landscape_locked;
    public static final int ic_orientation_landscape_unlocked = R.drawable.ic_orientation_landscape_unlocked;
    public static final int ic_orientation_portrait_locked = R.drawable.ic_orientation_portrait_locked;
    public static final int ic_orientation_portrait_unlocked = R.drawable.ic_orientation_portrait_unlocked;
    public static final int m = R.drawable.m;
    public static final int n = R.drawable.n;
    public static final int night_theme_bookmark_corner_left = R.drawable.night_theme_bookmark_corner_left;
    public static final int night_theme_bookmark_corner_right = R.drawable.night_theme_bookmark_corner_right;
    /**
     * Two notification icons: the standard one and a legacy variant.
     */
    public static final int notificationIcon = R.drawable.notification_icon;
    public static final int notificationIconLegacy = R.drawable.notification_icon_legacy;
    public static final int orientation_hint_landscape_locked = R.drawable.orientation_hint_landscape_locked;
    public static final int orientation_hint_landscape_unlocked = R.drawable.orientation_hint_landscape_unlocked;
    public static final int orientation_hint_portrait_locked = R.drawable.orientation_hint_portrait_locked;
    public static final int orientation_hint_portrait_unlocked = R.drawable.orientation_hint_portrait_unlocked;
    public static final int paper_theme_bookmark_corner_left = R.drawable.paper_theme_bookmark_corner_left;
    public static final int paper_theme_bookmark_corner_right = R.drawable.paper_theme_bookmark_corner_right;
    public static final int readAlongIcon = R.drawable.read_along_icon;
    public static final int reading_logo = R.drawable.reading_logo;
    /**
     * Upper-case names that map to lower-case file names, as with the BOOK_ constants above.
     */
    public static final int REFLOWABLE_ENHANCED_DRAWABLE = R.drawable.reflowable_enhanced_drawable;
    public static final int REFLOWABLE_READALONG_DRAWABLE = R.drawable.reflowable_readalong_drawable;
    public static final int S = R.drawable.s;
    /**
     * The selection start handle, end handle and magnifier each have horizontal and vertical
     * variants, six images in all.
     */
    public static final int selection_end_handle_horizontal = R.drawable.selection_end_handle_horizontal;
    public static final int selection_end_handle_vertical = R.drawable.selection_end_handle_vertical;
    public static final int selection_magnifier_horizontal = R.drawable.selection_magnifier_horizontal;
    public static final int selection_magnifier_vertical = R.drawable.selection_magnifier_vertical;
    public static final int selection_start_handle_horizontal = R.drawable.selection_start_handle_horizontal;
    public static final int selection_start_handle_vertical = R.drawable.selection_start_handle_vertical;
    /**
     * Store tile in a normal and a dark variant.
     */
    public static final int storeTile = R.drawable.store_tile;
    public static final int storeTileDark = R.drawable.store_tile_dark;
    /**
     * Tile backgrounds for the normal and selected states.
     */
    public static final int tileBackground = R.drawable.tile_background;
    public static final int tileSelectedBackground = R.drawable.tile_selected_background;
    public static final int tocTabIcon = R.drawable.toc_tab_icon;
    public static final int W = R.drawable.w;
}
