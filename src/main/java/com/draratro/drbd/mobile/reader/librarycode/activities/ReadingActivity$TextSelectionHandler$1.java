/*
 * Stores a fresh text selection in the handler and shows its overlay. It copies the selected text
 * and the start and end locations, and clears highlight so the selection is not tied to an
 * existing highlight. It also clears the pending flag and passes both points to showOverlay.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.graphics.PointF;

import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

class ReadingActivity$TextSelectionHandler$1 implements Runnable {
		final ReadingActivity$TextSelectionHandler handler;
		final String text;
		final ILocationModel locationStart;
		final ILocationModel locationEnd;
		final PointF p1;
		final PointF p2;

		ReadingActivity$TextSelectionHandler$1(final ReadingActivity$TextSelectionHandler handler, final String text,
				final ILocationModel locationStart, final ILocationModel locationEnd,
				final PointF p1, final PointF p2) {
			this.handler = handler;
			this.text = text;
			this.locationStart = locationStart;
			this.locationEnd = locationEnd;
			this.p1 = p1;
			this.p2 = p2;
		}

		public void run() {
			handler.selectedText = text;
			handler.locationStart = locationStart;
			handler.locationEnd = locationEnd;
			handler.highlight = null;
			handler.pending = false;
			handler.showOverlay(p1, p2);
		}
	}
