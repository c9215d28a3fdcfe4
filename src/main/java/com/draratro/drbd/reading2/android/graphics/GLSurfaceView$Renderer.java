/*
 * The three callbacks a GLSurfaceView makes into its renderer: one when a surface is created with
 * the chosen EGLConfig, one with its new width and height, and one for each frame drawn.
 */
package com.draratro.drbd.reading2.android.graphics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the frames of a GLSurfaceView; every call comes on its GL thread.
 */
public interface GLSurfaceView$Renderer {
	void onSurfaceCreated(GL10 gl, EGLConfig config);

	void onSurfaceChanged(GL10 gl, int width, int height);

	void onDrawFrame(GL10 gl);
}
