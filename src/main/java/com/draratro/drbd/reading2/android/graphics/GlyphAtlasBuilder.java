/*
 * Setters only record settings; build reads them all at once, measures each glyph with the same
 * Paint, packs glyphs left to right in rows of one fixed height with a one-pixel gap, and records
 * each glyph's rectangle as texture coordinates from 0 to 1.
 */
package com.draratro.drbd.reading2.android.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.microedition.khronos.opengles.GL10;

/**
 * Builds a GlyphAtlas: draws each added glyph once into a bitmap of the set size, row by row, and
 * queues the bitmap for upload as the atlas texture. Glyphs that no longer fit are left out.
 */
public class GlyphAtlasBuilder {
	/**
	 * A TreeSet sorts by character value and drops repeats, so the layout order is the same
	 * however the text was added.
	 */
	private final TreeSet<Character> glyphs = new TreeSet<Character>();
	private boolean antiAlias;
	private int backgroundColor;
	private int fontColor = 0xff000000;
	private int fontSize = 12;
	private int width = 256;
	private int height = 256;
	private Typeface typeface = Typeface.DEFAULT;

	public void addGlyphs(String text) {
		for (int i = 0; i < text.length(); i++) {
			glyphs.add(Character.valueOf(text.charAt(i)));
		}
	}

	public void setAntiAlias(boolean antiAlias) {
		this.antiAlias = antiAlias;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public GlyphAtlas build() {
		final Paint paint = new Paint();
		paint.setAntiAlias(antiAlias);
		paint.setColor(fontColor);
		paint.setTextSize(fontSize);
		paint.setTypeface(typeface);
		final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// One height for every row and glyph, from the font's top to its bottom extent.
		final int rowHeight = metrics.bottom - metrics.top;

		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(backgroundColor);
		final Canvas canvas = new Canvas(bitmap);
		final Map<Character, GlyphAtlasItem> items = new HashMap<Character, GlyphAtlasItem>();

		int x = 0;
		int y = 0;
		final char[] text = new char[1];
		for (Character glyph : glyphs) {
			text[0] = glyph.charValue();
			final int glyphWidth = (int) Math.ceil(paint.measureText(text, 0, 1));
			// Wraps to a new row: with width 256, a glyph 10 wide at x 250 would end at 260, so it
			// starts at x 0 one row plus one pixel lower.
			if (x + glyphWidth > width) {
				x = 0;
				y += rowHeight + 1;
			}
			// Breaking, not skipping, drops this glyph and all after it, even narrower ones.
			if (glyphWidth > width || y + rowHeight > height) {
				break;
			}
			// metrics.top is negative, so the baseline sits below y and the glyph's top edge lands
			// at y.
			canvas.drawText(text, 0, 1, x, y - metrics.top, paint);
			items.put(glyph, new GlyphAtlasItem(glyphWidth, rowHeight, x / (float) width, y / (float) height,
					(x + glyphWidth) / (float) width, (y + rowHeight) / (float) height));
			x += glyphWidth + 1;
		}

		final Texture texture = new Texture();
		texture.setFilters(GL10.GL_LINEAR, GL10.GL_LINEAR);
		TextureManager.instance().updateTexture("glyphAtlas", texture, bitmap, true);
		return new GlyphAtlas(texture, items);
	}
}
