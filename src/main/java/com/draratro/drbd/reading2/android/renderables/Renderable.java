/*
 * Holds the state every drawable element shares: a rectangle, an offset, an alpha, visibility, an
 * optional parent, an optional change listener and an optional animation. Subclasses override draw
 * and call super.draw first, so the running animation advances once per frame before any geometry
 * is sent. The setters only store values. Listeners hear about changes only through invalidate,
 * which walks up the parent chain. Every public method is synchronized on the instance.
 */
package com.draratro.drbd.reading2.android.renderables;

import android.graphics.RectF;

import com.draratro.drbd.reading2.android.animation.RenderableAnimation;
import com.draratro.drbd.reading2.android.interfaces.IChangeListener;
import com.draratro.drbd.reading2.android.interfaces.IRenderable;

import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

public abstract class Renderable implements IRenderable {
	/**
	 * RenderOptions constants.
	 */
	public enum RenderOptions {
		// Option to render image with linear anti-aliasing.
		OptionForceLinearAliasing,
	}
	
	protected IRenderable parent;
	protected IChangeListener changeListener;
	protected RenderableAnimation animation;
	
	protected boolean visible;
	protected final RectF rectangle;
	/**
	 * Opacity factor, 1.0 by default; the subclasses shown multiply their color alpha by it when
	 * drawing.
	 */
	protected float alpha;
	/**
	 * Translation applied at draw time on top of the rectangle, leaving the stored rectangle
	 * untouched.
	 */
	protected float offsetX, offsetY;
	
	public Renderable() {
		this.visible = true;
		this.rectangle = new RectF();
		this.alpha = 1.0f;
	}
	
	/**
	 * Notifies the change event listeners of any change.
	 */
	private void notifyChanged() {
		// Propagates upward first, so the root's listener fires before this object's own; the cast
		// requires every parent in the chain to be a Renderable.
		if (parent != null) {
			((Renderable)parent).notifyChanged();
		}
		if (changeListener != null) {
			changeListener.onChangedEvent();
		}
	}
	
	/* IRenderable Members */
	@Override
	public synchronized float alpha() {
		return alpha;
	}
	
	@Override
	public synchronized float bottom() {
		return rectangle.bottom;
	}
	
	@Override
	public synchronized void detach() {
		// Only the listener is cleared; the parent link stays, so invalidate still reaches
		// ancestors.
		changeListener = null;
	}
	
	@Override
	public synchronized void draw(GL10 gl, EnumSet options) {
		// Perform animation if applicable.
		if (animation != null) {
			// A false return from tick means the animation is over; dropping the reference ends
			// ticking without calling stop.
			if (!animation.tick()) {
				animation = null;
			}
		}
	}
	
	@Override
	public synchronized IRenderable getParent() {
		return parent;
	}
	
	@Override
	public synchronized float height() {
		// RectF.height is bottom minus top, which is negative when top lies above bottom in y-up
		// coordinates: top 1 and bottom -1 give -2, reported here as 2.
		return Math.abs(rectangle.height());
	}
	
	@Override
	public synchronized void invalidate() {
		// Cause all change event listeners to update their events.
		notifyChanged();
	}
	
	@Override
	public synchronized boolean isVisible() {
		return visible;
	}
	
	@Override
	public synchronized float left() {
		return rectangle.left;
	}
	
	@Override
	public synchronized float offsetX() {
		return offsetX;
	}

	@Override
	public synchronized float offsetY() {
		return offsetY;
	}

	@Override
	public synchronized RectF rectangle() {
		// Returns the live field, not a copy; writing to it skips setRectangle, so subclasses that
		// rebuild geometry there won't see the change.
		return rectangle;
	}
	
	@Override
	public synchronized void reset() {
		// Nothing to do by default.
	}
	
	@Override
	public synchronized float right() {
		return rectangle.right;
	}
	
	@Override
	public synchronized void setAlpha(float alpha) {
		// No range check and no change notification; call invalidate afterwards for listeners to
		// react.
		this.alpha = alpha;
	}
	
	@Override
	public synchronized void setChangeListener(IChangeListener changeListener) {
		this.changeListener = changeListener;
	}
	
	@Override
	public synchronized void setOffset(float offsetX, float offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	@Override
	public synchronized void setParent(IRenderable parent) {
		this.parent = parent;
	}
	
	@Override
	public synchronized void setRectangle(float left, float top, float right, float bottom) {
		rectangle.set(left, top, right, bottom);
	}
	
	@Override
	public synchronized void setRectangle(RectF rectangle) {
		// Routes through the four-float overload so subclass overrides, such as rebuilding
		// vertices or ignoring the change, also apply here.
		setRectangle(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom);
	}
	
	@Override
	public synchronized void setVisible(boolean isVisible) {
		this.visible = isVisible;
	}
	
	@Override
	public synchronized void startAnimation(RenderableAnimation animation) {
		// Stop existing animation first.
		stopAnimation();
		
		// Store the animation to be started so we can tick on it during the drawing phase.
		this.animation = animation;
		this.animation.start(this);
	}
	
	@Override
	public synchronized void stopAnimation() {
		// Stop the animation if applicable.
		if (animation != null) {
			animation.stop();
			animation = null;
		}
	}
	
	@Override
	public synchronized float top() {
		return rectangle.top;
	}
	
	@Override
	public synchronized float width() {
		return Math.abs(rectangle.width());
	}
}
