/*
 * Draws a translucent tinted quad over a rectangle, blended onto whatever has already been drawn.
 * setRectangle fills a reusable vertex buffer, and draw renders nothing until that buffer exists.
 * The tint's alpha is scaled by the inherited alpha at draw time.
 */
package com.draratro.drbd.reading2.android.renderables;

import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.interfaces.IRenderable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

public class HighlightRenderable extends Renderable {
	private static boolean useLogicOp = false;

	private FloatBuffer vertexBuffer;

	private final Color tint = Color.parseColor("#66ffe400");

	public HighlightRenderable() {
		this(null);
	}

	public HighlightRenderable(IRenderable parent) {
		setParent(parent);
		setColor(tint);
	}

	@Override
	public synchronized void draw(GL10 gl, EnumSet options) {
		if (isVisible()) {
			super.draw(gl, options);

			// Nothing is drawn until setRectangle has created the vertex buffer.
			if (vertexBuffer != null) {
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

				gl.glPushMatrix();

				gl.glTranslatef(offsetX, offsetY, 0);

				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
				gl.glEnable(GL10.GL_BLEND);

				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				if (useLogicOp) {
					gl.glEnable(GL10.GL_COLOR_LOGIC_OP);
					gl.glLogicOp(GL10.GL_AND);
				}

				// Tint alpha is multiplied by the inherited alpha, e.g. 0.4 × 0.5 gives 0.2.
				gl.glColor4f(tint.red(), tint.green(), tint.blue(), tint.alpha() * alpha);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				// Resets the current GL color to opaque white so later draws are not tinted.
				gl.glColor4f(1f, 1f, 1f, 1f);

				if (useLogicOp) {
					gl.glDisable(GL10.GL_COLOR_LOGIC_OP);
				}
				gl.glDisable(GL10.GL_BLEND);

				gl.glPopMatrix();

				gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			}
		}
	}

	public synchronized void setColor(float red, float green, float blue, float alpha) {
		tint.set(red, green, blue, alpha);
	}

	public synchronized void setColor(Color color) {
		tint.set(color);
	}

	@Override
	public synchronized void setRectangle(float left, float top, float right, float bottom) {
		super.setRectangle(left, top, right, bottom);
		// The order left-top, left-bottom, right-top, right-bottom makes a triangle strip of two
		// triangles that covers the rectangle.
		float[] colorCoords = {
		        rectangle.left, rectangle.top,
		        rectangle.left, rectangle.bottom,
		        rectangle.right, rectangle.top,
		        rectangle.right, rectangle.bottom };
		if (vertexBuffer == null) {
			// 8 floats × 4 bytes gives 32 bytes, in a direct native-order buffer that GL can read;
			// it is created once and reused.
			ByteBuffer buffer = ByteBuffer.allocateDirect(colorCoords.length * 4);
			buffer.order(ByteOrder.nativeOrder());
			vertexBuffer = buffer.asFloatBuffer();
		}
		vertexBuffer.put(colorCoords);
		// Rewinds the buffer so GL reads from the first vertex and the next put overwrites from
		// the start.
		vertexBuffer.position(0);
	}
}
