/*
 * Clears the handler's selection and marks it pending, then closes the overlay only if text
 * selection is the current overlay. Closing goes through setState(Gone, Gone), whose TextSelection
 * hide branch calls hideOverlay and may return the reading view to reading mode.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

class ReadingActivity$TextSelectionHandler$3 implements Runnable {
		final ReadingActivity$TextSelectionHandler handler;

		ReadingActivity$TextSelectionHandler$3(final ReadingActivity$TextSelectionHandler handler) {
			this.handler = handler;
		}

		public void run() {
			handler.selectedText = null;
			handler.locationStart = null;
			handler.locationEnd = null;
			handler.highlight = null;
			handler.pending = true;
            if(handler.activity.stateManager.getOverlayState() == ReadingActivity$OverlayState.TextSelection){
                handler.activity.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
            }
		}
	}
