/*
 * Holds the rectangles an image covers in a public list that callers can change directly or
 * through getImageAreas, and reports whether a point lies in any of them.
 */
package com.draratro.drbd.reading2.android.model;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class ImageModel {
	public final List<RectF> imageAreas = new ArrayList<RectF>();
	
	public boolean contains(float x, float y) {
		for (RectF area : imageAreas) {
			if (area.contains(x, y)) {  //Point in Rect
				return true;
			}
		}
		
		return false;
	}

	public List<RectF> getImageAreas() {
		return imageAreas;
	}

}
