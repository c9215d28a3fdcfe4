/*
 * Render-thread task queued by ReadingRenderer.processTextures. It has the shared TextureManager
 * process textures only when a GL context is supplied and the renderer is Idle.
 */
package com.draratro.drbd.reading2.android;

import com.draratro.drbd.reading2.android.graphics.GLSurfaceView$RenderableRunnable;
import com.draratro.drbd.reading2.android.graphics.TextureManager;

import javax.microedition.khronos.opengles.GL10;

class ReadingRenderer$1 implements GLSurfaceView$RenderableRunnable {
	final ReadingRenderer renderer;
	
	ReadingRenderer$1(final ReadingRenderer renderer) {
		this.renderer = renderer;
	}
	
	@Override
	public void run(final GL10 gl) {
		// The state is read when the task runs, not when it was queued, so a pause in between
		// makes the task do nothing.
		if (this.renderer.state == ReadingRenderer$RendererState.Idle && gl != null) {
			TextureManager.instance().processTextures(gl, true);
		}
	}
}
