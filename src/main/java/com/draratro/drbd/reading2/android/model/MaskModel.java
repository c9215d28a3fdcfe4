/*
 * A plain holder filled through its setters; none of them checks values, and every field stays
 * null or false until set.
 */
package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IMaskModel;

/**
 * A mask over a text range of a page. Tapping its link shows the opposite of its initial
 * visibility.
 */
public class MaskModel implements IMaskModel {
	private String id;
	/**
	 * Start and end locations are kept as given; nothing here checks that start comes before end.
	 */
	private ILocationModel locationStart;
	private ILocationModel locationEnd;
	private Color color;
	/**
	 * The current state, changed through setVisible; initiallyVisible is stored apart so the
	 * starting state stays known after it changes.
	 */
	private boolean visible;
	private boolean initiallyVisible;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public ILocationModel getLocationStart() {
		return locationStart;
	}

	public void setLocationStart(ILocationModel locationStart) {
		this.locationStart = locationStart;
	}

	@Override
	public ILocationModel getLocationEnd() {
		return locationEnd;
	}

	public void setLocationEnd(ILocationModel locationEnd) {
		this.locationEnd = locationEnd;
	}

	@Override
	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean wasInitiallyVisible() {
		return initiallyVisible;
	}

	public void setInitiallyVisible(boolean initiallyVisible) {
		this.initiallyVisible = initiallyVisible;
	}
}
