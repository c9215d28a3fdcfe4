/*
 * Drives ScaleAnimation frame by frame by reading its package-private fields. Before each frame is
 * drawn, it interpolates scale and offset from the elapsed time. It pushes both to the zoom
 * controller inside one beginChange/endChange pair, so they apply together.
 */
package com.draratro.drbd.reading2.android.modes.zoom.animation;

import android.os.SystemClock;

import com.draratro.drbd.reading2.android.ReadingRenderer$RendererState;
import com.draratro.drbd.reading2.android.interfaces.IRendererListener;

import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

class ScaleAnimationListener implements IRendererListener {
	
	final ScaleAnimation animation;
	
	ScaleAnimationListener(ScaleAnimation animation) {
		this.animation = animation;
	}
	
	@Override
	public void onAfterDrawFrame(GL10 gl, EnumSet activeSteps) {
	}

	@Override
	public void onBeforeDrawFrame(GL10 gl, EnumSet activeSteps) {
		if (animation.animating) {
			long timePassed = SystemClock.uptimeMillis() - animation.startTime;
			// After more than duration ms, the exact end values are set and the listener
			// unregisters itself. The renderer then returns to Idle, and onEnd runs last, after
			// animating is cleared.
			if (timePassed > animation.duration) {
				animation.zoomController.beginChange();
				animation.zoomController.setScale(animation.endScale, true);
				animation.zoomController.setOffset(animation.endX, animation.endY, false);
				animation.zoomController.endChange();
				animation.renderer.unregisterRendererListener(animation.rendererListener);
				animation.renderer.setState(ReadingRenderer$RendererState.Idle);
				animation.animating = false;
				if (animation.onEnd != null) animation.onEnd.run();
			} else {
				// Progress runs from 0 to 1. For example, 150 ms into a 300 ms run gives 0.5, and
				// the quadratic easing of that value drives both scale and offset.
				float progress = (float) timePassed / (float) animation.duration;
				float eased = animation.easing.compute(progress);
				
				float scale = animation.startScale + (animation.endScale - animation.startScale) * eased;
				
				animation.zoomController.beginChange();
				// Scale is set before offset, and only the scale asks for clamping.
				animation.zoomController.setScale(scale, true);
				
				float x = animation.startX + (animation.endX - animation.startX) * eased;
				float y = animation.startY + (animation.endY - animation.startY) * eased;
				animation.zoomController.setOffset(x, y, false);
				
				animation.zoomController.endChange();
			}
		}
	}

}
