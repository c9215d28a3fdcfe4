package com.draratro.drbd.reading2.android.document;

import android.graphics.RectF;

import com.draratro.drbd.reading2.android.ReaderErrors.DocumentRenderErrors;
import com.draratro.drbd.reading2.android.graphics.RenderBuffer;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.model.PageModel;
import com.draratro.drbd.reading2.android.utils.Logger;

/**
 * Renders a zoomed area of a page into a pooled buffer and hands the result to pageModel only if
 * the page is still current.
 */
class RenderPageAreaTask implements Runnable {
	final DocumentController controller;
	final PageModel page;
	final RectF area;
	final float zoomScale;
	final IPageModel pageModel;
	
	RenderPageAreaTask(DocumentController controller, PageModel page, RectF area, float zoomScale, IPageModel pageModel) {
		this.controller = controller;
		this.page = page;
		this.area = area;
		this.zoomScale = zoomScale;
		this.pageModel = pageModel;
	}
	
	@Override
	public void run() {
		// Cleared at the start, so only a cancellation raised while this task runs is seen.
		controller.state.setPageAreaRenderCancelled(false);
		if (controller.state.isDocumentOpen()) {
			boolean done = false;
			boolean onCurrentPage;
			
			synchronized (controller.state) {
				onCurrentPage = controller.state.getPagesCurrent().hasPage(page);
			}
			
			if (!onCurrentPage) {
				// The page is no longer among the current pages, so a zoom
				// request for the page is no longer relevant. Ignore the request.
			} else {
				// The request is dropped, with a log line, when the pool yields no buffer.
				RenderBuffer renderBuffer = controller.state.getRenderBufferPool().checkOut(true);
				if (renderBuffer == null) {
					Logger.v(DocumentController.logTag, "Render page area impossible without buffer");
				} else {
					// If rendering fails or the render area is cancelled, the
					// buffer can be checked in directly. If rendering succeeds,
					// the buffer is handed to the page together with the
					// checkin task, because it is now also referenced by the
					// zoomed render buffer of the page.
					Runnable checkinTask = new RecycleZoomBufferTask(this, renderBuffer);

					if (!controller.state.isPageAreaRenderCancelled()) {
						// Only render if it has not been cancelled.
						controller.state.setRenderState(DocumentControllerState$RenderState.PageArea);
						DocumentRenderErrors result = controller.state.document.renderPageArea(
							page,
							area, 
							zoomScale, 
							renderBuffer
						);
						controller.state.setRenderState(DocumentControllerState$RenderState.Idle);

						// Checked again because cancellation can arrive during renderPageArea.
						if (result != DocumentRenderErrors.None || controller.state.isPageAreaRenderCancelled()) {
							// If rendering failed or was cancelled, there is no
							// need to apply a render buffer.
						} else {
							// The page area was successfully rendered.
							// Remember the new render buffer for this page.
							synchronized (controller.state) {
								// Checked again under the lock because the current pages can
								// change while rendering.
								if (controller.state.getPagesCurrent().hasPage(page)) {
									// Apply the result only if the page is still current.
									((PageModel) pageModel).setZoomArea(area);
									((PageModel) pageModel).setZoomScale(page.getZoomScale());
									((PageModel) pageModel).setZoomSurface(page.getZoomSurface());
									((PageModel) pageModel).applyZoomedRenderBuffer(renderBuffer, checkinTask);
									done = true;
								}
								// The zoom surface is released whenever the result was not
								// applied.
								if (!done && page.getZoomSurface() != null) {
									// Page surface needs to be released if page is not the current page anymore.
									page.getZoomSurface().release();									
								}
							}
						}
					}
					
					// If the render buffer was not applied to the page, check 
					// the buffer in directly.
					if (!done) {
						// Every path that did not hand the buffer to the page returns it here, so
						// it goes back to the pool exactly once.
						checkinTask.run();
					}
				}
			}
		}
	}
}
