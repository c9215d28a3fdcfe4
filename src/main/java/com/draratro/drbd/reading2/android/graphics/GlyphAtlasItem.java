/*
 * Holds a glyph's pixel size and its four texture coordinate pairs in a buffer built once and
 * shared by every caller of getTextureCoords.
 */
package com.draratro.drbd.reading2.android.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One glyph of a GlyphAtlas: its size in pixels and its corners in the atlas texture, in the
 * order top-left, bottom-left, top-right, bottom-right.
 */
public class GlyphAtlasItem {
	private final int width;
	private final int height;
	private final FloatBuffer textureCoords;

	GlyphAtlasItem(int width, int height, float left, float top, float right, float bottom) {
		this.width = width;
		this.height = height;
		// Eight floats of four bytes, in a direct buffer with native byte order as OpenGL ES
		// pointer calls take.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(8 * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		textureCoords = byteBuffer.asFloatBuffer();
		textureCoords.put(new float[] { left, top, left, bottom, right, top, right, bottom });
		// Rewinds so readers start at the first coordinate.
		textureCoords.position(0);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public FloatBuffer getTextureCoords() {
		return textureCoords;
	}
}
