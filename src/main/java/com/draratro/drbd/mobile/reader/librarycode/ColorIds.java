/*
 * Exposes color resource ids of this package's R class as int constants, one per color. They are
 * grouped into day, night and paper reading themes plus a few colors without a theme prefix. Each
 * constant holds a resource id, not a color value, so the color itself must still be read from
 * resources.
 */
package com.draratro.drbd.mobile.reader.librarycode;

/**
 * Colours the library code reads; each constant is the R id of the colour of the same name.
 */
public final class ColorIds {
    public static final int action_bar_background = R.color.action_bar_background;
    /**
     * Day theme set: background, binding, paper and three page-peel colors. Unlike the night and
     * paper sets, it has no text or link color here.
     */
    public static final int day_theme_background = R.color.day_theme_background;
    public static final int day_theme_binding = R.color.day_theme_binding;
    public static final int day_theme_paper = R.color.day_theme_paper;
    public static final int day_theme_peel_background = R.color.day_theme_peel_background;
    public static final int day_theme_peel_inner_shadow = R.color.day_theme_peel_inner_shadow;
    public static final int day_theme_peel_outer_shadow = R.color.day_theme_peel_outer_shadow;
    /**
     * The highlight, link highlight, search highlight and selection colors carry no theme prefix.
     */
    public static final int highlight = R.color.highlight;
    public static final int link_highlight = R.color.link_highlight;
    /**
     * Night theme set, which adds link and text colors to the entries of the day set.
     */
    public static final int night_theme_background = R.color.night_theme_background;
    public static final int night_theme_binding = R.color.night_theme_binding;
    public static final int night_theme_link = R.color.night_theme_link;
    public static final int night_theme_paper = R.color.night_theme_paper;
    public static final int night_theme_peel_background = R.color.night_theme_peel_background;
    public static final int night_theme_peel_inner_shadow = R.color.night_theme_peel_inner_shadow;
    public static final int night_theme_peel_outer_shadow = R.color.night_theme_peel_outer_shadow;
    public static final int night_theme_text = R.color.night_theme_text;
    /**
     * Paper theme set, with the same entries as the night set.
     */
    public static final int paper_theme_background = R.color.paper_theme_background;
    public static final int paper_theme_binding = R.color.paper_theme_binding;
    public static final int paper_theme_link = R.color.paper_theme_link;
    public static final int paper_theme_paper = R.color.paper_theme_paper;
    public static final int paper_theme_peel_background = R.color.paper_theme_peel_background;
    public static final int paper_theme_peel_inner_shadow = R.color.paper_theme_peel_inner_shadow;
    public static final int paper_theme_peel_outer_shadow = R.color.paper_theme_peel_outer_shadow;
    public static final int paper_theme_text = R.color.paper_theme_text;
    public static final int search_highlight = R.color.search_highlight;
    public static final int selection = R.color.selection;
}
