/*
 * Declares what an element drawn through GL10 must offer: an offset, visibility, alpha, a bounding
 * rectangle with its edges and size, a parent element, drawing with a set of flags, a change
 * listener, reset and detach, and animation control.
 */
package com.draratro.drbd.reading2.android.interfaces;

import android.graphics.RectF;

import com.draratro.drbd.reading2.android.animation.RenderableAnimation;

import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

public interface IRenderable {
	void setOffset(float x, float y);
	float offsetX();
	float offsetY();
	void invalidate();

	boolean isVisible();
	void setVisible(boolean visible);

	void setAlpha(float alpha);
	float alpha();
	
	/**
	 * Edges are given as left, bottom, right, top, unlike the left, top, right, bottom order of
	 * the RectF constructor.
	 */
	void setRectangle(float left, float bottom, float right, float top);
	void setRectangle(RectF rect);
	RectF rectangle();

	float left();
	float bottom();
	float right();
	float top();

	float width();
	float height();

	void setParent(IRenderable parent);
	IRenderable getParent();

	void draw(GL10 gl, EnumSet flags);

	void setChangeListener(IChangeListener changeListener);
	
	void reset();
	void detach();

	void startAnimation(RenderableAnimation animation);
	void stopAnimation();
}
