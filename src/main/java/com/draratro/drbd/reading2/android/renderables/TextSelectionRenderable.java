package com.draratro.drbd.reading2.android.renderables;

import android.graphics.RectF;

import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.interfaces.IRenderable;
import com.draratro.drbd.reading2.android.model.TextureResource;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.util.List;

/**
 * Holds the highlight group first and the two handle sprites after it. clear() empties only the
 * highlights, so the handles stay.
 */
public class TextSelectionRenderable extends RenderableGroup {
	private final RectF startHandleHitBox = new RectF();
	private final RectF endHandleHitBox = new RectF();
	/**
	 * This one instance is changed in place by setSelectionColor. setRectangles passes it to every
	 * new highlight.
	 */
	private final Color selectionColor = Color.parseColor("#6679c3fb");
	private TextSelectionRenderable$SelectionOrientation orientation = TextSelectionRenderable$SelectionOrientation.Horizontal;
	private final RenderableGroup highlightGroup = new RenderableGroup();
	private SpriteRenderable startHandle;
	private SpriteRenderable endHandle;

	public TextSelectionRenderable() {
		this(null);
	}

	public TextSelectionRenderable(IRenderable parent) {
		super(parent);

		// Add the group that will contain highlights
		add(highlightGroup);

		// Add handles sprites
		startHandle = new SpriteRenderable();
		add(startHandle);
		endHandle = new SpriteRenderable();
		add(endHandle);
	}

	@Override
	public synchronized void clear() {
		synchronized (highlightGroup) {
			highlightGroup.clear();
		}
	}

	/**
	 * Returns the live rectangle, which setEndPosition overwrites in place.
	 */
	public synchronized RectF getEndHandleHitBox() {
		return endHandleHitBox;
	}

	public synchronized float getEndHandleHitBoxScreenHeight() {
		return endHandle.getResourceHeight();
	}

	public synchronized RectF getEndHandleRect() {
		return endHandle.rectangle();
	}

	public synchronized RectF getStartHandleHitBox() {
		return startHandleHitBox;
	}

	public synchronized RectF getStartHandleRect() {
		return startHandle.rectangle();
	}

	public synchronized float getStartHandleScreenHeight() {
		return startHandle.getResourceHeight();
	}

	public synchronized void setEndHandleResource(TextureResource textureResource) {
		endHandle.setTextureResource(textureResource);
		// Recomputes the rectangle and hit box for the new texture size. Callers must set the real
		// position afterwards.
		setEndPosition(0, 0);
	}

	public synchronized void setEndHandleVisible(boolean visible) {
		endHandle.setVisible(visible);
	}

	public synchronized void setEndPosition(float x, float y) {
		float screenWidth = RenderUtils.convertWidth(endHandle.getResourceWidth(), RendererConfig.getScreenRect(),
				RendererConfig.getViewportRect());
		float screenHeight = RenderUtils.convertHeight(endHandle.getResourceHeight(), RendererConfig.getScreenRect(),
				RendererConfig.getViewportRect());

		// Set the bounding rect for the end handle
		// Restrain it to the actual resource size (the end handle ends at x)
		if (orientation == TextSelectionRenderable$SelectionOrientation.Horizontal) {
			// Top is the larger y. With x=100, y=50, width 20 and height 30, the rect is (80, 50,
			// 100, 20) and the hit box is (70, 65, 110, 5), twice the handle size.
			endHandle.setRectangle(x - screenWidth, y, x, y - screenHeight);
		} else {
			endHandle.setRectangle(x - screenWidth, y + screenHeight, x, y);
		}

		// Set the end handle hit box
		// Enlarge the hit box by half the handle size on each side to make it
		// easier to hit
		endHandleHitBox.set(endHandle.left() - screenWidth / 2, endHandle.top() + screenHeight / 2, endHandle.right()
				+ screenWidth / 2, endHandle.bottom() - screenHeight / 2);
	}

	/**
	 * Only later setStartPosition and setEndPosition calls use this. Existing handle rectangles
	 * are not moved.
	 */
	public synchronized void setOrientation(TextSelectionRenderable$SelectionOrientation orientation) {
		this.orientation = orientation;
	}

	/**
	 * Sets the rectangles that define the selection bounds.
	 */
	public synchronized void setRectangles(List rectangles) {
		synchronized (highlightGroup) {
			// The highlightGroup lock is reentrant, so the old highlights are swapped for new ones
			// under one hold. An empty list leaves no highlights.
			clear();

			// Every element must be a RectF. The coordinates are copied, so later edits to the
			// caller's rectangles do not move the highlights.
			for (RectF rectangle : (List<RectF>) rectangles) {
				HighlightRenderable highlight = new HighlightRenderable();
				highlight.setColor(selectionColor);
				highlight.setRectangle(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom);
				highlightGroup.add(highlight);
			}
		}
	}

	public synchronized void setSelectionColor(Color color) {
		selectionColor.set(color);
	}

	public synchronized void setStartHandleResource(TextureResource textureResource) {
		startHandle.setTextureResource(textureResource);
		setStartPosition(0, 0);
	}

	public synchronized void setStartHandleVisible(boolean visible) {
		startHandle.setVisible(visible);
	}

	public synchronized void setStartPosition(float x, float y) {
		float screenWidth = RenderUtils.convertWidth(startHandle.getResourceWidth(), RendererConfig.getScreenRect(),
				RendererConfig.getViewportRect());
		float screenHeight = RenderUtils.convertHeight(startHandle.getResourceHeight(), RendererConfig.getScreenRect(),
				RendererConfig.getViewportRect());

		// Set the bounding rect for the start handle
		// Restrain it to the actual resource size (the start handle begins at x)
		if (orientation == TextSelectionRenderable$SelectionOrientation.Horizontal) {
			// Horizontal: the handle sits above y, running right from x. Vertical: it hangs below
			// y.
			startHandle.setRectangle(x, y + screenHeight, x + screenWidth, y);
		} else {
			startHandle.setRectangle(x, y, x + screenWidth, y - screenHeight);
		}

		// Set the start handle hit box
		// Enlarge the hit box by half the handle size on each side to make it
		// easier to hit
		startHandleHitBox.set(startHandle.left() - screenWidth / 2, startHandle.top() + screenHeight / 2,
				startHandle.right() + screenWidth / 2, startHandle.bottom() - screenHeight / 2);
	}
}
