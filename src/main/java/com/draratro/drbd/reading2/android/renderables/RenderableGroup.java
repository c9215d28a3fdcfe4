/*
 * Holds an ordered list of child renderables and forwards drawing, detaching, resetting, alpha and
 * offset to each child in insertion order. Adding a child sets its parent to the group, so the
 * child's invalidate bubbles up through the group; removing a child clears that link. The group's
 * own rectangle is never updated through setRectangle, so layout lives entirely in the children,
 * and changeScale rescales them one level deep.
 */
package com.draratro.drbd.reading2.android.renderables;

import android.graphics.RectF;

import com.draratro.drbd.reading2.android.interfaces.IRenderable;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RenderableGroup extends Renderable {
	/**
	 * Raw list of IRenderable in drawing order; later entries are drawn over earlier ones.
	 */
	private final List children;
	
	public RenderableGroup() {
		this(null);
	}
	
	public RenderableGroup(IRenderable parent) {
		children = new ArrayList();
		
		setParent(parent);
	}
	
	public synchronized void add(IRenderable data) {
		// Null is ignored; the same child may be added twice and is then drawn twice.
		if (data != null) {
			children.add(data);
			data.setParent(this);
		}
	}
	
	/**
	 * Maps each direct child's rectangle from the old scale rectangle to the new one through
	 * RenderUtils; a child that is itself a group ignores setRectangle, so its own children keep
	 * their coordinates.
	 */
	public synchronized void changeScale(RectF oldScaleRect, RectF newScaleRect) {
		for (Iterator i = children.iterator(); i.hasNext();) {
			IRenderable child = (IRenderable)i.next();
			RectF rectangle = child.rectangle();
			
			// Convert the left, top, right and bottom coordinates.
			float newLeft = RenderUtils.convertXCoordinate(rectangle.left, oldScaleRect, newScaleRect);
			float newTop = RenderUtils.convertYCoordinate(rectangle.top, oldScaleRect, newScaleRect);
			float newRight = RenderUtils.convertXCoordinate(rectangle.right, oldScaleRect, newScaleRect);
			float newBottom = RenderUtils.convertYCoordinate(rectangle.bottom, oldScaleRect, newScaleRect);
			
			// Update the child's rectangle.
			child.setRectangle(newLeft, newTop, newRight, newBottom);
		}
	}
	
	public synchronized void clear() {
		if (children.size() != 0) {
			// Walks from the end because remove shrinks the list; with three children it removes
			// indexes 2, 1, 0 and skips none.
			for (int index = children.size() - 1; index >= 0; --index) {
				remove((IRenderable)children.get(index));
			}
		}
	}

	@Override
	public synchronized void detach() {
		super.detach();
		// The recursion reaches every descendant, clearing the listeners of the whole subtree.
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			IRenderable data = (IRenderable)iterator.next();
			data.detach();
		}
	}
	
	@Override
	public synchronized void draw(GL10 gl, EnumSet options) {
		if (isVisible() == false) {
			return;
		}
		
		// Ticks the group's own animation before the children draw, so whatever that tick changes
		// is in place for this frame.
		super.draw(gl, options);
		
		for (Iterator i = children.iterator(); i.hasNext();) {
			IRenderable renderable = (IRenderable)i.next();
			if (renderable.isVisible()) {
				renderable.draw(gl, options);
			}
		}
	}
	
	public synchronized void remove(IRenderable data) {
		if (data != null) {
			// The parent link is cleared even when data is not a child; List.remove drops only the
			// first equal occurrence.
			data.setParent(null);
			children.remove(data);
		}
	}
	
	@Override
	public synchronized void reset() {
		// Does not call super.reset, which does nothing in the base class.
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			IRenderable renderable = (IRenderable)iterator.next();
			renderable.reset();
		}
	}
	
	@Override
	public synchronized void setAlpha(float alpha) {
		super.setAlpha(alpha);
		for (Iterator i = children.iterator(); i.hasNext();) {
			IRenderable data = (IRenderable)i.next();
			// Each child's alpha is overwritten, not multiplied: setting 0.5 on the group gives
			// every child 0.5 whatever it had before.
			data.setAlpha(alpha);
		}
	}
	
	@Override
	public synchronized void setOffset(float offsetX, float offsetY) {
		super.setOffset(offsetX, offsetY);
		for (Iterator i = children.iterator(); i.hasNext();) {
			IRenderable data = (IRenderable)i.next();
			// The same offset is assigned to each child rather than added to its own, so a nested
			// group passes it straight down.
			data.setOffset(offsetX, offsetY);
		}
	}
	
	/**
	 * Because this does nothing, the group's rectangle keeps its initial zeros, and
	 * setRectangle(RectF) lands here too.
	 */
	@Override
	public synchronized void setRectangle(float left, float top, float right, float bottom) {
		// A group ignores rectangle changes.
	}
	
	public synchronized int size() {
		return children.size();
	}
	
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("RenderableGroup {\n");
		// Children are joined by ", " inside braces: children A and B give "RenderableGroup {\nA,
		// B}". Unlike the other members, this method is not synchronized.
		for (int i = 0; i < children.size(); i++) {
			out.append(((IRenderable)children.get(i)).toString());
			if (i != children.size() - 1) {
				out.append(", ");
			}
		}
		out.append("}");
		return out.toString();
	}
}
