/*
 * Stores four margin rectangles, one per page count and orientation, and hands them out as they
 * are.
 */
package com.draratro.drbd.reading2.android.model;

import android.graphics.RectF;

/**
 * Page margins for one and two visible pages, in portrait and landscape. Each side is given in
 * the units the page renderer uses; all are 0 until set.
 */
public class PageMargins {
	/**
	 * Final and changed in place by the setters, so a RectF returned by a getter shows later
	 * settings, and a caller that changes it changes the stored margins.
	 */
	private final RectF onePageLandscapeMargins = new RectF();
	private final RectF onePagePortraitMargins = new RectF();
	private final RectF twoPageLandscapeMargins = new RectF();
	private final RectF twoPagePortraitMargins = new RectF();

	public PageMargins() {
	}

	public RectF getOnePageLandscapeMargins() {
		return onePageLandscapeMargins;
	}

	public void setOnePageLandscapeMargins(float left, float top, float right, float bottom) {
		// RectF.set takes the sides in left, top, right, bottom order, matching these parameters.
		onePageLandscapeMargins.set(left, top, right, bottom);
	}

	public RectF getOnePagePortraitMargins() {
		return onePagePortraitMargins;
	}

	public void setOnePagePortraitMargins(float left, float top, float right, float bottom) {
		onePagePortraitMargins.set(left, top, right, bottom);
	}

	public RectF getTwoPageLandscapeMargins() {
		return twoPageLandscapeMargins;
	}

	public void setTwoPageLandscapeMargins(float left, float top, float right, float bottom) {
		twoPageLandscapeMargins.set(left, top, right, bottom);
	}

	public RectF getTwoPagePortraitMargins() {
		return twoPagePortraitMargins;
	}

	public void setTwoPagePortraitMargins(float left, float top, float right, float bottom) {
		twoPagePortraitMargins.set(left, top, right, bottom);
	}
}
