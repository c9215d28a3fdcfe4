/*
 * Makes an existing highlight the handler's current selection and shows its overlay. The selected
 * text is the highlight's title, and the locations come from the highlight itself. The highlight
 * is kept in handler.highlight, whereas ReadingActivity$TextSelectionHandler$1 sets it to null,
 * and the pending flag is cleared.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.graphics.PointF;

import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;

class ReadingActivity$TextSelectionHandler$2 implements Runnable {
		final ReadingActivity$TextSelectionHandler handler;
		final IHighlightModel highlight;
		final PointF p1;
		final PointF p2;

		ReadingActivity$TextSelectionHandler$2(final ReadingActivity$TextSelectionHandler handler, final IHighlightModel highlight, final PointF p1, final PointF p2) {
			this.handler = handler;
			this.highlight = highlight;
			this.p1 = p1;
			this.p2 = p2;
		}

		public void run() {
			handler.selectedText = highlight.getTitle();
			handler.locationStart = highlight.getLocationStart();
			handler.locationEnd = highlight.getLocationEnd();
			handler.highlight = highlight;
			handler.pending = false;
			handler.showOverlay(p1, p2);
		}
	}
