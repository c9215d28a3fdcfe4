/*
 * Draws a single solid-colored rectangle with alpha blending. setRectangle turns the rectangle
 * into a four-vertex 2D triangle strip in a reused direct buffer, and draw sends that buffer to
 * OpenGL ES, translated by the offset. Until a rectangle with a nonzero left or right is set,
 * there is no buffer and draw emits nothing.
 */
package com.draratro.drbd.reading2.android.renderables;

import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.interfaces.IRenderable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

public class SurfaceRenderable extends Renderable {
	/**
	 * Mutable and returned live by getColor, so changes made to that object show on the next draw.
	 */
	private final Color color;
	/**
	 * Null until a drawable rectangle is set, and set back to null for one whose left and right
	 * are both 0.
	 */
	private FloatBuffer vertexBuffer;
	
	public SurfaceRenderable() {
		this(null);
	}
	
	public SurfaceRenderable(IRenderable parent) {
		color = new Color(Color.WHITE);
		
		setParent(parent);
	}
	
	@Override
	public synchronized void draw(GL10 gl, EnumSet options) {
		if (isVisible() == false) {
			return;
		}
		
		super.draw(gl, options);
		
		if (vertexBuffer != null) {
			// Set the current vertex buffer to GL and draw.
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			// The push and pop bracket the offset translation so it does not carry over to
			// renderables drawn later.
			gl.glPushMatrix();

			gl.glTranslatef(offsetX, offsetY, 0);
			// Two floats per vertex, matching the eight-float layout built in setRectangle.
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			// The color's alpha is scaled by this renderable's alpha: a color alpha of 0.5 with
			// alpha 0.4 draws at 0.2.
			gl.glColor4f(color.red(), color.green(), color.blue(), color.alpha() * alpha);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			// Restores opaque white so the next draw call doesn't inherit this tint.
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			gl.glDisable(GL10.GL_BLEND);
			
			gl.glPopMatrix();
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
	}
	
	public synchronized Color getColor() {
		return color;
	}
	
	public synchronized void setColor(float red, float green, float blue, float alpha) {
		color.set(red, green, blue, alpha);
	}
	
	public synchronized void setColor(Color color) {
		setColor(color.red(), color.green(), color.blue(), color.alpha());
	}
	
	@Override
	public synchronized void setRectangle(float left, float top, float right, float bottom) {
		super.setRectangle(left, top, right, bottom);
		
		// Only a zero left and a zero right count as empty; such a rectangle draws nothing even
		// when it has a height.
		if (left == 0.0f && right == 0.0f) {
			// Nothing to draw.
			vertexBuffer = null;
		}
		else {
			// Generate vertex buffer.
			float vertices[] = new float[] {
					rectangle.left, rectangle.top,
		            rectangle.left, rectangle.bottom,
		            rectangle.right, rectangle.top,
		            rectangle.right, rectangle.bottom
			};
			
			// Generate and put the vertices in the vertex buffer.
	        if (vertexBuffer == null) {
				// Allocated once: 8 floats at 4 bytes each is 32 bytes, and later calls overwrite
				// the same buffer; native byte order is what OpenGL reads from a direct buffer.
				ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		        byteBuffer.order(ByteOrder.nativeOrder());
		        vertexBuffer = byteBuffer.asFloatBuffer();
	        }
			// The order left-top, left-bottom, right-top, right-bottom makes the strip's two
			// triangles cover the quad.
			vertexBuffer.put(vertices);
			// Rewinds after the put so OpenGL reads from the first float.
			vertexBuffer.position(0);
		}
	}
}
