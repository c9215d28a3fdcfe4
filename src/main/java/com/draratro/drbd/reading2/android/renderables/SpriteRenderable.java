package com.draratro.drbd.reading2.android.renderables;

import android.graphics.RectF;

import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.interfaces.IRenderable;
import com.draratro.drbd.reading2.android.model.TextureResource;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a rectangle as a two-triangle strip: first an optional background fill, then an optional
 * texture on top.
 */
public class SpriteRenderable extends Renderable {
	private final Color color;
	private final Color backgroundColor;
	private FloatBuffer vertexBuffer;
	private TextureResource texture;
	
	public SpriteRenderable() {
		this(null);
	}
	
	public SpriteRenderable(IRenderable parent) {
		color = new Color(Color.WHITE);
		backgroundColor = new Color(Color.TRANSPARENT);
		
		setParent(parent);
	}

	/**
	 * Converts the current edges into the new space. setRectangle then rebuilds the vertex buffer.
	 */
	public void changeScale(RectF oldScaleRect, RectF newScaleRect) {
		// Convert the left, top, right and bottom coordinates.
		float newLeft = RenderUtils.convertXCoordinate(rectangle.left, oldScaleRect, newScaleRect);
		float newTop = RenderUtils.convertYCoordinate(rectangle.top, oldScaleRect, newScaleRect);
		float newRight = RenderUtils.convertXCoordinate(rectangle.right, oldScaleRect, newScaleRect);
		float newBottom = RenderUtils.convertYCoordinate(rectangle.bottom, oldScaleRect, newScaleRect);
		
		// Update this object's rectangle.
		setRectangle(newLeft, newTop, newRight, newBottom);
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
			gl.glPushMatrix();
			
			gl.glTranslatef(offsetX, offsetY, 0);
			// Three floats per vertex (x, y, z = 0), matching the 12-float array built in
			// setRectangle.
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

			// Draw background rectangle with the background color.
			if (backgroundColor.alpha() > 0.0f) {
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4f(backgroundColor.red(), backgroundColor.green(), backgroundColor.blue(), backgroundColor.alpha() * alpha);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				gl.glDisable(GL10.GL_BLEND);
			}
			
			// Draw the texture over the background rectangle.
			if (texture != null && texture.getTexture() != null && texture.getTexture().bind(gl)) {
				// Linear filtering applies only to this draw. It is restored below from the
				// texture's own stored filters, so other users of the same texture are unaffected.
				if (options != null) {
					if (options.contains(RenderOptions.OptionForceLinearAliasing)) {
						// Change the texture parameters to use linear anti-aliasing.
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
					}
				}
				
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4f(color.red(), color.green(), color.blue(), color.alpha() * alpha);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				gl.glDisable(GL10.GL_BLEND);
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				
				if (options != null) {
					if (options.contains(RenderOptions.OptionForceLinearAliasing)) {
						// Change the texture parameters back to its original.
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, texture.getTexture().getMinificationFilter());
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, texture.getTexture().getMagnificationFilter());
					}
				}
			}
			
			// Pops the matrix pushed above, undoing the offset translation.
			gl.glPopMatrix();
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
	}
	
	/**
	 * Returns the live Color. Changing it alters the next draw without going through the setters.
	 */
	public synchronized Color getBackgroundColor() {
		return backgroundColor;
	}
	
	public synchronized Color getColor() {
		return color;
	}
	
	/**
	 * Gets the resource height of the texture.
	 * 
	 * @return The resource height of the texture, or 0 if no texture is set.
	 */
	public synchronized float getResourceHeight() {
		return texture != null ? texture.getHeight() : 0.0f;
	}
	
	/**
	 * Gets the resource width of the texture.
	 * 
	 * @return The resource width of the texture, or 0 if no texture is set.
	 */
	public synchronized float getResourceWidth() {
		return texture != null ? texture.getWidth() : 0.0f;
	}
	
	/**
	 * Gets the texture resource.
	 * 
	 * @return The texture resource.
	 */
	public synchronized TextureResource getTextureResouce() {
		return texture;
	}

	public synchronized void setBackgroundColor(float red, float green, float blue, float alpha) {
		backgroundColor.set(red, green, blue, alpha);
	}
	
	public synchronized void setBackgroundColor(Color color) {
		backgroundColor.set(color);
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
		
		// Left and right both zero means "no geometry". The buffer is dropped and draw skips the
		// node, whatever top and bottom are.
		if (left == 0.0f && right == 0.0f) {
			// Nothing to draw.
			vertexBuffer = null;
		}
		else {
			// Generate vertex buffer.
			float vertices[] = new float[] {
					rectangle.left, rectangle.top, 0.0f,
		            rectangle.left, rectangle.bottom, 0.0f,
		            rectangle.right, rectangle.top, 0.0f,
		            rectangle.right, rectangle.bottom, 0.0f
			};
			
			// Generate and put the vertices in the vertex buffer.
	        if (vertexBuffer == null) {
				// Allocated once: 12 floats × 4 bytes = 48 bytes, in native byte order as GL
				// expects. It is reused afterwards because the size never changes.
				ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		        byteBuffer.order(ByteOrder.nativeOrder());
		        vertexBuffer = byteBuffer.asFloatBuffer();
	        }
			// Vertex order left-top, left-bottom, right-top, right-bottom forms the triangle
			// strip. Rewinding to 0 lets GL read from the start and the next put overwrite in
			// place.
			vertexBuffer.put(vertices);
			vertexBuffer.position(0);
		}
	}
	
	public synchronized void setTextureResource(TextureResource texture) {
		this.texture = texture;
	}
}
