/*
 * Requests a renderer can pass on: queue a renderer runnable or a plain runnable, mark the view
 * dirty, or switch to an int render mode.
 */
package com.draratro.drbd.reading2.android.interfaces;

import com.draratro.drbd.reading2.android.graphics.GLSurfaceView$RenderableRunnable;

public interface IRendererRequestListener {
	void onRendererEnqueueRendererEvent(GLSurfaceView$RenderableRunnable runnable);
	void onRendererEnqueueEvent(Runnable runnable);
	void onRendererDirtyEvent();
	void onRendererModeChangedEvent(int renderMode);
}
