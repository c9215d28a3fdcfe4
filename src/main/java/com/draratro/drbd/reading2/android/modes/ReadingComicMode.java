/*
 * Runs a comic-style reading mode. The configured book renderable is used as a template for three
 * renderables: the current page group and two neighbours laid out beside it (portrait) or above
 * and below it (landscape). Pinch, drag, fling, double-tap, single-tap and volume-key input move
 * or zoom them. In this file only the inner ZoomController writes scale and offsets; it clamps
 * them with the overflow helpers and then calls applyLayout to reposition the renderables. A page
 * turn first claims a reservation flag, then slides the page away, and finally posts refreshBooks
 * plus a reset to scale 1.0 on the reading handler. initialize must run before touch input does
 * anything, because it builds the detectors, animations and gesture listener.
 */
package com.draratro.drbd.reading2.android.modes;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;

import com.draratro.drbd.reading2.android.ReaderErrors;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingState;
import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.Utility;
import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.interfaces.IDocumentStateListener;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.interfaces.IReadingTouchListener;
import com.draratro.drbd.reading2.android.interfaces.IRenderSurfaceListener;
import com.draratro.drbd.reading2.android.model.ExternalLinkModel;
import com.draratro.drbd.reading2.android.model.InternalLinkModel;
import com.draratro.drbd.reading2.android.model.MaskLinkAreaModel;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.model.SearchResultAreaModel;
import com.draratro.drbd.reading2.android.model.TouchModel;
import com.draratro.drbd.reading2.android.modes.comic.ComicScrollAnimation;
import com.draratro.drbd.reading2.android.modes.zoom.IZoomController;
import com.draratro.drbd.reading2.android.modes.zoom.animation.ScaleAnimation;
import com.draratro.drbd.reading2.android.renderables.BookRenderable;
import com.draratro.drbd.reading2.android.renderables.PageRenderable;
import com.draratro.drbd.reading2.android.renderables.SurfaceRenderable;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;
import com.draratro.drbd.reading2.android.utils.Logger;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

/**
 * Uses bookRenderable, readingState, modeRenderables and isActive from AbstractMode. After
 * enterMode, bookRenderable is the configured object that refreshBooks copies three times, and
 * modeRenderables is both the draw list and the lock shared by layout, refresh and post-turn work.
 */
public class ReadingComicMode extends AbstractMode {

    //--[Fields]---------------------------------------------------------------------------------------------------------
    private final static String TAG = ReadingComicMode.class.getSimpleName();

    /**
     * Compared against VelocityTracker output computed over 1000 ms, so the unit is screen pixels
     * per second. In settleScroll, a fling at least this fast back toward the page forces a
     * snap-back even when the drag has passed the turn threshold.
     */
    private final float FLING_THRESHOLD = 500.0f;
    /**
     * Lower bound applied only to pinch scaling in onScale; double-tap animates straight to 1.0 or
     * 2.0 without consulting these fields.
     */
    private final float minScale = 1.0f;
    /**
     * Upper pinch bound: a pinch that would reach 4.2 is held at 4.0.
     */
    private final float maxScale = 4.0f;
    
    /**
     * Overwritten by every refreshBooks call: Vertical in landscape, Horizontal in portrait. It
     * chooses the axis for neighbour placement, bound clamping, settling, page-turn targets and
     * tap regions.
     */
    ScrollDirection scrollDirection = ScrollDirection.Horizontal;
    
    /**
     * Replaced in refreshBooks with the current book's fitted rectangle at scale 1. applyLayout
     * scales it, and the overflow helpers measure it against the viewport, so it must be refreshed
     * whenever the current pages or orientation change.
     */
    private RectF pageRect;                                 // Logical dimensions of each comic page 
    /**
     * Written only by ZoomController.setScale; the clamp in onScale keeps pinch results inside
     * minScale..maxScale.
     */
    float scale = 1.0f;                                     // Current page scale  (1.0 - 4.0)
    /**
     * Written only by ZoomController; positive values move the current page toward the right of
     * the viewport.
     */
    float offsetX;                                          // Current X offset
    /**
     * Written only by ZoomController; the viewport's y axis grows upward, so positive values move
     * the page up.
     */
    float offsetY;                                          // Current Y offset
    /**
     * Set by the reserve methods and cleared on jump begin, on enterMode and after a turn
     * animation finishes. While it is set, the reserve methods answer true without asking the
     * document controller again.
     */
    boolean nextReserved;                                   // Are we in "process of turning to next page" state?
    /**
     * Mirror of nextReserved, cleared at the same points.
     */
    boolean previousReserved;                               // Are we in "process of turning to prev page?" state?

    BookRenderable currentBook;                             // Renderable representing current comic page
    /**
     * Bound to the document's next pages in horizontal mode or left-to-right flow, otherwise to
     * its previous pages; see refreshBooks.
     */
    BookRenderable previousBook;                            // Renderable placed to the right of (or below) the current page
    /**
     * Bound to the document's previous pages in horizontal mode or left-to-right flow, otherwise
     * to its next pages.
     */
    BookRenderable nextBook;                                // Renderable placed to the left of (or above) the current page
    
    /**
     * May be null; every callback site in this file checks it before calling.
     */
    IReadingTouchListener touchListener;                    // Callback for touch events
    private IRenderSurfaceListener surfaceListener;         // Callback to listen for surface size changes
    private IDocumentStateListener documentStateListener;   // Callback for document state changes (e.g. new page/etc)
    /**
     * Created in the constructor, before initialize, so the scale listener and the animations
     * built later can all share this one instance.
     */
    ZoomController zoomController;                          // Zoom controller
    /**
     * Created in initialize. Pinch start and the volume keys refuse to act while it is running.
     */
    ScaleAnimation zoomAnimation;                           // Handles the zoom animation / coasting
    /**
     * Created in initialize; drag, taps and key turns check it so that no new motion starts while
     * a slide is running.
     */
    ComicScrollAnimation scrollAnimation;                   // Handles the panning animation
    /**
     * Also returned as the gesture handler; it is null before initialize and after detach.
     */
    ComicScrollListener scrollListener;                     // Listen and consume input scrolling / fling events.
    private ScaleGestureDetector scaleDetector;             // Detects input scaling events.
    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener; // Callback for scaling events
    /**
     * Stays null until initialize and is set back to null in detach. handleTouchEvent tests it, so
     * touch input is dropped in both states.
     */
    private GestureDetector gestureDetector;    
    
    /**
     * Drawn above every book (added last in refreshBooks) with 70% opacity, and offset together
     * with the current page in applyLayout.
     */
    private SurfaceRenderable firstSurface;                 // Red overlay surface
    /**
     * Added just below firstSurface in the draw order; its offset tracks the current page the same
     * way.
     */
    private SurfaceRenderable secondSurface;                // Blue surface

    //--[Interfaces / Classes]-------------------------------------------------------------------------------------------
    enum ScrollDirection {
        /**
         * Chosen in portrait: two pages side by side, turned by panning along x.
         */
        Horizontal,
        /**
         * Chosen in landscape: one page, turned by panning along y.
         */
        Vertical
    }

    /**
     * Builds the listeners and the zoom controller. They are registered with the document
     * controller, renderer and detectors only in initialize, so they stay inert until then.
     */
    public ReadingComicMode() {
        
        // Only the two jump callbacks do anything, and both check isActive so that an inactive
        // mode ignores document jumps.
        documentStateListener = new IDocumentStateListener() {
            @Override
            public void onVisitedPage(boolean isFirstVisitedEntry, boolean isWidened, boolean isFirstWidened) {}
            @Override
            public void onOpenEvent(ReaderErrors.DocumentOpenErrors error) {}
            @Override
            public void onCloseEvent() {}
            @Override
            public void onPageCountChangedEvent(int oldTotalPages, int newTotalPages) {}
            @Override
            public void onJumpHistoryChangedEvent(boolean stateChanged) {}
            @Override
            public void onBeginPreparingBook() {}
            @Override
            public void onEndPreparingBook() {}
            @Override
            public void onJumpBeginEvent() {
                // Dropping the reservations before refreshing keeps a jump that arrives in the
                // middle of a turn from leaving a stale widened drag bound.
                nextReserved = false;
                previousReserved = false;
                if (isActive()) {
                    refreshBooks();
                }
            }
            @Override
            public void onJumpFinishEvent(ILocationModel locationModel) {
                if (isActive()) {
                    // Runs once the jump has landed, so restoreLocation can compare the new page
                    // numbers against the target location.
                    restoreLocation(locationModel);
                }
            }
        };

        // On every surface size change, resets the visible page count to match the orientation
        // (one in landscape, two in portrait) and rebuilds the three renderables, because pageRect
        // and the neighbour sizes depend on the viewport.
        surfaceListener = new IRenderSurfaceListener() {
            @Override
            public void onSurfaceChanged(int width, int height) {
                if (isActive()) {
                    if (RendererConfig.isLandscape()) {
                        bookRenderable.setPagesVisible(ReadingEnums.PagesVisibleEnum.One);
                        // Writes the same value into the setting. The pages-visible listener
                        // registered in initialize refreshes only when the setting disagrees with
                        // the orientation, so this value matches what it expects.
                        readingState.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.One, false);
                    }
                    else {
                        bookRenderable.setPagesVisible(ReadingEnums.PagesVisibleEnum.Two);
                        readingState.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.Two, false);
                    }
                    refreshBooks();
                }
            }
            @Override
            public void onSurfaceCreated() {
            }
        };
        
        nextReserved = false;
        previousReserved = false;
        zoomController = new ZoomController(this);
        pageRect = new RectF();
        
        // lastFocusX and lastFocusY hold the focal point from the previous scale step, so each
        // step can also pan by how far the fingers' midpoint has moved.
        scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float lastFocusX, lastFocusY;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float stepScale = detector.getScaleFactor();
                // ScaleGestureDetector keeps accumulating movement when onScale returns false, so
                // an unusable factor is skipped rather than applied.
                if (Float.isNaN(stepScale) || Float.isInfinite(stepScale)) {
                    return false;
                }
                
                // Clamped multiplication: a scale of 3.5 with a factor of 1.2 gives 4.2, which is
                // held at 4.0; a scale of 1.0 with a factor of 0.8 stays at 1.0.
                float newScale = scale;
                newScale *= detector.getScaleFactor();
                if (newScale < minScale) {
                    newScale = minScale;
                }
                else if (newScale > maxScale) {
                    newScale = maxScale;
                }

                // Converts the focal drift from screen pixels to viewport units. x is negated and
                // y is not because screen y grows downward while viewport y grows upward, so in
                // both axes the page follows the fingers.
                float translateX = -1 * RenderUtils.convertWidth(lastFocusX - detector.getFocusX(), RendererConfig.getScreenRect(), RendererConfig.getViewportRect());
                float translateY = RenderUtils.convertHeight(lastFocusY - detector.getFocusY(), RendererConfig.getScreenRect(), RendererConfig.getViewportRect());
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();

                // Rescales the offset about the viewport centre so that the same page point stays
                // centred: an offsetX of 0.1 at scale 2 becomes 0.15 at scale 3. The focal drift
                // is added next, and the result is clamped without the neighbour extension.
                float newOffsetX = offsetX / scale * newScale;
                newOffsetX += translateX;
                newOffsetX = zoomController.enforceBoundsX(newOffsetX, newScale, false);

                float newOffsetY = offsetY / scale * newScale;
                newOffsetY += translateY;
                newOffsetY = zoomController.enforceBoundsY(newOffsetY, newScale, false);

                // Batching makes applyLayout run once, at endChange. setOffset clamps against the
                // old scale (true lets the drag extend into a reserved neighbour) before setScale
                // stores the new scale without clamping again.
                zoomController.beginChange();
                zoomController.setOffset(newOffsetX, newOffsetY, true);
                zoomController.setScale(newScale, false);
                zoomController.endChange();

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning false makes ScaleGestureDetector ignore the rest of this gesture, so a
                // pinch cannot fight a running double-tap zoom.
                if (zoomAnimation.isAnimating()) {
                    return false;
                }
                else {
                    lastFocusX = detector.getFocusX();
                    lastFocusY = detector.getFocusY();
                    // The focal point is captured here so the first onScale step has no drift.
                    // notifyPageTurned tells the touch listener about the interaction, and its
                    // return value is ignored.
                    notifyPageTurned();
                    return true;
                }
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Called with zero velocity, so settleScroll decides from the final position alone
                // whether to snap back to the page edge or turn the page.
                if (scale > 1.0f) {
                    // If the user zoomed out to 100%, do not bother settling the offset
                    settleScroll(0.0f, 0.0f);
                }
            }
        };
    }

    /**
     * Unregisters only when readingState exists. Clearing gestureDetector makes handleTouchEvent
     * return false from then on, and clearing scrollListener makes getGestureHandler return null.
     */
    @Override public void detach() {
        super.detach();
        if (readingState != null) {
            readingState.documentController.unregisterListener(documentStateListener);
            readingState.renderer.unregisterSurfaceListener(surfaceListener);
        }
        gestureDetector = null;
        scrollListener = null;
        touchListener = null;
    }

    @Override public void enterMode(BookRenderable r) {
        super.enterMode(r);

        // Replaces the inherited field with r.createCopy(). All setters below, and refreshBooks,
        // act on that object, which must be configured before refreshBooks copies it three times.
        super.bookRenderable = r.createCopy();
        bookRenderable.setBindingVisible(false);                    // Comic mode dictates binding visible is off
        bookRenderable.setMaintainAspectRatio(false);               // No borders
        bookRenderable.setShowPageNumbers(false);                   // Dont show page numbers
        bookRenderable.setBackgroundColor(Color.TRANSPARENT);       // Make parent background transparent
        bookRenderable.setContentBackgroundColor(Color.WHITE);      // Make page background white
        bookRenderable.setBookmarkWithinContent(true);              // Bookmark should be shown inside the page
        // A fresh entry must not inherit a half-finished turn's reservation, which would widen
        // drag bounds without a document check.
        nextReserved = false;
        previousReserved = false;
        
        // Based on orientation, choose single or double page view
        if (RendererConfig.isLandscape()) {
            bookRenderable.setPagesVisible(ReadingEnums.PagesVisibleEnum.One);
            readingState.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.One, false);
        }
        else {
            bookRenderable.setPagesVisible(ReadingEnums.PagesVisibleEnum.Two);
            readingState.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.Two, false);
        }

        // Create deep copies of the appropriate pages
        refreshBooks();                                             // Refresh PageGroupModel on current/previous/next books
    }

    @Override public void exitMode() {
        super.exitMode();
    }

    /**
     * Returns null before initialize and after detach.
     */
    @Override public GestureHandler getGestureHandler() {
        return scrollListener;
    }

    @Override public ReadingEnums.ReadingModeEnum getType() {
        return ReadingEnums.ReadingModeEnum.Reading;
    }

    /**
     * The scale detector sees every event first. The gesture detector is fed only while no pinch
     * is in progress, so a pinch does not also pan. GestureDetector reports no up event itself, so
     * ACTION_UP and ACTION_CANCEL are passed to onUp here so a drag can settle or fling. The
     * result reflects only the gesture detector. Exceptions are logged and the event is reported
     * as not consumed.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        boolean consumed = false;
        if (gestureDetector != null) {
            try {
                scaleDetector.onTouchEvent(event);
                if (!scaleDetector.isInProgress()) {
                    boolean handled = gestureDetector.onTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        scrollListener.onUp(event);
                    }
                    consumed = handled;
                }
            }
            catch (Exception e) {
                Logger.e(TAG, Utility.stack2string(e));
            }
        }
        return consumed;
    }
    
    /**
     * Affects only the current book; the neighbours are untouched.
     */
    @Override public void hideLinks() {
        if (currentBook != null) {
            currentBook.hideLinks();
        }
    }
    
    /**
     * Order matters: zoomAnimation must exist before the scale detector can call onScaleBegin, and
     * gestureDetector is built last because it opens the gate in handleTouchEvent.
     */
    @Override public void initialize(ReadingState state) {
        super.initialize(state);

        firstSurface = new SurfaceRenderable();
        firstSurface.setColor(Color.RED.red(), Color.RED.green(), Color.RED.blue(), 0.7f);
        
        secondSurface = new SurfaceRenderable();
        secondSurface.setColor(Color.BLUE.red(), Color.BLUE.green(), Color.BLUE.blue(), 0.7f);

        // Shares zoomController, so double-tap zoom frames go through the same clamping and layout
        // path as pinches.
        zoomAnimation = new ScaleAnimation(zoomController, state.renderer);
        scaleDetector = new ScaleGestureDetector(state.getContext(), scaleGestureListener);

        // Both listeners are delivered on the reading handler, which is also where finished turns
        // post their refresh.
        state.documentController.registerListener(documentStateListener, readingState.getHandler());
        state.renderer.registerSurfaceListener(surfaceListener, readingState.getHandler());

        // Keeps the pages-visible setting tied to orientation: any other value written while the
        // mode is active is overwritten with One in landscape or Two in portrait, and the books
        // are rebuilt. A matching value causes no refresh, which also stops the write inside from
        // triggering another rebuild.
        state.settings.getPagesVisibleSetting().registerListener(new SettingListener() {
            @Override
            public void onValueChanged(Setting s, boolean requiresReset) {
                if (isActive()) {
                    if (RendererConfig.isLandscape()) {
                        if (s.getValue() != ReadingEnums.PagesVisibleEnum.One) {
                            bookRenderable.setPagesVisible(ReadingEnums.PagesVisibleEnum.One);
                            readingState.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.One, false);
                            refreshBooks();
                        }
                    }
                    else {
                        if (s.getValue() != ReadingEnums.PagesVisibleEnum.Two) {
                            bookRenderable.setPagesVisible(ReadingEnums.PagesVisibleEnum.Two);
                            readingState.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.Two, false);
                            refreshBooks();
                        }
                    }
                }
            }
        });

        scrollAnimation = new ComicScrollAnimation(zoomController, state.renderer);
        scrollListener = new ComicScrollListener(this);
        gestureDetector = new GestureDetector(state.getContext(), scrollListener);
    }
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes both volume keys on press as well, so their press does not reach other
        // handlers; the page turn happens on release in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return false;
        
    }

    /**
     * Volume down turns to the previous page and volume up to the next. The key is still consumed
     * while either animation runs, but no turn starts then.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!zoomAnimation.isAnimating() && !scrollAnimation.isAnimating()) {
                turnToPrevious();
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (!zoomAnimation.isAnimating() && !scrollAnimation.isAnimating()) {
                turnToNext();
            }
            return true;
        }
        return false;
    }

    public void setTouchListener(IReadingTouchListener listener) {
        touchListener = listener;
    }

    /**
     * Like hideLinks, this acts only on the current book.
     */
    @Override public void showLinks() {
        if (currentBook != null) {
            currentBook.showLinks();
        }
    }
    
    public void start() {
    }
    
    public void stop() {
    }
    
    /**
     * Determine how much horizontal blank space to show to the right / left of the current comic page
     * before turning to next page
     */
    static float getHorizontalGap() {
        // One tenth of the viewport width (a width of 2.0 gives 0.2). applyLayout uses it as the
        // spacing between pages, and settleScroll treats half of it past the page edge as the turn
        // point.
        return Math.abs(RendererConfig.getViewportRect().width() * 0.1f);
    }

    /**
     * Determine how much vertical blank space to show to the top / bottom of the current comic page
     * before turning to next page
     */
    static float getVerticalGap() {
        // Vertical counterpart: a viewport height of 2.0 gives 0.2, used as the gap above and
        // below the page and halved for the vertical turn point.
        return Math.abs(RendererConfig.getViewportRect().height() * 0.1f);
    }

    /**
     * Given logical page rectangle, determine how much the vertical offset needs to move to show
     * blank space at top / bottom of the current comic page. This method depends on scale factor 
     * of the current comic page.
     * @param scale Scale of current comic page
     * @return Offset amount beyond which blank page space on top/bottom will be visible
     */
    final float getVerticalOverflow(float scale) {
        // Half the difference between the scaled page height and the viewport height. A page 2.0
        // tall at scale 2 in a 2.0 viewport gives |4 − 2| / 2 = 1, so offsets from −1 to 1 keep
        // the page covering the viewport. A 1.5 page at scale 1 gives 0.25.
        float excess = Math.abs(Math.abs(pageRect.height() * scale) - Math.abs(RendererConfig.getViewportRect().height())) / 2.0f;
        if (excess < 0.0f) {
            excess = 0.0f;
        }
        return excess;
    }

    /**
     * Given logical page rectangle, determine how much the horizontal offset needs to move to show
     * blank space at left / right of the current comic page. This method depends on scale factor 
     * of the current comic page.
     * @param scale Scale of current comic page
     * @return Offset amount beyond which blank page space on left/right will be visible
     */
    private float getHorizontalOverflow(float scale) {
        // Same measure along x: a 1.5-wide page at scale 2 in a 2.0-wide viewport gives |3 − 2| /
        // 2 = 0.5.
        float excess = Math.abs(Math.abs(pageRect.width() * scale) - Math.abs(RendererConfig.getViewportRect().width())) / 2.0f;
        if (excess < 0.0f) {
            excess = 0.0f;
        }        
        return excess;
    }

    /**
     * Lay out the current, previous and next books according to the current zoom/offset.
     */
    final void applyLayout() {
        // Holds the lock shared with refreshBooks, restoreLocation and the post-turn runnable, so
        // the renderables are never repositioned while the set is being rebuilt.
        synchronized (modeRenderables) {
            // Make a local copy of current scale calculate the rect to display current comic page
            float s = scale;
            // Scales about the origin: the rectangle getPageRect builds is centred on 0 along the
            // fitted axis, so left −0.75 and right 0.75 become −1.5 and 1.5 at scale 2.
            RectF r = new RectF(pageRect.left * s, pageRect.top * s, pageRect.right * s, pageRect.bottom * s);

            // Update offsets on surface objects
            firstSurface.setOffset(offsetX, offsetY);
            secondSurface.setOffset(offsetX, offsetY);
        
            if (currentBook != null) {
                currentBook.setRectangle(r);                                    // Set current book dimensions
                currentBook.setScale(scale);                                    // Update scale factor
                currentBook.setOffset(offsetX, offsetY);                        // Update offset
                
                if (nextBook != null) {
                    // Move next renderable to the left of (or above) the current page in anticipation of the user
                    // scrolling to that page later
                    layoutBook(nextBook);
                    if (scrollDirection == ScrollDirection.Horizontal) { 
                        // The right edge of the next book sits one gap left of the scaled current
                        // page. Its width comes from layoutBook, so the gap grows with zoom as r
                        // widens.
                        nextBook.setRectangle(r.left - getHorizontalGap() - nextBook.width(), RendererConfig.getViewportRect().top, r.left - getHorizontalGap(), RendererConfig.getViewportRect().bottom);
                    } 
                    else {
                        // Vertical layout places the next book above: its bottom is one gap above
                        // r.top and its top is one book height higher, in the viewport's y-up
                        // order.
                        nextBook.setRectangle(RendererConfig.getViewportRect().left, r.top + getVerticalGap() + Math.abs(nextBook.height()), RendererConfig.getViewportRect().right, r.top + getVerticalGap());
                    }
                    // Neighbours stay at scale 1 and follow the offset only along the scroll axis,
                    // so they slide in line with the current page but never zoom with it.
                    nextBook.setScale(1.0f);
                    if (scrollDirection == ScrollDirection.Vertical) {
                        nextBook.setOffset(0, offsetY);
                    }
                    else {
                        nextBook.setOffset(offsetX, 0);
                    }
                }
                
                if (previousBook != null) {
                    // Move previous renderable to the right of (or below) the current page in anticipation of the user
                    // scrolling to that page later
                    layoutBook(previousBook);
                    if (scrollDirection == ScrollDirection.Horizontal) {
                        // The previous book starts one gap right of the scaled current page, which
                        // is the side a negative offsetX reveals.
                        previousBook.setRectangle(r.right + getHorizontalGap(), RendererConfig.getViewportRect().top, r.right + getHorizontalGap() + previousBook.width(), RendererConfig.getViewportRect().bottom);
                    } 
                    else {
                        // Vertical layout places the previous book below: its top is one gap under
                        // r.bottom, and it extends one book height further down.
                        previousBook.setRectangle(RendererConfig.getViewportRect().left, r.bottom - getVerticalGap(), RendererConfig.getViewportRect().right, r.bottom - getVerticalGap() - Math.abs(previousBook.height()));
                    }
                    previousBook.setScale(1.0f);
                    if (scrollDirection == ScrollDirection.Vertical) {
                        previousBook.setOffset(0, offsetY);
                    }
                    else {
                        previousBook.setOffset(offsetX, 0);
                    }
                }
            }        
        }
        
        // Invalidation happens after the lock is released.
        modeRenderables.invalidate();
    }

    /**
     * Turns a screen point into view coordinates on the current book, picks the page under it, and
     * then converts to that page's pixel coordinates. It reads currentBook without a null check,
     * so it relies on refreshBooks having run.
     */
    @Override protected final TouchModel buildTouchModel(float x, float y) {
        TouchModel touchState = new TouchModel();
        RectF viewportNormalized = new RectF(RendererConfig.getViewportRect());
        RectF bookRenderableNormalized = new RectF(currentBook.rectangle());
        
        // Sorting puts top below bottom, which RectF.intersect expects. When the book overlaps the
        // viewport, the clipped rectangle is swapped back to y-up order for the coordinate
        // conversion; when it does not overlap, it keeps the sorted order.
        bookRenderableNormalized.sort();
        viewportNormalized.sort();
        // Clip to the viewport and swap top/bottom
        if (bookRenderableNormalized.intersect(viewportNormalized)) {
            float tempTop = bookRenderableNormalized.top;
            bookRenderableNormalized.top = bookRenderableNormalized.bottom;
            bookRenderableNormalized.bottom = tempTop;
        }
        touchState.setScreenX(x);
        touchState.setScreenY(y);
        // Subtracting the pan offsets maps the point back into the book's unpanned layout, where
        // the page rectangles are defined.
        touchState.setViewX(RenderUtils.convertXCoordinate(touchState.getScreenX(), RendererConfig.getScreenRect(), bookRenderableNormalized) - offsetX);
        touchState.setViewY(RenderUtils.convertYCoordinate(touchState.getScreenY(), RendererConfig.getScreenRect(), bookRenderableNormalized) - offsetY);

        // Determine which PageRenderable (left or right) was touched
        RectF activeContentRect = null;
        // topRectangle holds the left page's rectangle and bottomRectangle the right page's. The
        // left page is tested first, so a point on a shared edge resolves to it.
        RectF topRectangle = currentBook.getPageRenderableLeft().rectangle();
        RectF bottomRectangle = currentBook.getPageRenderableRight().rectangle();
        if (currentBook.getPageRenderableLeft().isVisible() && RenderUtils.containsPoint(touchState.getViewX(), touchState.getViewY(), topRectangle)) {
            PageRenderable pageRenderable = currentBook.getPageRenderableLeft();
            activeContentRect = pageRenderable.getContentRect();
            touchState.setPageModel(pageRenderable.getPageModel());
            touchState.setPageRenderable(pageRenderable);
        }
        else if (currentBook.getPageRenderableRight().isVisible() && RenderUtils.containsPoint(touchState.getViewX(), touchState.getViewY(), bottomRectangle)) {
            PageRenderable pageRenderable = currentBook.getPageRenderableRight();
            activeContentRect = pageRenderable.getContentRect();
            touchState.setPageModel(pageRenderable.getPageModel());
            touchState.setPageRenderable(pageRenderable);
        }

        // Page pixels are filled in only after a page was hit. Otherwise the model has no page,
        // and callers check getPageModel before using the pixels.
        if (touchState.getPageModel() != null) {
            // Translate the (touched) view coordinates into the pixel coordinates of the underlying page
            touchState.setPageX((int)RenderUtils.convertXCoordinate(touchState.getViewX(), activeContentRect, touchState.getPageModel().getSize()));
            touchState.setPageY((int)RenderUtils.convertYCoordinate(touchState.getViewY(), activeContentRect, touchState.getPageModel().getSize()));
        }        
        return touchState;
    }

    /**
     * Layout the two pages of the given BookRenderable on a single rectangle representing
     * the whole page.
     * @param p BookRenderable to layout
     */
    private void layoutBook(BookRenderable p) {
        // Combines the fitted page rectangles. With one visible page the book takes that page's
        // rectangle. With two it spans from minus the left width to plus the right width,
        // splitting at x = 0, with height taken from the left page. With none it keeps its
        // previous rectangle.
        RectF left = getPageRect(p.getPageRenderableLeft());
        RectF right = getPageRect(p.getPageRenderableRight());

        if (left != null && right == null) {
            p.setRectangle(left);
        }
        else if (left == null && right != null) {
            p.setRectangle(right);
        }
        else if (left != null && right != null) {
            // The right renderable's top/bottom are ignored. Add both widths and take top/bottom from the 'left' renderable
            p.setRectangle(new RectF(-Math.abs(left.width()), left.top, Math.abs(right.width()), left.bottom));
        }
    }

    /**
     * Get the logical rectangle for the given page, fitted to the viewport
     * according to the page's aspect ratio.
     * @param p Page renderable to measure
     * @return Rectangle covering the page, or null if the page has no model or is hidden
     */
    private RectF getPageRect(PageRenderable p) {
        // Fits the page to the viewport by aspect ratio, centred on 0 along the derived axis.
        // Landscape example: viewport width 2 and a 600×800 page give height 2·800/600 ≈ 2.667, so
        // top ≈ 1.333 and bottom ≈ −1.333. Portrait example: viewport height 2 gives width
        // 600·2/800 = 1.5, so left −0.75 and right 0.75. Returns null when there is no page model
        // or the page is hidden.
        RectF rect = null;
        IPageModel pageModel = p.getPageModel();
        if (pageModel != null && !pageModel.isHidden()) {
            rect = new RectF();
            RectF viewport = pageModel.getViewportSize();
            // A zero width or height would divide by zero in the aspect-ratio formulas below, so
            // the document state's viewport size is used instead.
            if ((viewport.width() == 0) || (viewport.height() == 0)) {
                // If the page does not have viewport information, use the document state's viewport size.
                viewport.right = readingState.documentController.getState().getViewportWidth();
                viewport.bottom = readingState.documentController.getState().getViewportHeight();
            }

            RectF viewportRect = RendererConfig.getViewportRect();
            if (RendererConfig.isLandscape()) {
                // Landscape. Height derived from width of viewport
                float height = Math.abs((viewportRect.width() * viewport.height()) / viewport.width());
                rect.set(viewportRect);
                rect.top = height / 2.0f;
                rect.bottom = -height / 2.0f;
            }
            else {
                // Portrait. Width derived from height of viewport
                float width = Math.abs((viewport.width() * viewportRect.height()) / viewport.height());
                rect.set(viewportRect);
                rect.left = -width / 2.0f;
                rect.right = width / 2.0f;
            }
        }
        return rect;
    }

    /**
     * Given a location model (offset into document), reorient the offset position in the current
     * viewing area.
     */
    private void restoreLocation(ILocationModel locationModel) {
        // Needs both a current book and a location; otherwise the offset is left as it was. The
        // books are rebuilt first because the jump has changed the document's current pages.
        if (currentBook != null && locationModel != null) {
            synchronized (modeRenderables) {
                refreshBooks();
                if (RendererConfig.isLandscape()) {
                    // Show the very top of the current page.
                    float offsetY = -getVerticalOverflow(1.0f);
                    // setScale with centring re-clamps the old offsets at scale 1 before the new
                    // offset is applied. The unlocked clamp keeps it within the page.
                    zoomController.beginChange();
                    zoomController.setScale(1.0f, true);
                    zoomController.setOffset(0.0f, offsetY, false);
                    zoomController.endChange();
                }
                else {
                    // if the page is not visible (hidden), set offset to make it visible
                    IPageModel leftPage = currentBook.getPageModelLeft();
                    IPageModel rightPage = currentBook.getPageModelRight();
                    if ((leftPage != null && leftPage.isHidden()) || (rightPage != null && rightPage.isHidden())) {
                        if (readingState.settings.getPageFlowSetting().getValue() == ReadingEnums.PageFlowEnum.LeftToRight) {
                            // Passing the full book width relies on the unlocked clamp in
                            // enforceBoundsX: with a width of 3 and an overflow of 0.75 the offset
                            // settles at 0.75, the left edge. Scale is not reset in portrait, and
                            // each setOffset lays out immediately.
                            zoomController.setOffset(currentBook.width(), 0, false);    // Left page is visible
                        }
                        else {
                            zoomController.setOffset(-currentBook.width(), 0, false);   // Right page is visible
                        }
                    }
                    else if (leftPage != null && leftPage.getPageNumber() == locationModel.getIntrinsicPage()) {
                        zoomController.setOffset(currentBook.width(), 0, false);        // Left page is visible
                    }
                    else if (rightPage != null && rightPage.getPageNumber() == locationModel.getIntrinsicPage()) {
                        zoomController.setOffset(-currentBook.width(), 0, false);       // Right page is visible
                    }                
                }
            }
        }
    }
    
    /**
     * Returns true when the offset is past a page edge, after either snapping back to that edge or
     * turning the page; it returns false inside the page, where the caller may fling. Example with
     * zero overflow and a gap of 0.2: the threshold is 0.1, so an offsetX of 0.05 snaps back,
     * while 0.15 turns to the previous page unless velocityX is below −500.
     */
    private boolean settleScroll(float velocityX, float velocityY) {
        if (scrollDirection == ScrollDirection.Horizontal) {
            float activeValue = getHorizontalOverflow(scale);
            float threshold = activeValue + (getHorizontalGap() / 2.0f);
            if (offsetX > activeValue) {
                // Positive x past the edge reveals the book on the left, so it leads to
                // turnToPrevious; the mirrored branch leads to turnToNext.
                if ((offsetX < threshold) || (velocityX < -FLING_THRESHOLD)) {
                    // Snap back to the edge of the current page
                    scrollAnimation.setupSlide(offsetX, offsetY, activeValue, offsetY, null);
                    scrollAnimation.start();
                }
                else {
                    // Turn to the previous page
                    turnToPrevious();
                }
                return true;
            }
            else if (offsetX < -activeValue) {
                if ((offsetX > -threshold) || (velocityX > FLING_THRESHOLD)) {
                    // Snap back to the edge of the current page
                    scrollAnimation.setupSlide(offsetX, offsetY, -activeValue, offsetY, null);
                    scrollAnimation.start();
                }
                else {
                    // Turn to the next page
                    turnToNext();
                }
                return true;
            }
        }
        else {
            float activeValue = getVerticalOverflow(scale);
            float threshold = activeValue + (getVerticalGap() / 2.0f);
            // In the vertical axis, a negative y past the edge leads to the previous page and a
            // positive y to the next page.
            if (offsetY < -activeValue) {
                if ((offsetY > -threshold) || (velocityY < -FLING_THRESHOLD)) {
                    // Snap back to the edge of the current page
                    scrollAnimation.setupSlide(offsetX, offsetY, offsetX, -activeValue, null);
                    scrollAnimation.start();
                }
                else {
                    // Turn to the previous page
                    turnToPrevious();
                }
                return true;
            }
            else if (offsetY > activeValue) {
                if ((offsetY < threshold) || (velocityY > FLING_THRESHOLD)) {
                    // Snap back to the edge of the current page
                    scrollAnimation.setupSlide(offsetX, offsetY, offsetX, activeValue, null);
                    scrollAnimation.start();
                }
                else {
                    // Turn to the next page
                    turnToNext();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Refresh three BookRenderables (current, previous and next) with the current state of the document.
     */
    final void refreshBooks() {
        // Does nothing until enterMode has set bookRenderable. Otherwise it rebuilds all three
        // renderables from it, re-derives the scroll axis from orientation and re-lays everything
        // out.
        if (bookRenderable != null) {
            ReadingEnums.PageFlowEnum flow = (ReadingEnums.PageFlowEnum)readingState.settings.getPageFlowSetting().getValue();

            if (RendererConfig.isLandscape()) {
                scrollDirection = ScrollDirection.Vertical;
            } 
            else {
                scrollDirection = ScrollDirection.Horizontal;
            }
            
            synchronized (modeRenderables) {
                // Next comic page Renderable
                if (nextBook != null) {
                    // Each old renderable is unbound from its page group before being dropped, so
                    // the group does not keep notifying a renderable that is no longer drawn.
                    nextBook.setPageGroupModel(null, null);                 // Detach observer from old BookRenderable PageGroupModel
                    nextBook = null;
                }
                nextBook = bookRenderable.createCopy();
                nextBook.setPageFlow(flow);
                nextBook.setComicZoomMode(true);
              
                // Previous comic page Renderable
                if (previousBook != null) {
                    previousBook.setPageGroupModel(null, null);         // Detach observer from old BookRenderable PageGroupModel   
                    previousBook = null;
                }
                previousBook = bookRenderable.createCopy();
                previousBook.setPageFlow(flow);
                previousBook.setComicZoomMode(true);

                // Current comic page Renderable
                if (currentBook != null) {
                    currentBook.setPageGroupModel(null, null);          // Detach observer from old BookRenderable PageGroupModel
                    currentBook = null;
                }
                currentBook = bookRenderable.createCopy();
                // Only the current book is bound to the document's live current group, and it
                // receives its changes on the reading handler.
                currentBook.setPageGroupModel(readingState.documentController.getState().getPagesCurrent(), readingState.getHandler());
        
                layoutBook(currentBook);
                // pageRect is captured after layoutBook, at scale 1, because the overflow math and
                // applyLayout's scaling both assume an unscaled base.
                pageRect = new RectF(currentBook.rectangle());
                currentBook.setShowLinksEnabled(true);
                currentBook.setComicZoomMode(true);
                currentBook.setPageFlow(flow);
                
                // Horizontal mode and left-to-right flow give previousBook the next pages and
                // nextBook the previous pages, matching where applyLayout places each one.
                // Vertical mode with any other flow swaps them. The reserve methods and the turn
                // methods test the same condition.
                if (scrollDirection == ScrollDirection.Horizontal || readingState.documentController.getState().getPageFlow() == ReadingEnums.PageFlowEnum.LeftToRight) {
                    previousBook.setPageGroupModel(readingState.documentController.getState().getPagesNext(), readingState.getHandler());
                    nextBook.setPageGroupModel(readingState.documentController.getState().getPagesPrevious(), readingState.getHandler());
                }
                else {
                    previousBook.setPageGroupModel(readingState.documentController.getState().getPagesPrevious(), readingState.getHandler());
                    nextBook.setPageGroupModel(readingState.documentController.getState().getPagesNext(), readingState.getHandler());
                }
                
                // Add order is background to foreground
                modeRenderables.clear();
                modeRenderables.add(previousBook);
                modeRenderables.add(nextBook);
                modeRenderables.add(currentBook);
                modeRenderables.add(secondSurface);
                modeRenderables.add(firstSurface);
        
                // The lock is already held; Java monitors are reentrant, so applyLayout can enter
                // it again.
                applyLayout();
            }
        }
    }
    
    /**
     * Returns false when no touch listener is set.
     */
    final boolean notifyPageTurned() {
        if (touchListener != null) {
            return touchListener.onPageTurned();
        }
        return false;
    }
    
    /**
     * Recalculate and turn to the next page of the comic.
     */
    final void turnToNext() {
        // Acts only when reserveNextPage grants the turn. The horizontal target is overflow +
        // viewport width + gap: with an overflow of 0, a width of 2 and a gap of 0.2 the page
        // slides to −2.2, uncovering the book on its right.
        if (reserveNextPage()) {
            // Setup pre-animation state
            final float x, y;
            if (scrollDirection == ScrollDirection.Horizontal) {
                x = -(getHorizontalOverflow(scale) + RendererConfig.getViewportRect().width() + getHorizontalGap());
                y = offsetY;
            }
            else {
                x = offsetX;
                y = getVerticalOverflow(scale) + Math.abs(RendererConfig.getViewportRect().height()) + getVerticalGap();
            }
            // Rebinds the current book to a new PageGroupModel built from the current pages rather
            // than to the document's live group. previousBook is rebound the same way. turnPage
            // then advances the document while both keep showing their pages for the slide.
            currentBook.setPageGroupModel(new PageGroupModel(readingState.documentController.getState().getPagesCurrent()), readingState.getHandler());
            // The turn direction mirrors reserveNextPage: vertical mode with a non-left-to-right
            // flow steps backward; every other case steps forward.
            if (scrollDirection != ScrollDirection.Horizontal && readingState.documentController.getState().getPageFlow() != ReadingEnums.PageFlowEnum.LeftToRight) {
                previousBook.setPageGroupModel(new PageGroupModel(readingState.documentController.getState().getPagesPrevious()), readingState.getHandler());
                readingState.documentController.turnPage(false);
            }
            else {
                previousBook.setPageGroupModel(new PageGroupModel(readingState.documentController.getState().getPagesNext()), readingState.getHandler());
                readingState.documentController.turnPage(true);
            }
            
            // Setup continuous animation
            scrollAnimation.setupSlide(offsetX, offsetY, x, y, new Runnable() {
                @Override public void run() {
                    // Setup post-animation state (a new page at center at scale 1.0)
                    readingState.getHandler().post(new Runnable() {
                        @Override public void run() {
                            nextReserved = false;
                            previousReserved = false;
                            synchronized (modeRenderables) {
                                refreshBooks();
                                zoomController.setScale(1.0f, true);
                                zoomController.setOffset(getHorizontalOverflow(1.0f), -getVerticalOverflow(1.0f), false);
                            }                        
                        }
                    });
                }
            });
            scrollAnimation.start();
            // The touch listener is notified once the slide has started; its return value is
            // ignored.
            notifyPageTurned();
        }      
    }

    /**
     * Recalculate and turn to the previous page of the comic.
     */
    final void turnToPrevious() {
        // Mirror of turnToNext: the page slides to +(overflow + width + gap) horizontally or
        // downward vertically.
        if (reservePreviousPage()) {
            // Setup pre-animation state
            final float x, y;
            if (scrollDirection == ScrollDirection.Horizontal) {
                x = getHorizontalOverflow(scale) + RendererConfig.getViewportRect().width() + getHorizontalGap();
                y = offsetY;
            }
            else {
                x = offsetX;
                y = -(getVerticalOverflow(scale) + Math.abs(RendererConfig.getViewportRect().height()) + getVerticalGap());
            }
            currentBook.setPageGroupModel(new PageGroupModel(readingState.documentController.getState().getPagesCurrent()), readingState.getHandler());
            // The same condition as in reservePreviousPage decides the step: vertical mode with a
            // non-left-to-right flow steps forward; every other case steps backward.
            if (scrollDirection != ScrollDirection.Horizontal && readingState.documentController.getState().getPageFlow() != ReadingEnums.PageFlowEnum.LeftToRight) {
                nextBook.setPageGroupModel(new PageGroupModel(readingState.documentController.getState().getPagesNext()), readingState.getHandler());
                readingState.documentController.turnPage(true);
            }
            else {
                nextBook.setPageGroupModel(new PageGroupModel(readingState.documentController.getState().getPagesPrevious()), readingState.getHandler());
                readingState.documentController.turnPage(false);
            }
            
            // Setup continuous animation
            scrollAnimation.setupSlide(offsetX, offsetY, x, y, new Runnable() {
                @Override public void run() {
                    // Setup post-animation state (a new page at center at scale 1.0)
                    readingState.getHandler().post(new Runnable() {
                        @Override public void run() {
                            nextReserved = false;
                            previousReserved = false;
                             synchronized (modeRenderables) {
                                 refreshBooks();
                                 zoomController.setScale(1.0f, true);
                                 zoomController.setOffset(-getHorizontalOverflow(1.0f), getVerticalOverflow(1.0f), false);
                             }
                        }
                    });
                }
            });
            scrollAnimation.start();
            notifyPageTurned();
        }      
    }

    /**
     * Horizontal mode or left-to-right flow claims the nextReserved flag after checking
     * canTurnForward. Otherwise it claims previousReserved after checking canTurnBackward. A flag
     * that is already set answers true immediately and stays set until a jump, enterMode or a
     * finished turn clears it.
     */
    final boolean reserveNextPage() {
        if (scrollDirection == ScrollDirection.Horizontal || readingState.documentController.getState().getPageFlow() == ReadingEnums.PageFlowEnum.LeftToRight) {
            if (nextReserved) {
                return true;
            }
            else if (readingState.documentController.canTurnForward()) {
                nextReserved = true;
                return true;
            }
            else {
                return false;
            }
        }
        else {
            if (previousReserved) {
                return true;
            }
            else if (readingState.documentController.canTurnBackward()) {
                previousReserved = true;
                return true;
            }
            else {
                return false;
            }
        }
    }
    
    /**
     * Mirror of reserveNextPage: backward with previousReserved in horizontal or left-to-right
     * cases, forward with nextReserved otherwise.
     */
    final boolean reservePreviousPage() {
        if (scrollDirection == ScrollDirection.Horizontal || readingState.documentController.getState().getPageFlow() == ReadingEnums.PageFlowEnum.LeftToRight) {
            if (previousReserved) {
                return true;
            }
            else if (readingState.documentController.canTurnBackward()) {
                previousReserved = true;
                return true;
            }
            else {
                return false;
            }
        }
        else {
            if (nextReserved) {
                return true;
            }
            else if (readingState.documentController.canTurnForward()) {
                nextReserved = true;
                return true;                    
            }
            else {
                return false;
            }
        }
    } 
    
    //--[Classes]--------------------------------------------------------------------------------------------------------
    /**
     * Provide controlled access to change the scale/translation offset of page renderables. Callers can trigger a reset
     * to place the renderables back within viewable bounds.
     */
    class ZoomController implements IZoomController {
        
        /**
         * The owning mode; every setter writes its fields directly.
         */
        final ReadingComicMode mode;
        /**
         * True between beginChange and endChange. While it is set, the setters skip applyLayout so
         * that a batch of changes lays out once.
         */
        boolean changing;

        private ZoomController(ReadingComicMode parent) {
            mode = parent;
            changing = false;
        }

        @Override public void beginChange() {
            changing = true;
        }

        /**
         * endChange always lays out, even if nothing was changed in between.
         */
        @Override public void endChange() {
            changing = false;
            mode.applyLayout();
        }
        
        /**
         * The base range is ±overflow at the given scale. With lockX in horizontal mode, a
         * successful reserveNextPage lowers the minimum by the previous book's width plus the gap;
         * with an overflow of 0.5, a width of 2 and a gap of 0.2, the minimum becomes −2.7. The
         * maximum is widened the same way through reservePreviousPage, which is asked only when
         * the offset is not already below the minimum. Both calls can set a reservation flag as a
         * side effect.
         */
        public float enforceBoundsX(float offsetX, float scale, boolean lockX) {
            float minimum = -mode.getHorizontalOverflow(scale);
            float maximum = mode.getHorizontalOverflow(scale);
            
            if (lockX && mode.scrollDirection == ScrollDirection.Horizontal) {
                if (mode.reserveNextPage()) {
                    minimum -= (mode.previousBook.width() + getHorizontalGap());
                }
            }
            
            if (offsetX < minimum) {
                offsetX = minimum;
            }
            else {
                if (lockX && mode.scrollDirection == ScrollDirection.Horizontal) {
                    if (mode.reservePreviousPage()) {
                        maximum += (mode.nextBook.width() + getHorizontalGap());
                    }
                }
                if (offsetX > maximum) {
                    offsetX = maximum;
                }
            }
            
            return offsetX;
        }

        /**
         * Vertical mirror: with lockY in vertical mode, reservePreviousPage extends the minimum by
         * nextBook's height plus the gap. reserveNextPage extends the maximum by previousBook's
         * height plus the gap and is consulted only when the offset is not already below the
         * minimum.
         */
        public float enforceBoundsY(float offsetY, float scale, boolean lockY) {
            float minimum = -mode.getVerticalOverflow(scale);
            float maximum = mode.getVerticalOverflow(scale);

            if (lockY && mode.scrollDirection == ScrollDirection.Vertical) {
                if (mode.reservePreviousPage()) {
                    minimum -= (mode.nextBook.height() + getVerticalGap());
                }
            }
            
            if (offsetY < minimum) {
                offsetY = minimum;
            }
            else {
                if (lockY && mode.scrollDirection == ScrollDirection.Vertical) {
                    if (mode.reserveNextPage()) {
                        maximum += (mode.previousBook.height() + getVerticalGap());
                    }
                }
                if (offsetY > maximum) {
                    offsetY = maximum;
                }
            }
            
            return offsetY;
        }
        
        /**
         * Absolute placement, clamped at the current scale. The translator flag becomes the lock
         * that allows dragging into a reserved neighbour.
         */
        @Override public void setOffset(float offsetX, float offsetY, boolean translator) {
            float x = enforceBoundsX(offsetX, mode.scale, translator);
            float y = enforceBoundsY(offsetY, mode.scale, translator);
            mode.offsetX = x;
            mode.offsetY = y;
            
            if (!changing) {
                mode.applyLayout();
            }
        }

        /**
         * Without centerPages the old offsets are kept unclamped at the new scale, so callers pass
         * false only when they set a clamped offset in the same batch.
         */
        @Override public void setScale(float newScale, boolean centerPages) {
            float oldScale = mode.scale;
            mode.scale = newScale;
            if (centerPages) {
                mode.offsetX = enforceBoundsX(mode.offsetX, newScale, false);
                mode.offsetY = enforceBoundsY(mode.offsetY, newScale, false);
            }
            
            if (!changing) {
                mode.applyLayout();
            }
        }

        /**
         * Relative pan: the delta is added to the current offsets and the sum is clamped, so a
         * drag can stop at an edge while the finger keeps moving.
         */
        @Override public void translate(float offsetX, float offsetY, boolean translator) {
            float x = enforceBoundsX(mode.offsetX + offsetX, mode.scale, translator);
            float y = enforceBoundsY(mode.offsetY + offsetY, mode.scale, translator);
            mode.offsetX = x;
            mode.offsetY = y;
            
            if (!changing) {
                mode.applyLayout();
            }
        }
    }
    
    /**
     * Turns detector callbacks into zoom, pan, fling, link and region actions on the owning mode.
     * onScroll starts a VelocityTracker, and onUp, fed by handleTouchEvent, consumes it.
     */
    class ComicScrollListener extends GestureHandler {
        /**
         * Present only while tracking is true; onUp recycles it and sets it back to null.
         */
        private VelocityTracker velocityTracker;
        private boolean tracking = false;
        final ReadingComicMode mode;
        
        public ComicScrollListener(ReadingComicMode parent) {
            mode = parent;
        }

        /**
         * At scale 1 or below it animates to 2x with the tapped point centred; otherwise it
         * animates back to 1x. It always returns true.
         */
        @Override public boolean onDoubleTap(MotionEvent event) {
            if (mode.scale <= 1.0f) {
                // Determine the bounds after zooming by using focal position to center the page at 2x zoom
                float toOffsetX = 0.0f;
                float toOffsetY = 0.0f;
                TouchModel touchState = mode.buildTouchModel(event.getX(), event.getY());
                if (touchState.getPageModel() != null) {
                    final float toScale = 2.0f;
                    // Maps the tapped page pixel back into the page renderable's coordinates,
                    // doubles it for the 2x target and negates it, so the tapped point moves to
                    // the viewport centre: a point at x = 0.5 gives an offset of −1.0.
                    toOffsetX = -1 * RenderUtils.convertXCoordinate(touchState.getPageX(), touchState.getPageModel().getSize(), touchState.getPageRenderable().rectangle()) * toScale;
                    toOffsetY = -1 * RenderUtils.convertYCoordinate(touchState.getPageY(), touchState.getPageModel().getSize(), touchState.getPageRenderable().rectangle()) * toScale;
                }

                // Determine what the limits are. If they are out of bounds, move to nearest bounds
                toOffsetX = zoomController.enforceBoundsX(toOffsetX, 2.0f, false);
                toOffsetY = zoomController.enforceBoundsY(toOffsetY, 2.0f, false);

                // Setup zoom animation
                mode.zoomAnimation.setup(mode.scale, 2.0f, mode.offsetX, mode.offsetY, toOffsetX, toOffsetY, null);
                mode.zoomAnimation.start();
                notifyPageTurned();
            }
            else {
                float tapX = 0.0f, tapY = 0.0f;

                TouchModel touchState = mode.buildTouchModel(event.getX(), event.getY());
                if (touchState.getPageModel() != null) {
                    // Keep the target offset within the bounds at scale 1.0
                    if (mode.scrollDirection == ScrollDirection.Vertical) {
                        // Only the scrolling axis keeps a position derived from the tap, clamped
                        // to the 1x bounds; the other axis is centred at 0.
                        tapY = -RenderUtils.convertYCoordinate(touchState.getPageY(), touchState.getPageModel().getSize(), touchState.getPageRenderable().rectangle()) / mode.scale;
                        tapY = zoomController.enforceBoundsY(tapY, 1.0f, false);
                        tapX = 0.0f;
                    }
                    else {
                        tapX = -RenderUtils.convertXCoordinate(touchState.getPageX(), touchState.getPageModel().getSize(), touchState.getPageRenderable().rectangle()) / mode.scale;
                        tapX = zoomController.enforceBoundsX(tapX, 1.0f, false);
                        tapY = 0.0f;
                    }
                }

                mode.zoomAnimation.setup(mode.scale, 1.0f, mode.offsetX, mode.offsetY, tapX, tapY, null);
                mode.zoomAnimation.start();
            }
            
            return true;
        }

        /**
         * A touch stops any running slide so the finger takes over immediately. Returning true
         * makes handleTouchEvent report the ACTION_DOWN as consumed.
         */
        @Override public boolean onDown(MotionEvent event) {
            if (mode.scrollAnimation.isAnimating()) {
                mode.scrollAnimation.abort();
            }
            return true;
        }

        /**
         * Ignored while a slide is running. Otherwise the tracker is started on the first scroll,
         * and each move is applied as a locked translate so the drag can pull a reserved neighbour
         * into view.
         */
        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mode.scrollAnimation.isAnimating()) {
                return false;
            } 
            else {
                if (!tracking) {
                    tracking = true;
                    velocityTracker = VelocityTracker.obtain();
                }
                
                velocityTracker.addMovement(e2);

                // GestureDetector reports distance as previous minus current, so x is negated to
                // make the page follow the finger; y is not negated because viewport y grows
                // upward.
                float scaledScrollX = -RenderUtils.convertWidth(distanceX, RendererConfig.getScreenRect(), RendererConfig.getViewportRect());
                float scaledScrollY = RenderUtils.convertHeight(distanceY, RendererConfig.getScreenRect(), RendererConfig.getViewportRect());
                mode.zoomController.translate(scaledScrollX, scaledScrollY, true);
            }
            return true;
        }
        
        /**
         * Hits are checked in priority order: the bookmark corner, then internal links, external
         * links, mask links and search results. Only when none match are tap regions considered,
         * and only at exactly scale 1. A hit returns true even when no touch listener is set.
         */
        @Override public boolean onSingleTapConfirmed(MotionEvent event) {
            if (mode.scrollAnimation.isAnimating()) {
                return false;
            }
            
            TouchModel touchState = mode.buildTouchModel(event.getX(), event.getY());
            IPageModel pageModel = touchState.getPageModel();
            PageRenderable pageRenderable = touchState.getPageRenderable();
            if (pageRenderable != null) {
                RectF bookmarkRect = pageRenderable.getBookmarkCornerRect();
                if (pageModel != null && RenderUtils.containsPoint(touchState.getViewX(), touchState.getViewY(), bookmarkRect)) {
                    boolean isRendered = pageModel.isRendered();
                    if (mode.touchListener != null) {
                        mode.touchListener.onTapBookmark(touchState.getPageModel(), isRendered);
                    }
                    return true;
                }
            }
            
            if (pageModel != null) {
                InternalLinkModel intLink = pageModel.getInternalLink(touchState.getPageX(), touchState.getPageY());
                if (intLink != null) {
                    if (mode.touchListener != null) {
                        mode.touchListener.onTapInternalLink(intLink);
                    }
                    return true;
                } 
                ExternalLinkModel extLink = pageModel.getExternalLink(touchState.getPageX(), touchState.getPageY());
                if (extLink != null) {
                    if (mode.touchListener != null) {
                        mode.touchListener.onTapExternalLink(extLink);
                    }
                    return true;
                }
                MaskLinkAreaModel maskLink = pageModel.getMaskLink(touchState.getPageX(), touchState.getPageY());
                if (maskLink != null) {
                    if (mode.touchListener != null) {
                        mode.touchListener.onTapMaskLink(maskLink.getMaskLinkModel());
                    }
                    return true;
                }
                SearchResultAreaModel searchLink = pageModel.getSearchResult(touchState.getPageX(), touchState.getPageY());
                if (searchLink != null) {
                    if (mode.touchListener != null) {
                        mode.touchListener.onTapSearchResult(searchLink.getSearchResultModel());
                    }
                    return true;
                }
            }
            
            // User touched page space; detect which region the user touched (left/right/bottom/top)
            if (mode.scale == 1.0f) {
                if (mode.scrollDirection == ScrollDirection.Horizontal) {
                    // Portrait thirds: on a 1080-pixel-wide screen, taps at x ≤ 359.64 count as
                    // left and taps at x ≥ 719.28 as right; the landscape split uses quarters.
                    float screenWidth = RendererConfig.getScreenRect().width();
                    float leftRegionEdge;
                    float rightRegionEdge;
                    if (RendererConfig.isLandscape()) {
                        leftRegionEdge = screenWidth * 0.25f;
                        rightRegionEdge = screenWidth * 0.75f;
                    } 
                    else {
                        leftRegionEdge = screenWidth * 0.333f;
                        rightRegionEdge = screenWidth * 0.666f;
                    }

                    if (event.getX() <= leftRegionEdge) {
                        if (mode.touchListener != null) {
                            mode.touchListener.onTapRegion(ReadingEnums.TouchRegionEnum.Left);
                        }
                        
                        // A left tap first slides to the page's left edge if the page is not
                        // already there; only a tap made at that edge turns to the previous page.
                        float pageOffsetX = mode.getHorizontalOverflow(mode.scale);
                        if (mode.offsetX != pageOffsetX) {
                            mode.scrollAnimation.setupSlide(mode.offsetX, mode.offsetY, pageOffsetX, mode.offsetY, null);
                            mode.scrollAnimation.start();
                        }
                        else {
                            mode.turnToPrevious();
                        }
                    }
                    else if (event.getX() >= rightRegionEdge) {
                        if (mode.touchListener != null) {
                            mode.touchListener.onTapRegion(ReadingEnums.TouchRegionEnum.Right);
                        }
                        // A right tap mirrors the left one: it slides to −overflow first and turns
                        // to the next page only from that edge.
                        float pageOffsetX = -mode.getHorizontalOverflow(mode.scale);
                        if (mode.offsetX != pageOffsetX) {
                            mode.scrollAnimation.setupSlide(mode.offsetX, mode.offsetY, pageOffsetX, mode.offsetY, null);
                            mode.scrollAnimation.start();
                        }
                        else {
                            mode.turnToNext();
                        }
                    }
                    else {
                        if (mode.touchListener != null) {
                            mode.touchListener.onTapRegion(ReadingEnums.TouchRegionEnum.Middle);
                        }
                    }
                }
                else {
                    float screenHeight = RendererConfig.getScreenRect().height();

                    // Vertical mode splits the screen height into thirds the same way: the top
                    // third leads toward the previous page and the bottom third toward the next.
                    float topRegionEdge = screenHeight * 0.333f;
                    float bottomRegionEdge = screenHeight * 0.666f;
                    if (event.getY() <= topRegionEdge) {
                        if (mode.touchListener != null) {
                            mode.touchListener.onTapRegion(ReadingEnums.TouchRegionEnum.Top);
                        }
                        // A top tap slides to the page's top (−overflow) before a further tap at
                        // that edge turns to the previous page.
                        float pageOffsetY = -mode.getVerticalOverflow(mode.scale);
                        if (mode.offsetY != pageOffsetY) {
                            mode.scrollAnimation.setupSlide(mode.offsetX, mode.offsetY, mode.offsetX, pageOffsetY, null);
                            mode.scrollAnimation.start();
                        }
                        else {
                            mode.turnToPrevious();
                        }
                    }
                    else if (event.getY() >= bottomRegionEdge) {
                        if (mode.touchListener != null) {
                            mode.touchListener.onTapRegion(ReadingEnums.TouchRegionEnum.Bottom);
                        }
                        // A bottom tap slides to +overflow first and turns to the next page only
                        // from that edge.
                        float pageOffsetY = mode.getVerticalOverflow(mode.scale);
                        if (mode.offsetY != pageOffsetY) {
                            mode.scrollAnimation.setupSlide(mode.offsetX, mode.offsetY, mode.offsetX, pageOffsetY, null);
                            mode.scrollAnimation.start();
                        }
                        else {
                            mode.turnToNext();
                        }
                    }
                    else {
                        if (mode.touchListener != null) {
                            mode.touchListener.onTapRegion(ReadingEnums.TouchRegionEnum.Middle);
                        }
                    }
                }
            }
            return true;
        }
        /**
         * Works on mode.scrollListener's tracker state. It does anything only if a drag was
         * tracked, computing velocity in pixels per second before recycling the tracker. It
         * returns false.
         */
        @Override public boolean onUp(MotionEvent event) {
            ComicScrollListener listener = mode.scrollListener;
            if (listener.tracking) {
                listener.velocityTracker.computeCurrentVelocity(1000);
                float velocityX = listener.velocityTracker.getXVelocity();
                float velocityY = listener.velocityTracker.getYVelocity();
                listener.velocityTracker.recycle();
                listener.velocityTracker = null;
                listener.tracking = false;    

                // Settling takes precedence. A fling starts only when the drag ended inside the
                // page edges and some velocity remains, using the same pixels-per-second values
                // that settleScroll compares with FLING_THRESHOLD.
                if (listener.mode.settleScroll(velocityX, velocityY)) {
                    // Already settled onto a page edge or turned the page
                }
                else if (velocityX != 0 || velocityY != 0) {
                    listener.mode.scrollAnimation.setupFling(listener.mode.offsetX, listener.mode.offsetY, velocityX, velocityY);
                    listener.mode.scrollAnimation.start();
                }
            }
            return false;
        }
    }
}
