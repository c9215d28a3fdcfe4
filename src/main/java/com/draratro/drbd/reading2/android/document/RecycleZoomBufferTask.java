/*
 * Returns a zoom render buffer to the shared render buffer pool through the outer page-area task's
 * controller. RenderPageAreaTask either runs it directly or hands it to the page along with the
 * buffer.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.graphics.RenderBuffer;

class RecycleZoomBufferTask implements Runnable {
	final RenderPageAreaTask outer;
	final RenderBuffer buffer;
	
	RecycleZoomBufferTask(RenderPageAreaTask outer, RenderBuffer buffer) {
		this.outer = outer;
		this.buffer = buffer;
	}
	
	@Override
	public void run() {
		outer.controller.state.getRenderBufferPool().checkIn(buffer);
	}
}
