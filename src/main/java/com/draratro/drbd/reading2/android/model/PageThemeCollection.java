/*
 * Keeps themes in the order added; each lookup walks them and returns the first match, so with
 * duplicates the earlier theme wins.
 */
package com.draratro.drbd.reading2.android.model;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * The page themes offered to the reader, looked up by stored name, string resource id or display
 * text.
 */
public class PageThemeCollection {
	private final List<PageThemeModel> themes = new ArrayList<PageThemeModel>();

	public PageThemeCollection() {
	}

	public void add(PageThemeModel theme) {
		themes.add(theme);
	}

	/**
	 * The theme stored under name, or null.
	 */
	public PageThemeModel getByCommonName(String name) {
		for (PageThemeModel theme : themes) {
			if (theme.getName().equals(name)) {
				return theme;
			}
		}
		return null;
	}

	/**
	 * The theme whose display name has this string resource id, or null.
	 */
	public PageThemeModel getByResourceId(int resourceId) {
		for (PageThemeModel theme : themes) {
			if (theme.getId() == resourceId) {
				return theme;
			}
		}
		return null;
	}

	/**
	 * The theme whose display name, read from resources, is text; null when none matches.
	 */
	public PageThemeModel getByResourceName(Resources resources, String text) {
		for (PageThemeModel theme : themes) {
			// Each theme's id is looked up as a string resource in the current configuration, and
			// the comparison is exact and case-sensitive, so text must be the localized string as
			// shown.
			if (resources.getString(theme.getId()).equals(text)) {
				return theme;
			}
		}
		return null;
	}
}
