/*
 * Moves the zoomed view's offset in one of two ways. A fling keeps going in the direction of a
 * release velocity and slows down; a slide moves between two given points. setupFling or
 * setupSlide picks the type and fills the shared fields. start sets the renderer to Animating and
 * queues a runnable that registers a ScrollAnimationListener and records the start time, after
 * which the listener moves the offset each frame.
 */
package com.draratro.drbd.reading2.android.modes.zoom.animation;

import android.os.SystemClock;

import com.draratro.drbd.reading2.android.ReadingRenderer;
import com.draratro.drbd.reading2.android.ReadingRenderer$RendererState;
import com.draratro.drbd.reading2.android.animation.easing.SineEasingFunction;
import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;
import com.draratro.drbd.reading2.android.interfaces.IRendererListener;
import com.draratro.drbd.reading2.android.modes.zoom.IZoomController;

public class ScrollAnimation {
	long startTime;
	long duration;

	float startX, startY;
	float endX, endY;
	boolean animating;
	/**
	 * Unit direction of a fling and its total distance. interpolateX/Y place the offset at start +
	 * speed * t * dir for t from 0 to 1.
	 */
	private double dirX;
	private double dirY;
	private double speed;
	
	IZoomController zoomController;
	ReadingRenderer renderer;
	IEasingFunction easing;
	ScrollType type;
	
	Runnable onEnd;
	IRendererListener rendererListener;

	public ScrollAnimation(IZoomController zoomController, ReadingRenderer renderer) {
		this.rendererListener = new ScrollAnimationListener(this);
		
		this.zoomController = zoomController;
		this.renderer = renderer;
		easing = new SineEasingFunction();
	}
	
	final float interpolateX(double scaledTimePast) {
		return (float) (startX + speed*scaledTimePast * dirX);
	}
	
	final float interpolateY(double scaledTimePast) {
		return (float) (startY + speed*scaledTimePast * dirY);
	}

	public void abort() {
		// Only a running fling is stopped here; an in-progress slide keeps going.
		if (animating && type != ScrollType.Slide) {
			animating = false;
			renderer.setState(ReadingRenderer$RendererState.Idle);
			renderer.unregisterRendererListener(rendererListener);
		}
	}

	public float getEndX() {
		return endX;
	}

	public float getEndY() {
		return endY;
	}

	public float getStartX() {
		return startX;
	}
	
	public float getStartY() {
		return startY;
	}
	
	public boolean isAnimating() {
		return animating;
	}

	public void setupFling(float startX, float startY, float velocityX, float velocityY) {
		type = ScrollType.Fling;
		double length = Math.hypot(velocityX, velocityY);
		dirY = velocityY/length;
		dirX = velocityX/length;
		this.startX = startX;
		this.startY = startY;
		// Duration grows with the cube root of the velocity length. For example, velocity (300,
		// 400) has length 500, giving round(50 * 7.94) = 397 ms.
		duration = (int) Math.round(50 * Math.pow(Math.abs(length),1.0/3.0));
		// Continuing the example, speed = round(500 * 397 / 4 / 1000) = 50. With direction (0.6,
		// 0.8), the end point is start + (30, 40).
		speed = (int) Math.round(length * duration/4.0/1000.0);
		
		endX = interpolateX(1.0);
		endY = interpolateY(1.0);
		
		// Flings never carry an end callback.
		this.onEnd = null;
	}

	public void setupSlide(float startX, float startY, float endX, float endY, Runnable onEnd) {
		type = ScrollType.Slide;
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		duration = 3*111; //ms
		this.onEnd = onEnd;
	}

	public void start() {
		if (!animating) {
			if (duration == 0) {
				// A zero duration jumps straight to the end with clamping, and onEnd is not run in
				// this branch.
				zoomController.setOffset(endX, endY, true);
			} else {
				// The state becomes Animating immediately, before the queued runnable sets
				// animating and registers the listener.
				renderer.setState(ReadingRenderer$RendererState.Animating);
				renderer.enqueue(new Runnable() {
					@Override
					public void run() {
						animating = true;
						renderer.registerRendererListener(rendererListener);
						startTime = SystemClock.uptimeMillis();
						renderer.requestRender();
					}
				});
			}
		}
	}
}
