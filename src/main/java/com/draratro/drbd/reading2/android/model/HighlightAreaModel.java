/*
 * Pairs a highlight with the rectangles of its text and reports whether a point lies in any of
 * them.
 */
package com.draratro.drbd.reading2.android.model;

import android.graphics.RectF;

import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;

import java.util.List;

public class HighlightAreaModel {
	private IHighlightModel highlightModel;
	private List<RectF> textAreas;
	
	public HighlightAreaModel() {
	}
	
	/**
	 * The list is kept as given, not copied, so later changes by the caller show here.
	 */
	public HighlightAreaModel(IHighlightModel highlightModel, List<RectF> textAreas) {
		this.highlightModel = highlightModel;
		this.textAreas = textAreas;
	}
	
	/**
	 * Needs textAreas to be non-null, which only the two-argument constructor with a non-null list
	 * provides; an empty list gives false.
	 */
	public boolean contains(float x, float y) {
		for (RectF area : textAreas) {
			if (area.contains(x, y)) {
				return true;
			}
		}
		
		return false;
	}
	
	public IHighlightModel getHighlightModel() {
		return highlightModel;
	}
	
	public List<RectF> getTextAreas() {
		return textAreas;
	}

}
