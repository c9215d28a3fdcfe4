/*
 * prepare sizes the memory, then writers fill it through one of the two views; the methods that
 * pin, unpin or replace the memory are synchronized so these steps follow each other in order.
 * Width, height, format and type describe the content for the upload and are plain fields.
 */
package com.draratro.drbd.reading2.android.graphics;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.zennevex.base.ByteArray;
import org.zennevex.base.BytePointer;

/**
 * CPU pixel buffer a document renders into, later uploaded as a texture. Java code writes through
 * getBuffer(); the document engine writes through getBytePointer(), which pins the memory until
 * the next getBuffer() call hands it back to Java.
 */
public class RenderBuffer {
	private ByteArray array;
	private ByteBuffer buffer;
	private boolean pinned;
	private BytePointer pointer;
	private int size;
	private int contentWidth;
	private int contentHeight;
	/**
	 * GL_RGB with GL_UNSIGNED_BYTE means three bytes per pixel until changed.
	 */
	private int format = GLES20.GL_RGB;
	private int type = GLES20.GL_UNSIGNED_BYTE;

	public RenderBuffer() {
	}

	/**
	 * Makes room for at least bytes bytes; the memory is kept when it is already large enough.
	 * Returns false when it cannot be allocated.
	 */
	public synchronized boolean prepare(int bytes) {
		if (bytes <= 0) {
			return false;
		}
		// Reuses memory already large enough: after prepare(100), prepare(50) keeps the 100-byte
		// array, sets size to 50, and getBuffer then covers only those 50 bytes.
		if (array == null || array.length() < bytes) {
			destroy();
			try {
				array = new ByteArray(bytes);
			} catch (OutOfMemoryError e) {
				array = null;
				return false;
			}
		}
		size = bytes;
		// Dropped so the next getBuffer wraps the new size.
		buffer = null;
		return true;
	}

	public synchronized void destroy() {
		if (array != null && pinned) {
			array.unpin();
		}
		pinned = false;
		pointer = null;
		array = null;
		buffer = null;
		size = 0;
	}

	/**
	 * The prepared bytes as a buffer positioned at 0.
	 */
	public synchronized Buffer getBuffer() {
		if (array == null) {
			return null;
		}
		if (pinned) {
			array.unpin();
			pinned = false;
			pointer = null;
			// Unpinning drops the old view, so a fresh one is wrapped below.
			buffer = null;
		}
		if (buffer == null) {
			// slice gives a buffer at position 0 whose capacity is exactly size.
			buffer = ByteBuffer.wrap(array.getByteArray(), 0, size).slice();
		}
		return buffer;
	}

	public synchronized BytePointer getBytePointer() {
		if (array == null) {
			return null;
		}
		if (!pinned) {
			pointer = array.pin();
			pinned = true;
		}
		return pointer;
	}

	public int getSize() {
		return size;
	}

	public int getContentWidth() {
		return contentWidth;
	}

	public void setContentWidth(int contentWidth) {
		this.contentWidth = contentWidth;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	public void setContentHeight(int contentHeight) {
		this.contentHeight = contentHeight;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
