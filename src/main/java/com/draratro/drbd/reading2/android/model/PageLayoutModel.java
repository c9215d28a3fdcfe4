/*
 * A mutable value object: equality and hash use width, height, dpi and fontScale, and equals
 * accepts any IPageLayoutModel. Defaults are 0 except fontScale, which is 100.
 */
package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.interfaces.IPageLayoutModel;

/**
 * Mutable page layout: size in pixels, screen DPI and font scale in percent. Two layouts are equal
 * when all four values match.
 */
public class PageLayoutModel implements IPageLayoutModel {
	private int width;
	private int height;
	private int dpi;
	private int fontScale = 100;

	public PageLayoutModel() {
	}

	public PageLayoutModel(IPageLayoutModel source) {
		set(source);
	}

	public PageLayoutModel(int width, int height, int dpi, int fontScale) {
		this.width = width;
		this.height = height;
		this.dpi = dpi;
		this.fontScale = fontScale;
	}

	/**
	 * A null source leaves every value as it was, so new PageLayoutModel(null) keeps the defaults.
	 */
	public void set(IPageLayoutModel source) {
		if (source != null) {
			this.width = source.getWidth();
			this.height = source.getHeight();
			// dpi has no setter; it changes only here or through the four-value constructor.
			this.dpi = source.getDPI();
			this.fontScale = source.getFontScale();
		}
	}

	@Override
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public int getDPI() {
		return dpi;
	}

	@Override
	public int getFontScale() {
		return fontScale;
	}

	public void setFontScale(int fontScale) {
		this.fontScale = fontScale;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof IPageLayoutModel)) {
			return false;
		}
		IPageLayoutModel other = (IPageLayoutModel) obj;
		return width == other.getWidth() && height == other.getHeight() && dpi == other.getDPI()
				&& fontScale == other.getFontScale();
	}

	@Override
	public int hashCode() {
		// Example: width 2, height 3, dpi 4, fontScale 100 gives ((2 * 31 + 3) * 31 + 4) * 31 +
		// 100 = 62689.
		return ((width * 31 + height) * 31 + dpi) * 31 + fontScale;
	}
}
