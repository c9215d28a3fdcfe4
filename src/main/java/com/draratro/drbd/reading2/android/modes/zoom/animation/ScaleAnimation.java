/*
 * Animates the zoom scale and offset from a start state to an end state over a fixed 300 ms. setup
 * stores both end states and an end callback. start hands a runnable to the renderer's enqueue;
 * when it runs, it switches the renderer to Animating, registers a ScaleAnimationListener and
 * records the start time. The listener then updates the zoom controller each frame until the
 * animation finishes. abort cancels a queued start or stops a running animation.
 */
package com.draratro.drbd.reading2.android.modes.zoom.animation;

import android.os.SystemClock;

import com.draratro.drbd.reading2.android.ReadingRenderer;
import com.draratro.drbd.reading2.android.ReadingRenderer$RendererState;
import com.draratro.drbd.reading2.android.animation.easing.QuadraticEasingFunction;
import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;
import com.draratro.drbd.reading2.android.interfaces.IRendererListener;
import com.draratro.drbd.reading2.android.modes.zoom.IZoomController;

public class ScaleAnimation {
	long startTime;
	long duration = 3 * 100; //ms

	float startScale, endScale;
	float startX, startY;
	float endX, endY;
	boolean animating;

	IZoomController zoomController;
	ReadingRenderer renderer;
	IEasingFunction easing;

	Runnable onEnd;
	/**
	 * Holds the queued start runnable until it runs. Clearing or replacing it turns an already
	 * queued runnable into a no-op.
	 */
	Runnable pendingStart;
	IRendererListener rendererListener;

	public ScaleAnimation(IZoomController zoomController, ReadingRenderer renderer) {
		rendererListener = new ScaleAnimationListener(this);
		this.zoomController = zoomController;
		this.renderer = renderer;
		easing = new QuadraticEasingFunction();
	}

	/**
	 * Cancels a queued start; while animating, it also returns the renderer to Idle and stops frame
	 * callbacks.
	 */
	public void abort() {
		pendingStart = null;
		if (animating) {
			animating = false;
			renderer.setState(ReadingRenderer$RendererState.Idle);
			renderer.unregisterRendererListener(rendererListener);
		}
	}

	public boolean isAnimating() {
		return animating;
	}

	public void setup(float startScale, float endScale, float startX, float startY, float endX, float endY, Runnable onEnd) {
		this.startScale = startScale;
		this.endScale = endScale;
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.onEnd = onEnd;
	}

	public void start() {
		if (!animating) {
			// With a zero duration the scale jumps straight to endScale and onEnd runs at once;
			// the end offset is not set in this branch.
			if (duration == 0) {
				zoomController.setScale(endScale, true);
				if (onEnd != null) onEnd.run();
			} else {
				pendingStart = new Runnable() {
					@Override
					public void run() {
						// Only the most recent queued start may proceed. abort clears pendingStart
						// and a later start replaces it, so a stale runnable returns here without
						// doing anything.
						if (pendingStart != this) return;
						pendingStart = null;
						animating = true;
						renderer.setState(ReadingRenderer$RendererState.Animating);
						renderer.registerRendererListener(rendererListener);
						// The listener measures elapsed time against this value on every frame.
						startTime = SystemClock.uptimeMillis();
						renderer.requestRender();
					}
				};
				renderer.enqueue(pendingStart);
			}
		}
	}
}
