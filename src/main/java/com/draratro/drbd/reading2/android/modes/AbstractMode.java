/*
 * Provides the shared base for reading modes. It holds the reading state and book renderable,
 * tracks whether the mode is active, and notifies at most one registered listener when the mode
 * exits. initialize stores the state, and enterMode and exitMode set the active flag, with
 * exitMode then dispatching the exit event either directly or posted onto a Handler.
 * buildTouchModel maps a screen touch to view coordinates and then, if it lands on a visible left
 * or right page, to that page's own coordinates. The key handlers here return false and the link
 * hooks do nothing, so subclasses override only what they need.
 */
package com.draratro.drbd.reading2.android.modes;

import android.graphics.RectF;
import android.os.Handler;
import android.view.KeyEvent;

import com.draratro.drbd.reading2.android.ReadingState;
import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.Utility;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.interfaces.IReadingModeListener;
import com.draratro.drbd.reading2.android.model.TouchModel;
import com.draratro.drbd.reading2.android.renderables.BookRenderable;
import com.draratro.drbd.reading2.android.renderables.PageRenderable;
import com.draratro.drbd.reading2.android.renderables.RenderableGroup;
import com.draratro.drbd.reading2.android.utils.EventListener;
import com.draratro.drbd.reading2.android.utils.Logger;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

/**
 * AbstractMode for Reading modes.
 */
public abstract class AbstractMode implements IReadingViewMode {
    private static final String TAG = AbstractMode.class.getSimpleName();

    /**
     * Final group that subclasses fill during their mode transitions; getModeRenderables returns
     * this same instance rather than a copy.
     */
    protected final RenderableGroup modeRenderables = new RenderableGroup();
    
    protected ReadingState readingState;
    /**
     * Not assigned by this class; a subclass must set it before buildTouchModel or
     * getPageContentRect run, or those calls throw NullPointerException.
     */
    protected BookRenderable bookRenderable;

    private boolean active;
    
    /**
     * Null means no listener is registered; reads and writes are guarded by this object's lock
     * through the synchronized dispatchExitEvent and setListener.
     */
    private EventListener listener = null;

    // dispatch exit event to listener.
    private synchronized void dispatchExitEvent() {
        if (this.listener != null) {
            try {
                Handler h = this.listener.getHandler();
                // The cast holds because setListener wraps only IReadingModeListener instances.
                final IReadingModeListener l = 
                        (IReadingModeListener) this.listener.getListener();

                // Without a handler the listener runs at once on the calling thread while this
                // object's lock is held; with one, it runs later on the handler's thread.
                if (h == null)
                    l.onExitModeEvent(this);
                else {
                    h.post(new Runnable(){
    
                        @Override
                        public void run() {
                            l.onExitModeEvent(AbstractMode.this);
                        }
                        
                    });
                }
            } catch (Exception e) {
                // Anything thrown here, including an exception from the listener on the direct
                // path, is logged and swallowed, so exitMode still returns normally.
                Logger.e(TAG, Utility.stack2string(e));
            }     
        }
    }
    
    // get the page content rect

    protected final RectF getPageContentRect(IPageModel pageModel) {
        // The page model is matched by reference; a model that is neither the left nor the right
        // page yields null.
        RectF pageRect = null;
        
        if (pageModel == this.bookRenderable.getPageModelLeft()) {
            pageRect = this.bookRenderable.getPageRenderableLeft().getContentRect();
        } else if (pageModel == this.bookRenderable.getPageModelRight() ) {
            pageRect = this.bookRenderable.getPageRenderableRight().getContentRect();
        }
        
        return pageRect;
    }

    // convert to touch model
    
    protected TouchModel buildTouchModel(float screenX, float screenY) {
        TouchModel touchModel = new TouchModel();

        touchModel.setScreenX(screenX);
        touchModel.setScreenY(screenY);

        // View coordinates come from converting between the screen rect and the viewport rect held
        // in RendererConfig.
        touchModel.setViewX(
                RenderUtils.convertXCoordinate(screenX,
                        RendererConfig.getScreenRect(),
                        RendererConfig.getViewportRect()));
        touchModel.setViewY(
                RenderUtils.convertYCoordinate(screenY,
                        RendererConfig.getScreenRect(),
                        RendererConfig.getViewportRect()));

        RectF displayRect = null;
        RectF contentRect = bookRenderable.getPageRenderableLeft().getContentRect();
        RectF contentRectRight = bookRenderable.getPageRenderableRight().getContentRect();

        RectF rect = bookRenderable.getPageRenderableLeft().rectangle();
        RectF rectRight = bookRenderable.getPageRenderableRight().rectangle();
        // The left page is tested first, so a point inside both rectangles goes to the left page;
        // hidden pages are never matched.
        if (bookRenderable.getPageRenderableLeft().isVisible() &&
                RenderUtils.containsPoint(touchModel.getViewX(),
                        touchModel.getViewY(), rect)) {
            
            PageRenderable pr = bookRenderable.getPageRenderableLeft();
            touchModel.setPageModel(pr.getPageModel());
            touchModel.setPageRenderable(pr);
            displayRect = contentRect;
        } else if (bookRenderable.getPageRenderableRight().isVisible() &&
                RenderUtils.containsPoint(touchModel.getViewX(),
                        touchModel.getViewY(), rectRight)) {
            
            PageRenderable prRight = bookRenderable.getPageRenderableRight();
            touchModel.setPageModel(prRight.getPageModel());
            touchModel.setPageRenderable(prRight);
            displayRect = contentRectRight;
        }
        
        // Page coordinates are filled only when a page was hit, which also guarantees displayRect
        // is non-null; otherwise the page fields keep TouchModel's defaults.
        if (touchModel.getPageModel() != null) {
            // The cast truncates toward zero, so a converted value of 12.9 becomes page X 12.
            touchModel.setPageX(
                    (int) RenderUtils.convertXCoordinate(touchModel.getViewX(),
                            displayRect,
                            touchModel.getPageModel().getSize()));
            touchModel.setPageY(
                    (int) RenderUtils.convertYCoordinate(touchModel.getViewY(),
                            displayRect,
                            touchModel.getPageModel().getSize()));
        }
        
        return touchModel;
    }

    /*
     * detach this mode from reading state.
     */
    @Override
    public void detach() {
    }

    /**
     * Called when entering this mode.
     * 
     * @param bookRenderable the book's renderable.
     */
    @Override
    public void enterMode(final BookRenderable bookRenderable) {
        // Only marks the mode active; the renderable argument is ignored here and must be stored
        // by the subclass.
        setActive(true);
    }

    /**
     * Exit this mode.
     */
    @Override
    public void exitMode() {
        // The flag is cleared before the listener is notified, so a direct listener call already
        // sees isActive return false.
        setActive(false);
        dispatchExitEvent();
    }
    
    public RenderableGroup getModeRenderables() {
        return this.modeRenderables;
    }   

    /**
     * Called when links are gone from view.
     */
    public void hideLinks() {
    }
    
    /**
     * Initialize this mode with the reading state.
     */
    @Override
    public void initialize(ReadingState readingState) {
        this.readingState = readingState;
    }
    
    public boolean isActive() {
        return this.active;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
  
    public void setActive(boolean active) {
        this.active = active;
    }
    
    /**
     * Register or unregister an Exit Event Listener with this mode.
     * 
     * @param l the listener, null to unregister.
     * @param h the handler to dispatch the event onto, null to call the
     *          listener directly.
     */
    public synchronized void setListener(IReadingModeListener l, Handler h) {
        // Each call replaces any earlier registration, so only one listener and handler pair is
        // kept at a time.
        if (l == null)
            this.listener = null;
        else
            this.listener = new EventListener(l, h);
    }

    /**
     * Called when links are shown in view.
     */
    public void showLinks() {
    }

}
