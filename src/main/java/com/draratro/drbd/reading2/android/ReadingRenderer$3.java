/*
 * Runnable posted to a surface listener's Handler by ReadingRenderer's surface-changed dispatch,
 * so that listener's onSurfaceChanged runs on the handler's thread with the size captured at
 * posting.
 */
package com.draratro.drbd.reading2.android;

import com.draratro.drbd.reading2.android.interfaces.IRenderSurfaceListener;

class ReadingRenderer$3 implements Runnable {
	final ReadingRenderer renderer;
	final IRenderSurfaceListener listener;
	/**
	 * Width and height are copied when the task is built, so a later resize cannot change what
	 * this callback reports.
	 */
	final int width;
	final int height;
	
	ReadingRenderer$3(final ReadingRenderer renderer, final IRenderSurfaceListener listener, final int width, final int height) {
		this.renderer = renderer;
		this.listener = listener;
		this.width = width;
		this.height = height;
	}
	
	@Override
	public void run() {
		this.listener.onSurfaceChanged(this.width, this.height);
	}
}
