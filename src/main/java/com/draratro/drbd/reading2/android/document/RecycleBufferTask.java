package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.graphics.RenderBuffer;

/* Returns a page group render buffer to the render buffer pool.
 */
class RecycleBufferTask implements Runnable {
	final RenderPageGroupTask outer;
	final RenderBuffer buffer;
	
	RecycleBufferTask(RenderPageGroupTask outer, RenderBuffer buffer) {
		this.outer = outer;
		this.buffer = buffer;
	}
	
	@Override
	public void run() {
		// The outer task is used only to reach the controller's render buffer pool.
		outer.controller.state.getRenderBufferPool().checkIn(buffer);
	}
}
