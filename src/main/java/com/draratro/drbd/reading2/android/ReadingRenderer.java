/*
 * OpenGL ES 1.x renderer that draws a main and an overlay renderable group into a 2D orthographic
 * projection whose height spans -1..1 and whose width follows the screen aspect ratio. The surface
 * view calls onSurfaceCreated, onSurfaceChanged and onDrawFrame; surface events go to registered
 * listeners either directly or through each listener's Handler, and every frame is wrapped in
 * before/after callbacks to renderer listeners. The renderer never schedules work itself:
 * requestRender, enqueue and enqueueRenderable go through the IRendererRequestListener and are
 * dropped until one is set. Most public methods synchronize on the renderer, so drawing, resizing
 * and swapping renderables exclude one another.
 */
package com.draratro.drbd.reading2.android;

import android.graphics.RectF;
import android.opengl.GLU;
import android.os.Handler;

import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.graphics.GLSurfaceView$RenderableRunnable;
import com.draratro.drbd.reading2.android.graphics.GLSurfaceView$Renderer;
import com.draratro.drbd.reading2.android.graphics.TextureManager;
import com.draratro.drbd.reading2.android.interfaces.IChangeListener;
import com.draratro.drbd.reading2.android.interfaces.IRenderSurfaceListener;
import com.draratro.drbd.reading2.android.interfaces.IRenderable;
import com.draratro.drbd.reading2.android.interfaces.IRendererListener;
import com.draratro.drbd.reading2.android.interfaces.IRendererRequestListener;
import com.draratro.drbd.reading2.android.renderables.RenderableGroup;
import com.draratro.drbd.reading2.android.utils.EventListener;
import com.draratro.drbd.reading2.android.utils.EventListenerCollection;
import com.draratro.drbd.reading2.android.utils.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ReadingRenderer implements GLSurfaceView$Renderer {
	private static final String logTag = ReadingRenderer.class.getSimpleName();

	private final Color backgroundColor = new Color(Color.BLACK);
	/**
	 * Starts true so the first frame issues glClearColor; setBackgroundColor sets it again so the
	 * new color is applied on the next frame.
	 */
	private boolean backgroundDirty = true;
	/**
	 * Zero-sized until the first non-zero surface change; setScreenRect then fills it with the
	 * aspect-based projection bounds.
	 */
	private RectF viewportRect = new RectF(0,0,0,0);
	private RectF screenRect = new RectF(0,0,0,0);
	/**
	 * False from surface creation until the first non-zero onSurfaceChanged; it forces listener
	 * dispatch on the first size after a new surface, even when the size did not change.
	 */
	private boolean surfaceReady;
	private final RenderableGroup renderables;
	private final RenderableGroup overlayRenderables;
	private final EventListenerCollection rendererListeners;
	private final EventListenerCollection surfaceListeners;
	private final IChangeListener changeListener;
	private IRendererRequestListener requestListener;

	/**
	 * Package-private so the queued texture task can read it when it runs.
	 */
	ReadingRenderer$RendererState state = ReadingRenderer$RendererState.Paused;

	public ReadingRenderer() {
		this.renderables = new RenderableGroup();
		this.overlayRenderables = new RenderableGroup();
		this.rendererListeners = new EventListenerCollection();
		this.surfaceListeners = new EventListenerCollection();

		// Changes in either group trigger requestRender.
		this.changeListener = new ReadingRenderer$4(this);
		this.renderables.setChangeListener(this.changeListener);
		this.overlayRenderables.setChangeListener(this.changeListener);

		TextureManager.initialize(this);
	}

	/**
	 * A listener without a Handler is called directly on the calling thread, which is the GL
	 * thread inside onSurfaceChanged. Null entries are skipped, and each listener's exception is
	 * logged so the remaining listeners are still notified.
	 */
	private void dispatchSurfaceChanged(final int width, final int height) {
		synchronized(surfaceListeners) {
			for(int i=0; i < surfaceListeners.size(); i++) {
				try {
					EventListener el = surfaceListeners.get(i);

					if ( el != null ) {
				  		Handler handler = el.getHandler();
				  		final IRenderSurfaceListener l = (IRenderSurfaceListener)el.getListener();

				  		if ( handler == null ) {
				  			l.onSurfaceChanged(width, height);
				  		}else { // run on ui-thread for safety
				  			handler.post(new ReadingRenderer$3(this, l, width, height));
				  		}
					}
				} catch ( Exception e ) {
					Logger.e(logTag, Utility.stack2string(e));
				}
			}
		}
	}

	/**
	 * Resets only the main group and the renderer listeners; the overlay group, surface listeners
	 * and request listener are kept.
	 */
	public synchronized void detach() {
		renderables.detach();
		renderables.clear();
		renderables.setChangeListener(this.changeListener);
		rendererListeners.clear();
	}

	/**
	 * Without a request listener the runnable is silently dropped.
	 */
	public void enqueue(final Runnable runnable) {
		if ( this.requestListener != null ) {
			this.requestListener.onRendererEnqueueEvent(runnable);
		}
	}

	public void enqueueRenderable(GLSurfaceView$RenderableRunnable runnable) {
		if ( this.requestListener != null ) {
			this.requestListener.onRendererEnqueueRendererEvent(runnable);
		}
	}

	/**
	 * Returns the live field rather than a copy, so a caller that mutates it changes the
	 * renderer's state.
	 */
	public synchronized RectF getScreenRect() {
		return screenRect;
	}

	public ReadingRenderer$RendererState getState() {
		return this.state;
	}

	public synchronized RectF getViewportRect() {
		return viewportRect;
	}

	/**
	 * Frame order: idle texture upload, before-frame callbacks, clear, main group, overlay group,
	 * after-frame callbacks.
	 */
	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		if ( this.state == ReadingRenderer$RendererState.Idle ) {
			TextureManager.instance().processTextures(gl, true); // only upload out of band textures during idle
		}

		synchronized(rendererListeners) {
			for( int i=0; i < rendererListeners.size(); i++ ) {
				try {
					EventListener el = rendererListeners.get(i);

					if ( el != null ) {
						Handler handler = el.getHandler();
				  		final IRendererListener l = (IRendererListener)el.getListener();

						// Only listeners without a Handler are called; registerRendererListener
						// always registers with null, so these callbacks run on the GL thread.
						if ( handler == null ) {
							l.onBeforeDrawFrame(gl, null);
						}
					}

				} catch ( Exception e ) {
					Logger.e(logTag, Utility.stack2string(e));
				}
			}
		}

		// The GL clear color persists between frames, so it is reissued only after
		// setBackgroundColor.
		if ( this.backgroundDirty ) {
			gl.glClearColor(backgroundColor.red(), backgroundColor.green(), backgroundColor.blue(), backgroundColor.alpha());
			this.backgroundDirty = false;
		}

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// onSurfaceChanged leaves the matrix mode on GL_MODELVIEW, so this reset keeps transforms
		// from earlier frames from accumulating.
		gl.glLoadIdentity(); // reset the model-view matrix before drawing

		// The main group is drawn first so the overlay paints over it; depth testing is off, so
		// draw order decides what is on top.
		renderables.draw(gl, null);
		overlayRenderables.draw(gl, null);

		synchronized(rendererListeners) {
			for( int i=0; i < rendererListeners.size(); i++ ) {
				try {
					EventListener el = rendererListeners.get(i);

					if ( el != null ) {
						Handler handler = el.getHandler();
				  		final IRendererListener l = (IRendererListener)el.getListener();

						if ( handler == null ) {
							l.onAfterDrawFrame(gl, null);
						}
					}
				} catch ( Exception e ) {
					Logger.e(logTag, Utility.stack2string(e));
				}
			}
		}
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		// A zero width or height is ignored entirely, because it would make the aspect ratio in
		// setScreenRect infinite or NaN.
		if ( width != 0 && height != 0 ) {
			boolean first = !this.surfaceReady;

			Logger.i(logTag, "onSurfaceChange width:" + width + " height:" + height);
			// listeners are notified on the first change or when the size differs
			boolean dimensionChanged = width != this.screenRect.width() || height != this.screenRect.height() || first;

			// If the state was not already Idle, this also queues a processTextures task.
			setState(ReadingRenderer$RendererState.Idle);

			setScreenRect(width, height);

			// gluOrtho2D receives left, right, bottom, top = -aspect, aspect, -1, 1, so y points
			// up. For 1080x1920 the aspect is 0.5625, so x runs from -0.5625 to 0.5625.
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();

			//	this.viewportRect.left --> (x-axis)
			//	this.viewportRect.right --> (x-axis)
			//	this.viewportRect.bottom --> (y-axis)
			//	this.viewportRect.top --> (y-axis)
			GLU.gluOrtho2D(gl, this.viewportRect.left,
							this.viewportRect.right, this.viewportRect.bottom,
							this.viewportRect.top);

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			
			// Set before dispatching, so later changes to the same size do not notify listeners
			// again.
			this.surfaceReady = true;

			if ( dimensionChanged ) {
				this.dispatchSurfaceChanged(width, height);
			}

			// Textures are processed immediately on the new context as well as through the queued
			// task.
			TextureManager.instance().processTextures(gl, true);
		}
	}

	@Override
	public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The surface is marked unready so the next non-zero size is always dispatched to
		// listeners. The TextureManager is shut down before RendererConfig is initialized for the
		// new context.
		setState(ReadingRenderer$RendererState.Idle);
		this.surfaceReady = false; // invalidate surface

		Logger.i(logTag, "onSurfaceCreated");

		TextureManager.shutdown();

		RendererConfig.initialize(gl);

		// Set the clear color to the background color ( rgba ).
		gl.glClearColor(backgroundColor.red(), backgroundColor.green(), backgroundColor.blue(), backgroundColor.alpha());

		// Enable Smooth Shading, default not really needed.
		gl.glShadeModel(GL10.GL_SMOOTH);

		// Really nice perspective calculations.
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		// Depth testing is disabled for 2D drawing, so overlap follows draw order.
		gl.glDisable(GL10.GL_DEPTH_TEST);

		// Surface listeners are notified only after the GL state above is configured; a listener
		// with a Handler gets the callback posted instead.
		synchronized(surfaceListeners) {
			for(int i=0; i < surfaceListeners.size(); i++) {
				try {
					EventListener el = surfaceListeners.get(i);

					if ( el != null ) {
				  		Handler handler = el.getHandler();
				  		final IRenderSurfaceListener l = (IRenderSurfaceListener)el.getListener();

				  		if ( handler == null ) {
				  			l.onSurfaceCreated();
				  		}else { // run on ui-thread for safety
				  			handler.post(new ReadingRenderer$2(this, l));
				  		}
					}
				} catch ( Exception e ) {
					Logger.e(logTag, Utility.stack2string(e));
				}
			}
		}
	}

	/**
	 * Only changes the state: onDrawFrame then skips idle texture uploads, and queued texture
	 * tasks do nothing.
	 */
	public void pause() {
		setState(ReadingRenderer$RendererState.Paused);
	}

	/**
	 * The upload is deferred to the GL thread through the request listener and is dropped if none
	 * is set.
	 */
	public void processTextures() {
		enqueueRenderable(new ReadingRenderer$1(this));
	}

	/**
	 * Registered without a Handler, so onDrawFrame calls this listener directly on the GL thread.
	 */
	public void registerRendererListener(IRendererListener listener) {
		synchronized(rendererListeners) {
			rendererListeners.add(listener, null);
		}
	}

	/**
	 * With a null handler the callbacks run on the GL thread; otherwise they are posted to the
	 * handler.
	 */
	public void registerSurfaceListener(IRenderSurfaceListener listener, Handler handler) {
		synchronized(surfaceListeners) {
			surfaceListeners.add(listener, handler);
		}
	}

	public void requestRender() {
		if ( this.requestListener != null ) {
			this.requestListener.onRendererDirtyEvent();
		}
	}

	public void resume() {
		setState(ReadingRenderer$RendererState.Idle);
	}

	/**
	 * The color is copied into the existing object and applied on the next frame; no render is
	 * requested here.
	 */
	public synchronized void setBackgroundColor(Color color) {
		this.backgroundColor.set(color);
		this.backgroundDirty = true;
	}

	/**
	 * Replaces any previous overlay; passing null just clears it.
	 */
	public synchronized void setOverlayRenderable(IRenderable renderable) {
		synchronized(overlayRenderables) {
			overlayRenderables.clear();
			if ( renderable != null ) {
				overlayRenderables.add(renderable);
			}
		}
	}

	public synchronized void setRenderable(IRenderable renderable) {
		synchronized(renderables) {
			renderables.clear();
			if ( renderable != null ) {
				renderables.add(renderable);
			}
		}
	}

	public void setRendererRequestListener(IRendererRequestListener listener) {
		this.requestListener = listener;
	}

	/**
	 * Example: 1080x1920 gives a screen rect of (0,0,1080,1920) and a viewport of (-0.5625, 1,
	 * 0.5625, -1). This method itself does not guard against a zero height, which would make the
	 * aspect infinite or NaN.
	 */
	public synchronized void setScreenRect(int width, int height) {
		float aspect = (float)width / (float)height;
		this.screenRect.set(0, 0, width, height);
		RendererConfig.setScreenRect(this.screenRect);

		// The viewport height spans -1..1, and the width
		// varies with the screen aspect ratio.
		this.viewportRect.set(-aspect, +1, aspect, -1);
		RendererConfig.setViewportRect(this.viewportRect);
	}

	/**
	 * Acts only on a real transition, so repeated resume calls queue no duplicate texture tasks.
	 * The method is not synchronized.
	 */
	public void setState(ReadingRenderer$RendererState s) {
		if ( state != s ) {
			state = s;
			if ( state == ReadingRenderer$RendererState.Idle ) {
				this.processTextures();
			}
		}
	}

	public synchronized void shutdown() {
		TextureManager.shutdown();
	}

	public void unregisterRendererListener(IRendererListener listener) {
		synchronized(rendererListeners) {
			this.rendererListeners.remove(listener);
		}
	}
	public void unregisterSurfaceListener(IRenderSurfaceListener listener) {
		synchronized(surfaceListeners) {
			this.surfaceListeners.remove(listener);
		}
	}
}
