/*
 * A link to a URL with the screen rectangles it covers; contains reports whether a point lies in
 * any of them, so with no areas it returns false.
 */
package com.draratro.drbd.reading2.android.model;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class ExternalLinkModel {
	private String url;

	private final List<RectF> areas = new ArrayList<RectF>();
	
	public boolean contains(float x, float y) {
		for (RectF area : areas) {
			if (area.contains(x, y)) {  //Point in Rect
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the live list, so a caller's changes to it affect contains.
	 */
	public List<RectF> getAreas() {
		return areas;
	}
	
	public String getUrl() {
		return url;
	}

	public void setAreas(List<RectF> areas) {
		// Returns early when the caller passes back the list from getAreas, since clearing first
		// would empty that same list before it is copied.
		if (areas == this.areas) {
			return;
		}
		this.areas.clear();
		
		if (areas != null) {
			this.areas.addAll(areas);
		}
		
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

}
