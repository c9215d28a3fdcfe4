/*
 * Callbacks for a render surface being created and resized to w by h.
 */
package com.draratro.drbd.reading2.android.interfaces;

public interface IRenderSurfaceListener {
	void onSurfaceCreated();
	void onSurfaceChanged(int w, int h);
}
