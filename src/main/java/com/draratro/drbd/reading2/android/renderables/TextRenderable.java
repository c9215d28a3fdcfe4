package com.draratro.drbd.reading2.android.renderables;

import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.graphics.GlyphAtlas;
import com.draratro.drbd.reading2.android.graphics.GlyphAtlasItem;
import com.draratro.drbd.reading2.android.interfaces.IRenderable;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws text as one textured quad per character from a glyph atlas. Most setters rebuild all
 * buffers immediately.
 */
public class TextRenderable extends Renderable {
	/**
	 * Elide mode constants.
	 */
	public enum ElideMode {
		None, // Don't elide text.
		Left, // Keep the start of the text and elide the end.
		Middle, // Leave Text on both ends and eliding in the middle.
		Right, // Elide the start of the text and keep the end.
	}
	
	/**
	 * HorizontalAlignment constants.
	 */
	public enum HorizontalAlignment {
		Left, // Align paragraph on the left.
		Center, // Center text from left and right.
		Right, // Paragraph should be aligned to the right.
	}
	
	/**
	 * VerticalAlignment constants.
	 */
	public enum VerticalAlignment {
		Top, // Align to the top of the container.
		Middle, // Center the paragraph vertically.
		Bottom, // Align to the bottom of the container.
	}
	
	private String text;
	private float scale;
	private HorizontalAlignment horizontalAlignment;
	private VerticalAlignment verticalAlignment;
	private ElideMode elideMode;
	private GlyphAtlas atlas;
	private FloatBuffer vertexBuffers[];
	private FloatBuffer textureCoordBuffers[];
	
	public TextRenderable() {
		this(null);
	}
	
	public TextRenderable(IRenderable parent) {
		setParent(parent);
		
		// Initialize a scale of 1:1 and the default settings.
		this.scale = 1.0f;
		this.text = "";
		this.elideMode = ElideMode.None;
		this.horizontalAlignment = HorizontalAlignment.Left;
		this.verticalAlignment = VerticalAlignment.Top;
	}
	
	/**
	 * Finds the index to split off the string at to fit in the space available.
	 * 
	 * @param string The string to measure against.
	 * @param fromStart Set to true if the string is measured from the start.
	 * @param availableTextWidth The available width of the string.
	 * @return String index to split off the string.
	 */
	private int findFitIndex(String string, boolean fromStart, float availableTextWidth) {
		// Characters missing from the atlas count as zero width. Example: glyphs 10 wide, scale 1,
		// width 25 from the start gives 2, keeping two characters.
		int fitIndex = 0;
		float currentTextWidth = 0;
		
		if (fromStart) {
			for (fitIndex = 0; fitIndex < string.length(); fitIndex++) {
				GlyphAtlasItem item = atlas.get(string.charAt(fitIndex));
				if (item != null) {
					if (currentTextWidth + item.getWidth() * scale > availableTextWidth) {
						break;
					}
					currentTextWidth += item.getWidth() * scale;
				}
			}
		}
		else {
			// Backwards, the loop stops at the first character from the end that would overflow
			// and returns the index after it. Reaching -1 means everything fits, giving 0.
			for (fitIndex = string.length() - 1; fitIndex >= 0; fitIndex--) {
				GlyphAtlasItem item = atlas.get(string.charAt(fitIndex));
				if (item != null) {
					if (currentTextWidth + item.getWidth() * scale > availableTextWidth) {
						break;
					}
					currentTextWidth += item.getWidth() * scale;
				}
			}
			fitIndex++;
			// The whole string fits.
			if (fitIndex < 0) {
				fitIndex = 0;
			}
		}
		return fitIndex;
	}
	
	/**
	 * Does nothing while atlas or text is null, leaving any previous buffers in place.
	 */
	private synchronized void updateBuffers() {
		// Calculate the vertex and texture coordinate buffer based on text and width and
		// its associated settings.
		if (atlas != null && text != null) {
			// Compute how wide the text to be rendered will be.
			float availableTextWidth = RenderUtils.convertWidth(rectangle.width(), RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
			float currentTextWidth = 0;
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				GlyphAtlasItem item = atlas.get(ch);
				if (item != null) {
					currentTextWidth += item.getWidth() * scale;
				}
			}
			
			// If elide mode is set, handle ellipsing.
			String renderText = text;
			// Eliding only happens when the measured width exceeds the space available.
			if (elideMode != ElideMode.None && currentTextWidth > availableTextWidth) {
				// Allocate the width of the ellipsis before proceeding.
				float ellipsisTextWidth = 0.0f;
				// Room for three '.' glyphs is reserved. If the atlas has no '.', nothing is
				// reserved but "..." is still appended.
				GlyphAtlasItem item = atlas.get('.');
				if (item != null) {
					ellipsisTextWidth = item.getWidth() * 3.0f * scale;
					availableTextWidth -= ellipsisTextWidth;
				}
				
				if (elideMode == ElideMode.Left) {
					int fitIndex = findFitIndex(text, true, availableTextWidth);
					renderText = text.substring(0, fitIndex) + "...";
				}
				else if (elideMode == ElideMode.Middle) {
					// Each side gets half of the space left after the ellipsis.
					int fitIndex1 = findFitIndex(text, true, availableTextWidth / 2);
					int fitIndex2 = findFitIndex(text, false, availableTextWidth / 2);
					renderText = text.substring(0, fitIndex1) + "..." + text.substring(fitIndex2);
				}
				else if (elideMode == ElideMode.Right) {
					int fitIndex = findFitIndex(text, false, availableTextWidth - ellipsisTextWidth);
					renderText = "..." + text.substring(fitIndex);
				}
			}
			
			// Checked after eliding, so the text is still measured. Left and right both zero drops
			// all buffers.
			if (rectangle.left == 0.0f && rectangle.right == 0.0f) {
				// Nothing to draw.
				vertexBuffers = null;
				textureCoordBuffers = null;
			}
			else {
				// Generate vertex and texture coordinate buffers.
				textureCoordBuffers = new FloatBuffer[renderText.length()];
				vertexBuffers = new FloatBuffer[renderText.length()];
				
				// Compute the width of entire string.
				float entireTextWidth = 0.0f;
				for (int i = 0; i < renderText.length(); i++) {
					GlyphAtlasItem item = atlas.get(renderText.charAt(i));
					if (item != null) {
						entireTextWidth += item.getWidth();
					}
				}
				
				// Compute the starting horizontal coordinate based on the horizontal alignment
				// and the entire text width.
				entireTextWidth = RenderUtils.convertWidth(entireTextWidth, RendererConfig.getScreenRect(), RendererConfig.getViewportRect()) * scale;
				float startLeft = 0.0f;
				if (horizontalAlignment == HorizontalAlignment.Left) {
					startLeft = rectangle.left;
				}
				else if (horizontalAlignment == HorizontalAlignment.Center) {
					// Example: rectangle width 100 and text width 60 give startLeft = left + 20.
					startLeft = rectangle.left + (rectangle.width() - entireTextWidth) / 2;
				}
				else if (horizontalAlignment == HorizontalAlignment.Right) {
					startLeft = rectangle.right - entireTextWidth;
				}
				
				// Compute the maximum range of text height using all characters.
				float textHeight = 0.0f;
				for (int i = 0; i < renderText.length(); i++) {
					GlyphAtlasItem item = atlas.get(renderText.charAt(i));
					if (item != null) {
						if (textHeight < item.getHeight()) {
							textHeight = item.getHeight();
						}
					}
				}
				
				// Compute the starting vertical coordinate based on the vertical alignment
				// and the entire text height.
				textHeight = Math.abs(RenderUtils.convertHeight(textHeight, RendererConfig.getScreenRect(), RendererConfig.getViewportRect())) * scale;
				float startTop = 0.0f;
				// Coordinates are y-up, with glyph bottom = top − height. Middle example: top 100,
				// height 40, text 10 gives startTop = 100 − 15 = 85.
				if (verticalAlignment == VerticalAlignment.Top) {
					startTop = rectangle.top;
				}
				else if (verticalAlignment == VerticalAlignment.Middle) {
					startTop = rectangle.top - (Math.abs(rectangle.height()) - textHeight) / 2;
				}
				else if (verticalAlignment == VerticalAlignment.Bottom) {
					startTop = rectangle.bottom + textHeight;
				}
				
				// Allocate vertex and texture coordinate buffers for each glyph.
				for (int i = 0; i < renderText.length(); i++) {
					GlyphAtlasItem item = atlas.get(renderText.charAt(i));
					if (item != null) {
						// Convert the item width and height to viewport dimensions and multiple
						// by scale for current rect's width and height.
						float textureWidth = RenderUtils.convertWidth(item.getWidth(), RendererConfig.getScreenRect(), RendererConfig.getViewportRect());
						float textureHeight = Math.abs(RenderUtils.convertHeight(item.getHeight(), RendererConfig.getScreenRect(), RendererConfig.getViewportRect()));
						
						// Set the vertex coordinates.
						float currentLeft = startLeft;
						float currentRight = startLeft + textureWidth * scale;
						float currentTop = startTop;
						float currentBottom = startTop - textureHeight * scale;
						float vertices[] = new float[] {
								currentLeft, currentTop,
								currentLeft, currentBottom,
								currentRight, currentTop,
								currentRight, currentBottom
						};
						// Advances by the scaled glyph width. Every glyph shares startTop, so
						// their tops line up.
						startLeft += textureWidth * scale;

						// Put the vertex coordinates in a vertex buffer.
						if (vertexBuffers[i] == null) {
							// Each glyph gets 8 floats × 4 bytes = 32 bytes.
							ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
					        byteBuffer.order(ByteOrder.nativeOrder());
							vertexBuffers[i] = byteBuffer.asFloatBuffer();
						}
						vertexBuffers[i].put(vertices);
						vertexBuffers[i].position(0);
						
						// Put the texture coordinates in a texture coordinate buffer.
						textureCoordBuffers[i] = item.getTextureCoords();
					}
				}
			}
		}
	}
	
	/* IRenderable Members */
	@Override
	public synchronized void draw(GL10 gl, EnumSet options) {
		if (isVisible() == false) {
			return;
		}
		
		super.draw(gl, options);
		
		if (vertexBuffers != null && textureCoordBuffers != null) {
			// Set the vertex and texture coordinate buffers to GL and draw.
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glPushMatrix();
			
			gl.glTranslatef(offsetX, offsetY, 0);

			// Draw each glyph with the atlas texture.
			if (atlas != null && atlas.getTexture().bind(gl)) {
				// Change the texture parameters to use linear anti-aliasing.
				if (options != null) {
					if (options.contains(RenderOptions.OptionForceLinearAliasing)) {
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
					}
				}
				
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
				// Both arrays are always created together with the same length, so one index
				// serves both.
				for (int i = 0; i < textureCoordBuffers.length; i++) {
					if (textureCoordBuffers[i] != null && vertexBuffers[i] != null) {
						gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordBuffers[i]);
						gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffers[i]);
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					}
				}
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				gl.glDisable(GL10.GL_BLEND);
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				
				if (options != null) {
					if (options.contains(RenderOptions.OptionForceLinearAliasing)) {
						// Change the texture parameters back to its original.
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, atlas.getTexture().getMinificationFilter());
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, atlas.getTexture().getMagnificationFilter());
					}
				}
			}
			
			gl.glPopMatrix();
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
	}
	
	public synchronized GlyphAtlas getAtlas() {
		return atlas;
	}
	
	public synchronized ElideMode getElideMode() {
		return elideMode;
	}
	
	public synchronized HorizontalAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}
	
	public synchronized float getScale() {
		return scale;
	}
	
	public synchronized String getText() {
		return text;
	}

	public synchronized VerticalAlignment getVerticalAlignment() {
		return verticalAlignment;
	}

	public synchronized void setAtlas(GlyphAtlas atlas) {
		this.atlas = atlas;
		updateBuffers();
	}
	
	public synchronized void setElideMode(ElideMode elideMode) {
		this.elideMode = elideMode;
		updateBuffers();
	}
	
	public synchronized void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
		updateBuffers();
	}
	
	@Override
	public synchronized void setRectangle(float left, float top, float right, float bottom) {
		// The rectangle is stored first because updateBuffers reads it.
		super.setRectangle(left, top, right, bottom);
		updateBuffers();
	}
	
	public synchronized void setScale(float scale) {
		// Only scale skips the rebuild when the value is unchanged; the other setters always
		// rebuild.
		if (scale != this.scale) {
			this.scale = scale;
			updateBuffers();
		}
	}
	
	public synchronized void setText(String text) {
		this.text = text;
		updateBuffers();
	}
	
	public synchronized void setVerticalAlignment(VerticalAlignment verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
		updateBuffers();
	}
}
