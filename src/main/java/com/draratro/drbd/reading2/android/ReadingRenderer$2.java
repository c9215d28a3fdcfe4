/*
 * Runnable posted to a surface listener's Handler by ReadingRenderer.onSurfaceCreated, so that
 * listener's callback runs on the handler's thread rather than the GL thread.
 */
package com.draratro.drbd.reading2.android;

import com.draratro.drbd.reading2.android.interfaces.IRenderSurfaceListener;

class ReadingRenderer$2 implements Runnable {
	final ReadingRenderer renderer;
	final IRenderSurfaceListener listener;
	
	ReadingRenderer$2(final ReadingRenderer renderer, final IRenderSurfaceListener listener) {
		this.renderer = renderer;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		this.listener.onSurfaceCreated();
	}
}
