/*
 * Hosts a reading session in a GL surface view: initialize either builds a new ReadingState or
 * takes a preserved one, then creates a ReadingMode, sets surface format and EGL config by API
 * level, installs the state's renderer and sets render mode 0. The attached flag gates the rest:
 * renderer requests arriving through rendererRequestListener are dropped while it is false, and
 * both initialize overloads do nothing while it is true. Key, touch and setter calls are forwarded
 * to the mode and do nothing when there is no mode. detach, also run when the view leaves its
 * window, unhooks the listener, detaches the mode and drops the state without destroying it, so a
 * caller that kept getPersistentState can attach it again.
 */
package com.draratro.drbd.reading2.android;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.draratro.drbd.reading2.android.document.DocumentController;
import com.draratro.drbd.reading2.android.graphics.GLSurfaceView;
import com.draratro.drbd.reading2.android.graphics.GLSurfaceView$RenderableRunnable;
import com.draratro.drbd.reading2.android.interfaces.IPersistentReadingViewState;
import com.draratro.drbd.reading2.android.interfaces.IReadingTouchListener;
import com.draratro.drbd.reading2.android.interfaces.IRendererRequestListener;
import com.draratro.drbd.reading2.android.interfaces.ITextSelectionEventListener;
import com.draratro.drbd.reading2.android.modes.ReadingMode;
import com.draratro.drbd.reading2.android.settings.Settings;

public class ReadingView extends GLSurfaceView
{
    private static final String TAG = ReadingView.class.getSimpleName();
    private final boolean readOnly = false;
    private ReadingState state;
    private ReadingMode mode;
    /**
     * True only between a completed initialize and the next detach.
     */
    boolean attached;

    /**
     * Turns renderer requests into calls on this surface view; each method checks attached, so
     * requests arriving while no session is attached are ignored.
     */
    private final IRendererRequestListener rendererRequestListener = new IRendererRequestListener()
    {
        @Override
        public void onRendererDirtyEvent()
        {
            if (attached)
            {
                requestRender();
            }
        }

        @Override
        public void onRendererEnqueueEvent(Runnable runnable)
        {
            if (attached)
            {
                queueEvent(runnable);
            }
        }

        @Override
        public void onRendererEnqueueRendererEvent(GLSurfaceView$RenderableRunnable runnable)
        {
            if (attached)
            {
                queueRenderableEvent(runnable);
            }
        }

        @Override
        public void onRendererModeChangedEvent(int mode)
        {
            if (attached)
            {
                setRenderMode(mode);
            }
        }
    };

    public ReadingView(Context context)
    {
        this(context, null);
    }

    public ReadingView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // A 64 by 64 pixel minimum, and focus in touch mode so key events can reach onKeyDown and
        // onKeyUp.
        setMinimumWidth(64);
        setMinimumHeight(64);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setLongClickable(true);
    }

    /**
     * Works once per attach: attached is cleared first, then the renderer listener is removed, the
     * mode detached and released and the state reference dropped. ReadingState.detach is not
     * called here, so the caller decides whether to reuse or destroy the state.
     */
    public void detach()
    {
        if (attached)
        {
            attached = false;

            if (state != null)
            {
                state.setRenderRequestListener(null);
            }
            
            if (mode != null)
            {
                mode.detach();
                mode = null;
            }

            state = null;
        }
    }

    /**
     * Enters reading mode
     */
    public void enterReadingMode()
    {
        if (mode != null)
        {
            mode.enterReadingMode();            
        }
    }

    /**
     * Gets the configuration of the document currently in the reading mode,
     * null if not in the reading mode
     */
    public ReadingEnums.DocumentConfiguration getDocumentConfiguration()
    {
        return state == null ? null : state.getDocumentConfiguration();
    }

    /**
     * Null before initialize and after detach, since detach clears state.
     */
    public DocumentController getDocumentController()
    {
        return state == null ? null : state.documentController;
    }

    /**
     * Returns the state of the reading view which can be preserved while being detached, thus omitting re-initialization
     */
    public IPersistentReadingViewState getPersistentState()
    {
        // Must be read before detach or before the view leaves its window, because detach sets
        // state to null and this then returns null.
        return state;
    }

    /**
     * Returns current settings of the reading view, null if not in the reading mode
     */
    public Settings getSettings()
    {
        return state == null ? null : state.settings;
    }

    /**
     * Initializes reading mode for a new document
     */
    public void initialize(ReadingEnums.DocumentType documentType, ReadingEnums.DocumentType realDocumentType, int version, ReadingEnums.DocumentConfiguration documentConfiguration)
    {
        // Ignored while attached, so a second document needs detach first. The new state is built
        // with this view's context and given the real type before the shared overload runs, so
        // settings listeners land on the type-specific Settings.
        if (!attached)
        {
            state = new ReadingState(getContext(), documentConfiguration);
            state.initialize(documentType, realDocumentType, version);

            initialize(state);
        }
    }

    /**
     * Initializes reading mode from a preserved state
     */
    public void initialize(IPersistentReadingViewState persistentState)
    {
        if (!attached)
        {
            // Only a ReadingState can be passed; any other IPersistentReadingViewState throws
            // ClassCastException here.
            state = (ReadingState) persistentState;
            // A preserved state holds null after its detach or another view's context, so the
            // context, and with it the display data in RendererConfig, is refreshed before
            // anything uses it.
            state.setContext(getContext());
            state.setRenderRequestListener(rendererRequestListener);
            // Listeners are wired before the mode is initialized; reattaching the same state
            // registers another set on its settings.
            state.initializeSettings();

            // Each initialize creates a fresh mode, so listeners and view options set on an
            // earlier mode are not carried over.
            mode = new ReadingMode();
            mode.initialize(state);

            // so we can re-use the texture resources
            setPreserveEGLContextOnPause(true);
            // surface format and EGL config depend on the API level
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                // API 16 and up get a 32-bit RGBA surface with 8-bit alpha, API 14 and 15 a 24-bit
                // RGB one without alpha, and older levels 16-bit RGB 565; the channel sizes given
                // to the chooser match the holder format in each branch.
                getHolder().setFormat(PixelFormat.RGBA_8888);
                setEGLConfigChooser(8, 8, 8, 8, 0, 0);
            }
            else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                getHolder().setFormat(PixelFormat.RGB_888);
                setEGLConfigChooser(8, 8, 8, 0, 0, 0);
            }
            else
            {
                getHolder().setFormat(PixelFormat.RGB_565);
                setEGLConfigChooser(5, 6, 5, 0, 0, 0);
            }

            // The renderer comes from the state, so a reattached state brings its existing
            // renderer back; it is set after format and config have been chosen.
            setRenderer(state.renderer);
            // render only when requested
            setRenderMode(0);

            // Set last, so renderer requests that arrive during this setup are dropped by the
            // listener.
            attached = true;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        detach();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // False when there is no mode, so the key falls through to default handling.
        return mode == null ? false : mode.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mode == null ? false : mode.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause()
    {
        // The state is paused before the surface view's own pause, while onResume runs the surface
        // view's resume first and the state's afterwards.
        if (state != null)
        {
            state.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        if (state != null)
        {
            state.resume();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        // Without a mode the event is reported as not consumed.
        return mode == null ? false : mode.handleTouchEvent(motionEvent);
    }

    /**
     * Registers listeners for the reading mode
     */
    public void registerSelectionListener(ITextSelectionEventListener listener)
    {
        // Without a mode the listener is silently not registered and has to be registered again
        // after the next initialize.
        if (mode != null)
        {
            mode.setSelectionListener(listener);
        }
    }

    public void registerTouchListener(IReadingTouchListener listener)
    {
        if (mode != null)
        {
            mode.setTouchListener(listener);
        }
    }

    /**
     * Reading settings for the page view
     */
    public void setShowBookmarkHints(boolean showBookmarkHints)
    {
        // Like the setters below, this has no effect without a mode, and the value is not kept for
        // a later mode.
        if (mode != null)
        {
            mode.setShowBookmarkHints(showBookmarkHints);
        }
    }

    public void setShowLinksEnabled(boolean showLinksEnabled)
    {
        if (mode != null)
        {
            mode.setShowLinksEnabled(showLinksEnabled);
        }
    }

    public void setShowOrientationHint(boolean showOrientationHint)
    {
        if (mode != null)
        {
            mode.setShowOrientationHint(showOrientationHint);
        }
    }

    public void setShowPageNumbers(boolean showPageNumbers)
    {
        if (mode != null)
        {
            mode.setShowPageNumbers(showPageNumbers);
        }
    }

    public void setSupportsMarkup(boolean value)
    {
        if (mode != null)
        {
            mode.setSupportsMarkup(value);
        }
    }

    public void setTitle(String title)
    {
        if (mode != null)
        {
            mode.setBookTitle(title);
        }
    }

    public void showLinks()
    {
        if (mode != null)
        {
            mode.showLinks();
        }
    }

    /**
     * Clears the listeners of the reading mode
     */
    public void unregisterSelectionListener(ITextSelectionEventListener listener)
    {
        // The argument is not compared with the registered listener; whatever selection listener
        // the mode holds is cleared.
        if (mode != null)
        {
            mode.setSelectionListener(null);
        }
    }

    public void unregisterTouchListener(IReadingTouchListener listener)
    {
        // Clears whatever touch listener the mode holds, whichever listener is passed.
        if (mode != null)
        {
            mode.setTouchListener(null);
        }
    }
}
