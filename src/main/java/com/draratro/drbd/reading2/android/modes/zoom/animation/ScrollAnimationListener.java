/*
 * Drives ScrollAnimation frame by frame. Before each frame it turns elapsed time into a 0–1
 * fraction and sets the offset on the zoom controller, using the fling path or the eased slide
 * path according to the type.
 */
package com.draratro.drbd.reading2.android.modes.zoom.animation;

import android.os.SystemClock;

import com.draratro.drbd.reading2.android.ReadingRenderer$RendererState;
import com.draratro.drbd.reading2.android.interfaces.IRendererListener;

import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

class ScrollAnimationListener implements IRendererListener {
	
	final ScrollAnimation animation;
	
	ScrollAnimationListener(ScrollAnimation animation) {
		this.animation = animation;
	}

	@Override
	public void onAfterDrawFrame(GL10 gl, EnumSet activeSteps) {
	}

	@Override
	public void onBeforeDrawFrame(GL10 gl, EnumSet activeSteps) {
		if (animation.animating) {
			long timePassed = SystemClock.uptimeMillis() - animation.startTime;
			if (timePassed > animation.duration) {
				// At the end, a fling lands on its precomputed end point without clamping, while a
				// slide clamps. The listener then unregisters, the state returns to Idle, and
				// onEnd runs.
				if(animation.type == ScrollType.Fling) {
					animation.zoomController.setOffset(animation.endX, animation.endY, false);
				} else if (animation.type == ScrollType.Slide) {
					animation.zoomController.setOffset(animation.endX, animation.endY, true);
				}
				animation.renderer.unregisterRendererListener(animation.rendererListener);
				animation.animating = false;
				animation.renderer.setState(ReadingRenderer$RendererState.Idle);
				if (animation.onEnd != null) animation.onEnd.run();
			} else {
				double scaledTimePast = (double) timePassed / (double) animation.duration;
				if (animation.type == ScrollType.Fling) {
					// quartic ease-out so the fling decelerates
					scaledTimePast = 1.0 - Math.pow(1.0 - scaledTimePast, 4);
					float x = animation.interpolateX(scaledTimePast);
					float y = animation.interpolateY(scaledTimePast);
					animation.zoomController.setOffset(x, y, false);
				}
				else if (animation.type == ScrollType.Slide) {
					// The sine easing maps the fraction before it interpolates between the slide's
					// end points.
					float eased = animation.easing.compute((float)scaledTimePast);

					float x = animation.startX + (animation.endX - animation.startX) * eased;
					float y = animation.startY + (animation.endY - animation.startY) * eased;
					// Slides clamp on every frame; flings never clamp.
					animation.zoomController.setOffset(x, y, true);
				}
			}
		}
	}

}
