/*
 * Draws a solid, optionally translucent rectangle with OpenGL ES 1.0. Setting the rectangle or the
 * orientation rebuilds a four-vertex buffer from the inherited rectangle. draw translates by the
 * inherited offset and fills that quad with the stored color, whose alpha is multiplied by the
 * renderable's alpha. Every public method is synchronized on the instance, so buffer rebuilds and
 * drawing never interleave.
 */
package com.draratro.drbd.reading2.android.renderables;

import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.interfaces.IRenderable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

public class BindingRenderable extends Renderable {

	public enum Orientation {
		Horizontal,
		Vertical
	}

	private final Color color = new Color();
	private Orientation orientation = Orientation.Horizontal;
	/**
	 * Direct buffer of four (x, y) float pairs. It stays null until notifyChanged first runs, and
	 * draw skips the quad while it is null.
	 */
	private FloatBuffer vertices;

	public BindingRenderable() {
		this(null);
	}

	public BindingRenderable(IRenderable parent) {
		// The given parent is stored as this object's parent.
		setParent(parent);
		setColor(Color.BLACK);
	}

	private void notifyChanged() {
		if (vertices == null) {
			// 8 floats of 4 bytes each, allocated once and reused. glVertexPointer reads from a
			// direct buffer in native byte order.
			ByteBuffer vbb = ByteBuffer.allocateDirect(8 * 4);
			vbb.order(ByteOrder.nativeOrder());
			vertices = vbb.asFloatBuffer();
		}

		// The order left-top, left-bottom, right-top, right-bottom lets the two triangles of a
		// GL_TRIANGLE_STRIP cover the rectangle.
		float[] array = {
				rectangle.left, rectangle.top,
				rectangle.left, rectangle.bottom,
				rectangle.right, rectangle.top,
				rectangle.right, rectangle.bottom
		};
		vertices.put(array);
		// Rewinding is needed because put leaves the position at 8, and glVertexPointer reads from
		// the current position.
		vertices.position(0);
	}

	/**
	 * The copy shares the parent and the change listener, while the color components are copied
	 * into its own Color.
	 */
	public synchronized BindingRenderable createCopy() {
		BindingRenderable result = new BindingRenderable(parent);
		result.setColor(color);
		result.setOrientation(orientation);
		result.setRectangle(rectangle);
		result.setVisible(visible);
		result.setChangeListener(changeListener);
		result.setAlpha(alpha);
		return result;
	}

	@Override
	public synchronized void draw(GL10 gl, EnumSet activeSteps) {
		if (isVisible()) {
			super.draw(gl, activeSteps);
			if (vertices != null) {
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

				gl.glPushMatrix();
				// The offset is applied as a translation around the draw, so moving the renderable
				// never rebuilds the vertex buffer.
				gl.glTranslatef(offsetX, offsetY, 0.0f);

				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4f(color.red(), color.green(), color.blue(), color.alpha()*alpha);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				// Restoring opaque white and disabling blending keeps this quad's state out of
				// later draws.
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				gl.glDisable(GL10.GL_BLEND);
				gl.glPopMatrix();
				gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			}
		}
	}

	public synchronized Color getColor() {
		return color;
	}

	public synchronized Orientation getOrientation() {
		return orientation;
	}

	public synchronized void setColor(float red, float green, float blue, float alpha) {
		color.set(red, green, blue, alpha);
	}

	/**
	 * Copies the components, so later changes to the passed Color do not affect this renderable.
	 */
	public synchronized void setColor(Color color) {
		setColor(color.red(), color.green(), color.blue(), color.alpha());
	}

	@Override
	public synchronized void setOffset(float x, float y) {
		super.setOffset(x, y);
	}

	public synchronized void setOrientation(Orientation orientation) {
		this.orientation = orientation;
		notifyChanged();
	}

	@Override
	public synchronized void setRectangle(float left, float top, float right, float bottom) {
		super.setRectangle(left, top, right, bottom);
		notifyChanged();
	}

}
