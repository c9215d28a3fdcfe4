/*
 * Runs a Renderer on one worker thread that owns every EGL object. The UI thread only changes
 * shared flags under lock and calls notifyAll; the worker waits on that lock, takes either the
 * next event or the next frame, and does the GL work outside it. setRenderer must come first,
 * since it fixes the default config and starts the worker. surfaceDestroyed blocks until the
 * worker has finished any frame and dropped its EGL surface.
 */
package com.draratro.drbd.reading2.android.graphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView drawn by a Renderer on its own GL thread (OpenGL ES 1.x), after
 * android.opengl.GLSurfaceView. Besides plain events, the thread runs RenderableRunnables, which
 * get the GL object. Plain events run as soon as the thread is started by setRenderer, also while
 * no surface exists; RenderableRunnables wait, in their order, until the GL context exists. Frames
 * are drawn only while the surface exists and the view is not paused.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	public static final int RENDERMODE_WHEN_DIRTY = 0;
	public static final int RENDERMODE_CONTINUOUSLY = 1;

	/**
	 * Guards the flags below, eventQueue and the worker's eglSurface as read by surfaceDestroyed;
	 * every change is followed by notifyAll so the worker re-checks its conditions.
	 */
	private final Object lock = new Object();
	/**
	 * Holds Runnables and RenderableRunnables together in the order queued; the worker removes
	 * them one at a time.
	 */
	private final List<Object> eventQueue = new ArrayList<Object>();
	private GLSurfaceView$Renderer renderer;
	private GLThread glThread;
	private int renderMode = RENDERMODE_CONTINUOUSLY;
	private boolean preserveEGLContextOnPause;
	private int[] configSpec;

	// guarded by lock
	private boolean hasSurface;
	private boolean paused;
	/**
	 * Starts true so the first pass that can draw does so, even in RENDERMODE_WHEN_DIRTY.
	 */
	private boolean requestRender = true;
	private boolean sizeChanged = true;
	private boolean exit;
	/**
	 * Set by onPause when contexts are not preserved; the worker clears it once and destroys both
	 * surface and context.
	 */
	private boolean releaseContext;
	/**
	 * True from the moment the worker commits to a frame until the buffers are swapped;
	 * surfaceDestroyed waits while it is set.
	 */
	private boolean drawing;
	private int width;
	private int height;

	public GLSurfaceView(Context context) {
		this(context, null);
	}

	public GLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * Sets the renderer and starts the GL thread. Call once, before the view is attached.
	 */
	public void setRenderer(GLSurfaceView$Renderer renderer) {
		if (glThread != null) {
			throw new IllegalStateException("setRenderer has already been called for this instance.");
		}
		if (configSpec == null) {
			// Default: 5, 6 and 5 bits of red, green and blue, no alpha, a 16-bit depth buffer and
			// no stencil.
			setEGLConfigChooser(5, 6, 5, 0, 16, 0);
		}
		this.renderer = renderer;
		glThread = new GLThread();
		glThread.start();
	}

	/**
	 * Asks for a config with exactly these channel sizes, and at least these depth and stencil
	 * sizes.
	 */
	public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
		configSpec = new int[] { EGL10.EGL_RED_SIZE, redSize, EGL10.EGL_GREEN_SIZE, greenSize, EGL10.EGL_BLUE_SIZE, blueSize,
				EGL10.EGL_ALPHA_SIZE, alphaSize, EGL10.EGL_DEPTH_SIZE, depthSize, EGL10.EGL_STENCIL_SIZE, stencilSize,
				EGL10.EGL_NONE };
	}

	public void setPreserveEGLContextOnPause(boolean preserveOnPause) {
		preserveEGLContextOnPause = preserveOnPause;
	}

	public void setRenderMode(int renderMode) {
		synchronized (lock) {
			this.renderMode = renderMode;
			lock.notifyAll();
		}
	}

	public int getRenderMode() {
		return renderMode;
	}

	/**
	 * Draws one more frame; in RENDERMODE_WHEN_DIRTY frames are drawn only on request.
	 */
	public void requestRender() {
		synchronized (lock) {
			requestRender = true;
			lock.notifyAll();
		}
	}

	public void queueEvent(Runnable r) {
		queue(r);
	}

	public void queueRenderableEvent(GLSurfaceView$RenderableRunnable r) {
		queue(r);
	}

	private void queue(Object event) {
		if (event == null) {
			throw new IllegalArgumentException("event must not be null");
		}
		synchronized (lock) {
			eventQueue.add(event);
			lock.notifyAll();
		}
	}

	public void onPause() {
		synchronized (lock) {
			paused = true;
			// With preservation on, pausing only stops frames and keeps surface and context;
			// otherwise the worker also drops the context on its next pass.
			releaseContext = !preserveEGLContextOnPause;
			lock.notifyAll();
		}
	}

	public void onResume() {
		synchronized (lock) {
			paused = false;
			// Forces one frame after resuming, so a view in RENDERMODE_WHEN_DIRTY repaints.
			requestRender = true;
			lock.notifyAll();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		synchronized (lock) {
			// The worker returns at its next check, before any queued event, and its finally block
			// releases the EGL objects.
			exit = true;
			lock.notifyAll();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (lock) {
			hasSurface = true;
			lock.notifyAll();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		synchronized (lock) {
			width = w;
			height = h;
			sizeChanged = true;
			requestRender = true;
			lock.notifyAll();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (lock) {
			hasSurface = false;
			lock.notifyAll();
			// Waits until no frame is in progress and the EGL surface is gone; without a worker
			// there is nothing to wait for. An interrupt restores the flag and ends the wait
			// early.
			while (glThread != null && (drawing || glThread.eglSurface != null)) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}

	/**
	 * Runs the events and draws the frames.
	 */
	private class GLThread extends Thread {
		private EGL10 egl;
		private EGLDisplay eglDisplay;
		private EGLConfig eglConfig;
		private EGLContext eglContext;
		private EGLSurface eglSurface;
		private GL10 gl;

		GLThread() {
			super("GLThread");
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				loop();
			} catch (InterruptedException e) {
				// leave
			} finally {
				// Runs however the loop ends, including an exception from the renderer, an event
				// or EGL setup; drawing is cleared because an exception mid-frame leaves it set.
				synchronized (lock) {
					drawing = false;
					destroySurface();
					destroyContext();
					lock.notifyAll();
				}
			}
		}

		private void loop() throws InterruptedException {
			while (true) {
				Object event = null;
				boolean draw = false;
				boolean changed = false;
				int w;
				int h;
				synchronized (lock) {
					while (true) {
						if (exit) {
							return;
						}
						// Takes the first eligible event: Runnables always, RenderableRunnables
						// only once gl exists. With queue [renderable A, plain B] and no context,
						// B runs first; renderables keep their own order.
						for (int i = 0; i < eventQueue.size() && event == null; i++) {
							if (eventQueue.get(i) instanceof Runnable || gl != null) {
								event = eventQueue.remove(i);
							}
						}
						// Events come before frames, one per pass; the flags are checked again
						// after each.
						if (event != null) {
							break;
						}
						if (releaseContext) {
							releaseContext = false;
							destroySurface();
							destroyContext();
							lock.notifyAll();
						}
						// The view's surface is gone: drop the EGL surface but keep the context,
						// and wake surfaceDestroyed.
						if (!hasSurface && eglSurface != null) {
							destroySurface();
							lock.notifyAll();
						}
						// In RENDERMODE_CONTINUOUSLY this holds on every pass while the surface is
						// usable, so the worker never waits and draws back to back.
						if (hasSurface && !paused && width > 0 && height > 0
								&& (requestRender || renderMode == RENDERMODE_CONTINUOUSLY)) {
							requestRender = false;
							changed = sizeChanged;
							sizeChanged = false;
							draw = true;
							drawing = true;
							break;
						}
						lock.wait();
					}
					w = width;
					h = height;
				}

				if (event != null) {
					if (event instanceof Runnable) {
						((Runnable) event).run();
					} else {
						((GLSurfaceView$RenderableRunnable) event).run(gl);
					}
				} else if (draw) {
					boolean created = false;
					// A new context means onSurfaceCreated; a new EGL surface forces
					// onSurfaceChanged even without a size change. createSurface makes the context
					// current before either callback.
					if (eglContext == null) {
						createContext();
						created = true;
					}
					if (eglSurface == null) {
						createSurface();
						changed = true;
					}
					if (created) {
						renderer.onSurfaceCreated(gl, eglConfig);
					}
					if (changed) {
						renderer.onSurfaceChanged(gl, w, h);
					}
					renderer.onDrawFrame(gl);
					egl.eglSwapBuffers(eglDisplay, eglSurface);
					synchronized (lock) {
						drawing = false;
						lock.notifyAll();
					}
				}
			}
		}

		private void createContext() {
			egl = (EGL10) EGLContext.getEGL();
			eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(eglDisplay, new int[2]);
			int[] count = new int[1];
			EGLConfig[] configs = new EGLConfig[1];
			// Asks for at most one config and takes the first eglChooseConfig returns.
			egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, count);
			if (count[0] == 0) {
				throw new IllegalArgumentException("No EGL config matches the requested sizes");
			}
			eglConfig = configs[0];
			eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
			gl = (GL10) eglContext.getGL();
		}

		private void createSurface() {
			eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, getHolder(), null);
			egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		}

		private void destroySurface() {
			if (eglSurface != null) {
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(eglDisplay, eglSurface);
				eglSurface = null;
			}
		}

		private void destroyContext() {
			if (eglContext != null) {
				egl.eglDestroyContext(eglDisplay, eglContext);
				// Terminating the display means the next createContext starts again from
				// eglInitialize.
				egl.eglTerminate(eglDisplay);
				eglContext = null;
				gl = null;
			}
		}
	}
}
