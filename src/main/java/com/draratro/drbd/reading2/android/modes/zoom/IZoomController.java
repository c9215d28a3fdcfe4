/*
 * Interface through which animations change the zoomed view's scale and offset; beginChange and
 * endChange bracket a group of such calls.
 */
package com.draratro.drbd.reading2.android.modes.zoom;

public interface IZoomController {
	
	void beginChange();

	void endChange();
	
	void setOffset(float x, float y, boolean clampToBoundaries);
	
	void setScale(float scale, boolean clampToBoundaries);
	
	void translate(float translateX, float translateY, boolean clampToBoundaries);
}
