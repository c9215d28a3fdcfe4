/*
 * Clears the handler's selection without marking it pending, then closes the overlay through
 * setState(Gone, Gone) only when text selection is the current overlay. It matches
 * ReadingActivity$TextSelectionHandler$3 except that pending ends false instead of true.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

class ReadingActivity$TextSelectionHandler$5 implements Runnable {
		final ReadingActivity$TextSelectionHandler handler;

		ReadingActivity$TextSelectionHandler$5(final ReadingActivity$TextSelectionHandler handler) {
			this.handler = handler;
		}

		public void run() {
			handler.selectedText = null;
			handler.locationStart = null;
			handler.locationEnd = null;
			handler.highlight = null;
			handler.pending = false;
            if(handler.activity.stateManager.getOverlayState() == ReadingActivity$OverlayState.TextSelection){
                handler.activity.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
            }
		}
	}
