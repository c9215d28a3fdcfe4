/*
 * Change listener installed on both renderable groups of ReadingRenderer; every change they report
 * becomes a requestRender, which is dropped while no request listener is set.
 */
package com.draratro.drbd.reading2.android;

import com.draratro.drbd.reading2.android.interfaces.IChangeListener;

class ReadingRenderer$4 implements IChangeListener {
	final ReadingRenderer renderer;
	
	ReadingRenderer$4(final ReadingRenderer renderer) {
		this.renderer = renderer;
	}
	
	@Override
	public void onChangedEvent() {
		this.renderer.requestRender();
	}
}
