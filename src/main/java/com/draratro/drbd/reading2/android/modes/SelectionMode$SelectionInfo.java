/*
 * Holds one selection merged across the current pages, as SelectionMode.getSelectionInfo builds it
 * and its listener reports it. The MIN_VALUE start fields mark start values not yet taken from a
 * page. The MAX_VALUE end fields are placeholders that later pages overwrite.
 */
package com.draratro.drbd.reading2.android.modes;

import com.draratro.drbd.reading2.android.ReadingEnums;
import android.graphics.PointF;
import android.graphics.RectF;

import com.draratro.drbd.reading2.android.ReadingEnums.TextOrientationEnum;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;

import java.util.ArrayList;
import java.util.List;

final class SelectionMode$SelectionInfo {
	/**
	 * Page texts joined with single spaces; it stays empty when no page has selected text.
	 */
	public String text = "";
	public IPageModel startPage = null;
	public ILocationModel startLocation = null; 
	public IPageModel endPage = null;
	public ILocationModel endLocation = null;
	/**
	 * Becomes Mixed once two selected pages report different orientations.
	 */
	public ReadingEnums.TextOrientationEnum orientation = ReadingEnums.TextOrientationEnum.Horizontal;
	/**
	 * Float.MIN_VALUE in x means unset; getSelectionInfo fills this from the first page that has
	 * selected areas.
	 */
	public PointF startHandlePosition = new PointF(Float.MIN_VALUE, Float.MIN_VALUE);
	public PointF endHandlePosition = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
	/**
	 * Start and end points in content coordinates; the start comes from the first selected page
	 * and the end from the last.
	 */
	public PointF startPoint = new PointF(Float.MIN_VALUE, Float.MIN_VALUE);
	public PointF endPoint = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
	/**
	 * Selected text areas of every page, already converted to content coordinates.
	 */
	public List<RectF> rectangles = new ArrayList<RectF>();
	@Override
	public final String toString() {
		return "selectedText: " + text;
	}
	
}
