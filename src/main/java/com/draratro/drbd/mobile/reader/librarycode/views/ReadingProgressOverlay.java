/*
 * Container view that inflates one of two layouts into itself, chosen by
 * SessionManager.isS2Device. Every constructor runs this inflation.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;

public class ReadingProgressOverlay extends LinearLayout {

	public ReadingProgressOverlay(Context context) {
		this(context, null);
	}

	public ReadingProgressOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ReadingProgressOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Public, so any further call inflates the chosen layout into this view again.
	 */
	public void initialize(Context context) {

		LayoutInflater inflater = LayoutInflater.from(context);
		if (SessionManager.isS2Device() == false) {
			// Inflate the layout
			inflater.inflate(LayoutIds.readingProgressOverlay, this);
		} else {
			// Inflate the layout for S2 devices
			inflater.inflate(LayoutIds.readingProgressOverlayS2, this);
		}
	}
}
