/*
 * Draws a magnified copy of another renderable inside a clipped window just above a touch point,
 * framed by an overlay sprite. setPosition stores the touch point in screen pixels and lays out
 * the sprite in viewport coordinates. draw uses the same point to build a scissor box in window
 * pixels, which have a bottom-left origin, so y is flipped against the screen height. Inside that
 * box the zoomed renderable is cleared, translated, scaled and drawn, and then the sprite is drawn
 * over it. Border and offset sizes are in base-density units and are converted to pixels on each
 * use.
 */
package com.draratro.drbd.reading2.android.renderables;

import android.graphics.Rect;

import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.interfaces.IRenderable;
import com.draratro.drbd.reading2.android.model.TextureResource;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

public class MagnifierRenderable extends Renderable {
	/**
	 * Used as four inset widths (left, top, right, bottom), not as a rectangle.
	 */
	private final Rect imageBorders = new Rect(6, 4, 6, 7);
	private final int offsetDp = 24;
	private final float zoomFactor = 1.33f;

	private boolean drawing;
	private int positionX;
	private int positionY;

	private final SpriteRenderable overlaySprite;
	/**
	 * Replaces the caller's options when the zoomed content is drawn.
	 */
	private EnumSet zoomOptions;
	private Renderable zoomedRenderable;

	public MagnifierRenderable() {
		this(null);
	}

	public MagnifierRenderable(IRenderable parent) {
		setParent(parent);
		overlaySprite = new SpriteRenderable(this);
		zoomOptions = EnumSet.of(RenderOptions.OptionForceLinearAliasing);
	}

	@Override
	public synchronized void draw(GL10 gl, EnumSet options) {
		// The drawing flag makes a nested draw of this object, made while zoomedRenderable draws,
		// return at once.
		if (isVisible() && zoomedRenderable != null && !drawing) {
			drawing = true;
			super.draw(gl, options);

			int offsetLeft = (int) RenderUtils.convertDPIFromBase(imageBorders.left, RendererConfig.getDisplayMetrics().densityDpi);
			int offsetTop = (int) RenderUtils.convertDPIFromBase(imageBorders.top, RendererConfig.getDisplayMetrics().densityDpi);
			int offsetRight = (int) RenderUtils.convertDPIFromBase(imageBorders.right, RendererConfig.getDisplayMetrics().densityDpi);
			int offsetBottom = (int) RenderUtils.convertDPIFromBase(imageBorders.bottom, RendererConfig.getDisplayMetrics().densityDpi);

			int resourceHeight = (int) overlaySprite.getResourceHeight();
			int resourceWidth = (int) overlaySprite.getResourceWidth();
			int dy = (int) RenderUtils.convertDPIFromBase(offsetDp, RendererConfig.getDisplayMetrics().densityDpi);

			// x centers the sprite on the touch. y flips the top-origin touch y to GL's
			// bottom-origin and raises it by dy; e.g. height 1000, positionY 700, dy 24 gives 324.
			int x = positionX - resourceWidth / 2;
			int y = dy + (int) RendererConfig.getScreenRect().height() - positionY;

			// shift so the touched point stays in place after scaling
			float fx = -RenderUtils.convertXCoordinate(positionX, RendererConfig.getScreenRect(), RendererConfig.getViewportRect())
			        * (zoomFactor - 1f);
			float fy = RenderUtils.convertYCoordinate(RendererConfig.getScreenRect().height() - positionY, RendererConfig
			        .getScreenRect(), RendererConfig.getViewportRect())
			        * (zoomFactor - 1f);
			// Lifts the zoomed content by half the overlay's height, scaled by zoomFactor.
			float dloc = RenderUtils.convertHeight(resourceHeight / 2, RendererConfig.getScreenRect(), RendererConfig.getViewportRect())
			        * zoomFactor;

			gl.glEnable(GL10.GL_SCISSOR_TEST);
			// The clip box is the sprite area minus the borders, e.g. width 200 with borders of 6
			// and 6 gives 188.
			gl.glScissor(x + offsetLeft, y + offsetBottom, resourceWidth - (offsetLeft + offsetRight), resourceHeight
			        - (offsetTop + offsetBottom));
			// glClear honors the scissor, so only the window is cleared.
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glPushMatrix();

			gl.glTranslatef(fx, fy + dloc, 0f);
			// Scaling after translating keeps fx, fy and dloc in unscaled units.
			gl.glScalef(zoomFactor, zoomFactor, 1.0f);

			zoomedRenderable.draw(gl, zoomOptions);

			gl.glPopMatrix();
			gl.glDisable(GL10.GL_SCISSOR_TEST);

			// Drawn last so its frame covers the clipped edges.
			overlaySprite.draw(gl, options);
			drawing = false;
		}
	}

	/**
	 * Values are in base-density units and are converted when drawn.
	 */
	public synchronized void setImageBorders(int left, int top, int right, int bottom) {
		imageBorders.set(left, top, right, bottom);
	}

	public synchronized void setImageOverlay(TextureResource resource) {
		overlaySprite.setTextureResource(resource);
	}

	public synchronized void setPosition(int x, int y) {
		positionX = x;
		positionY = y;
		if (overlaySprite != null) {
			float unscaledX = RenderUtils.convertXCoordinate(x, RendererConfig.getScreenRect(), RendererConfig.getViewportRect());
			float unscaledY = RenderUtils.convertYCoordinate(y, RendererConfig.getScreenRect(), RendererConfig.getViewportRect());

			float width = RenderUtils.convertWidth(overlaySprite.getResourceWidth(), RendererConfig.getScreenRect(), RendererConfig
			        .getViewportRect());
			float height = RenderUtils.convertHeight(overlaySprite.getResourceHeight(), RendererConfig.getScreenRect(), RendererConfig
			        .getViewportRect());
			// Uses the same dp offset as draw's dy, so the sprite lines up with the clip box.
			float deltaY = RenderUtils.convertHeight((int) RenderUtils.convertDPIFromBase(offsetDp, RendererConfig.getDisplayMetrics().densityDpi), RendererConfig.getScreenRect(),
			        RendererConfig.getViewportRect());

			float left = unscaledX - width / 2f;
			float top = unscaledY + deltaY;
			// Passes top + height as the top edge and top as the bottom edge, so the sprite
			// extends upward from deltaY above the touch.
			overlaySprite.setRectangle(left, top + height, left + width, top);
		}
		invalidate();
	}

	/**
	 * While this is null, draw does nothing.
	 */
	public synchronized void setZoomedRenderable(Renderable zoomedRenderable) {
		this.zoomedRenderable = zoomedRenderable;
	}
}
