/*
 * The callback type for work that needs the GL object; it receives the GL10 that the surface's
 * thread passes in.
 */
package com.draratro.drbd.reading2.android.graphics;

import javax.microedition.khronos.opengles.GL10;

/**
 * An event queued to a GLSurfaceView that runs on its GL thread with the GL object, once a GL
 * context exists.
 */
public interface GLSurfaceView$RenderableRunnable {
	void run(GL10 gl);
}
