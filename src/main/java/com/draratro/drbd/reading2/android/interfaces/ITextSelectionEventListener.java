/*
 * Callbacks for a text selection while it changes and when it completes, and for text or an
 * existing highlight being selected; the two selection callbacks get the screen points of the
 * start and end and return a boolean.
 */
package com.draratro.drbd.reading2.android.interfaces;

import android.graphics.PointF;

public interface ITextSelectionEventListener {
	void onSelectionComplete();
	void onSelectionChanging();

	boolean onTextSelected(String selectedText, PointF selectionScreenStart, PointF selectionScreenEnd, ILocationModel locationStart, ILocationModel locationEnd);
	boolean onHighlightSelected(PointF selectionScreenStart, PointF selectionScreenEnd, IHighlightModel highlight);
}
