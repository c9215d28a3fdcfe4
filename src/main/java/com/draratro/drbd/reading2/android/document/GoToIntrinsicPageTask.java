/*
 * Moves the open document to a page given by its intrinsic page index. The reader converts the
 * index into a location, and the controller's setLocation applies it, with notify passed through.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

class GoToIntrinsicPageTask implements Runnable {
	final DocumentController controller;
	final int pageIndex;
	final boolean notify;
	
	GoToIntrinsicPageTask(DocumentController controller, int pageIndex, boolean notify) {
		this.controller = controller;
		this.pageIndex = pageIndex;
		this.notify = notify;
	}
	
	@Override
	public void run() {
		if (controller.state.isDocumentOpen()) {
			ILocationModel location = controller.state.reader.getLocationFromIntrinsicPage(pageIndex);
			// A null location from the reader is handed on as null.
			DocumentController.setLocation(controller, location == null ? null : location, notify);
		}
	}

}
