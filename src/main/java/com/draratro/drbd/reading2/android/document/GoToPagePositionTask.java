/*
 * Moves the open document to a fractional page position. The reader converts the position into a
 * location, and the controller's setLocation applies it, with notify passed through to the view
 * notification.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

class GoToPagePositionTask implements Runnable {
	final DocumentController controller;
	/**
	 * Passed unchanged to the reader's position lookup.
	 */
	final double pagePosition;
	final boolean notify;
	
	GoToPagePositionTask(DocumentController controller, double pagePosition, boolean notify) {
		this.controller = controller;
		this.pagePosition = pagePosition;
		this.notify = notify;
	}
	
	@Override
	public void run() {
		if (controller.state.isDocumentOpen()) {
			ILocationModel location = controller.state.reader.getLocationFromPagePosition(pagePosition);
			DocumentController.setLocation(controller, location == null ? null : location, notify);
		}
	}

}
