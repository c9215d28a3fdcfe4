/*
 * Runs the zoomed reading mode: pinch, double tap, drag and fling gestures change a shared scale
 * and a pair of screen-space offsets, and the current book rectangle is derived from these. Every
 * change goes through the inner zoom controller, which clamps the offsets and then repositions the
 * current, previous and next book copies. When a drag runs past the edge of a zoomed page,
 * handleOverscroll decides whether to slide back or to turn the page. A page turn or a zoom back
 * to scale 1 ends by calling exitMode. For text documents, each change also schedules a delayed
 * render of the visible page area at the current scale; a newer change cancels a render that has
 * not started yet.
 */
package com.draratro.drbd.reading2.android.modes;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingEnums.PagesVisibleEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.ReadingModeEnum;
import com.draratro.drbd.reading2.android.ReadingRenderer;
import com.draratro.drbd.reading2.android.ReadingState;
import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.document.DocumentControllerState$RenderState;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.interfaces.IReadingTouchListener;
import com.draratro.drbd.reading2.android.model.ExternalLinkModel;
import com.draratro.drbd.reading2.android.model.ImageModel;
import com.draratro.drbd.reading2.android.model.InternalLinkModel;
import com.draratro.drbd.reading2.android.model.MaskLinkAreaModel;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.model.SearchResultAreaModel;
import com.draratro.drbd.reading2.android.model.TouchModel;
import com.draratro.drbd.reading2.android.modes.zoom.IZoomController;
import com.draratro.drbd.reading2.android.modes.zoom.animation.ScaleAnimation;
import com.draratro.drbd.reading2.android.modes.zoom.animation.ScrollAnimation;
import com.draratro.drbd.reading2.android.renderables.BookRenderable;
import com.draratro.drbd.reading2.android.renderables.PageRenderable;
import com.draratro.drbd.reading2.android.utils.CancellableRunnable;
import com.draratro.drbd.reading2.android.utils.MathUtils;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

/**
 * Zoomed view of one spread. initialize must run before any gesture arrives, because it creates
 * the animations, the gesture handler and the scale detector that the other methods use. enterMode
 * builds the three book copies, and exitMode resets scale and offsets to the unzoomed state.
 */
public class ZoomMode extends AbstractMode
{
    private static final String TAG = ZoomMode.class.getSimpleName();

    /**
     * Both animations are built in initialize around zoomController, so every animated frame is
     * clamped and applied the same way as a direct gesture.
     */
    ScrollAnimation scrollAnimation;
    ScaleAnimation scaleAnimation;
    /**
     * Returned by getGestureHandler; onUp also uses it to start a fling after the finger lifts.
     */
    ZoomScrollListener scrollListener;
    private ScaleGestureDetector scaleDetector;
    IReadingTouchListener touchListener;
    /**
     * Delayed vector render posted by updateRectangles. It is replaced on every change and
     * cancelled before each new one, so only the last change within the delay actually renders.
     */
    private CancellableRunnable pendingRunnable;
    private ReadingRenderer renderer;
    /**
     * Compared against velocities from computeCurrentVelocity(1000), so the unit is screen pixels
     * per second, signed the same way as the offset change.
     */
    private final float flingVelocityThreshold = 500f; // you have to fling at least this fast in the correct direction to get flipped
    private final float edgeFraction = 0.03f; // fraction of the viewport width or height used as the gap between pages
    private final float minScale = 1.0f;
    /**
     * Upper scale bound for pinch and double-tap zoom. enterMode overwrites it with the document's
     * maximum zoom.
     */
    float maxScale = 2.0f;

    enum ScrollDirection
    {
        Horizontal, Vertical;
    }

    /**
     * Shared zoom state, with offsets in screen pixels. At scale 1 the clamps force both offsets
     * to 0, and the allowed range grows to plus or minus half the extra screen size, e.g. ±500 for
     * a 1000 px wide screen at scale 2.
     */
    float scale = 1.0f;
    float offsetX = 0.0f;
    float offsetY = 0.0f;

    /**
     * Three copies of the entered book renderable: the spread being zoomed and its neighbours,
     * which are laid out one margin beyond its edges so that dragging past an edge reveals them.
     */
    BookRenderable nextBook;
    BookRenderable currentBook;
    BookRenderable previousBook;
    /**
     * Set once in initialize. Only text documents get the delayed page-area render in
     * updateRectangles.
     */
    private boolean isTextDocument;

    /**
     * Gap between adjacent books, 3% of the viewport width, in viewport units. abs keeps it
     * positive even if the viewport width comes out negative, e.g. a width of 2 gives 0.06.
     */
    static float getHorizontalMargin()
    {
        return Math.abs(RendererConfig.getViewportRect().width() * 0.03f);
    }

    /**
     * Same 3% gap measured on the viewport height, used when pages are laid out vertically.
     */
    static float getVerticalMargin()
    {
        return Math.abs(RendererConfig.getViewportRect().height() * 0.03f);
    }

    /**
     * Cached results of the document controller's turn checks. The clamps ask the controller only
     * while a flag is false, so a true result sticks until enterMode clears both flags.
     */
    boolean canTurnForward = false;
    boolean canTurnBackward = false;
    /**
     * Guards against starting a second page turn while the slide animation of the first is
     * running. It also makes taps, drags, double taps and flings ignore input during the turn.
     */
    boolean isTurningPage = false;
    /**
     * Selects which axis may extend past the page edge into a neighbour and how the neighbours are
     * placed. Nothing in this class changes it from Horizontal.
     */
    ScrollDirection scrollDirection = ScrollDirection.Horizontal;

    /**
     * Pinch handling. The offset is derived from a fixed anchor times (scale − 1), so the pinched
     * point stays put while the scale changes; movement of the focus point is added on top as a
     * pan.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // lastFocus holds the previous focus point. anchor is the pinch pivot measured from the
        // screen centre. accumulated is the total focus drift since the pinch began.
        private float lastFocusX;
        private float lastFocusY;
        private float anchorX;
        private float anchorY;
        private float accumulatedX;
        private float accumulatedY;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Returning false here rejects the pinch, so it cannot fight a running double-tap zoom
            // animation.
            if (scaleAnimation.isAnimating())
                return false;

            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            // Focus measured from the screen centre, the origin that the offsets use.
            float screenRelativeFocusX = detector.getFocusX() - RendererConfig.getScreenRect().width() / 2;
            float screenRelativeFocusY = detector.getFocusY() - RendererConfig.getScreenRect().height() / 2;

            // Unzoomed: the pivot is simply where the fingers start. For example, a focus 200 px
            // right of centre pinched to scale 2 gives offsetX = 200 × (2 − 1) = 200.
            if (scale <= 1.0f)
            {
                // if we're just starting to zoom, then the anchor is the starting focus point
                anchorX = screenRelativeFocusX;
                anchorY = screenRelativeFocusY;
                accumulatedX = 0;
                accumulatedY = 0;
            }
            else
            {
                // if we're zooming in on something already zoomed
                anchorX = (0.0f + offsetX) / (scale - 1.0f);
                anchorY = (0.0f + offsetY) / (scale - 1.0f);
                // need to add in displacement from anchor to current focus point
                // current focus X and focus Y should be 0 and 0 unless user is scrolling as well
                accumulatedX = -0.0f;
                accumulatedY = -0.0f;
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // A NaN or infinite factor would poison scale and offsets permanently, so such events
            // are dropped.
            if (Float.isNaN(detector.getScaleFactor()) || Float.isInfinite(detector.getScaleFactor()))
                return false;

            // The new scale is the current scale times the frame's factor, clamped to [minScale,
            // maxScale]. For example, 1.8 × 1.25 = 2.25 is cut to 2 when maxScale is 2.
            float finalScale = scale * detector.getScaleFactor();

            // if we're at the start of the scale, we could get a value out of range from the SDK
            if (finalScale < minScale)
                finalScale = minScale;
            // same happens at the end
            else if (finalScale > maxScale)
                finalScale = maxScale;

            // Recomputed from the fixed anchor on every frame instead of added up, so rounding
            // does not drift the pivot.
            float finalOffsetX = anchorX * (finalScale - 1.0f);
            float finalOffsetY = anchorY * (finalScale - 1.0f);

            // we also want to scroll due to change in focus
            float displacementX = (lastFocusX - detector.getFocusX());
            float displacementY = (lastFocusY - detector.getFocusY());

            accumulatedX += displacementX;
            accumulatedY += displacementY;

            // start the changes
            zoomController.beginChange();

            // now apply these changes
            zoomController.setScale(finalScale, false);
            // Scale, then anchor offset, then drift, all inside beginChange/endChange, so the
            // clamps see the new scale. The three calls produce a single rectangle update, in
            // endChange. None of them may pull in a neighbouring page.
            zoomController.setOffset(finalOffsetX, finalOffsetY, false);
            zoomController.translate(accumulatedX, accumulatedY, false);


            // end the changes
            zoomController.endChange();

            // Stored after applying, so the next frame's displacement is measured only from this
            // event.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            // After a pinch that leaves the view zoomed, the offset is checked for overscroll with
            // zero velocity, so only the position decides between bouncing and turning.
            if (scale > 1.0f)
            {
                handleOverscroll(0.0f, 0.0f);
            }
        }
    };

    /**
     * The only path that writes scale and offsets for gestures and animations. Each setter clamps
     * and then refreshes the rectangles, unless a beginChange/endChange batch is open, in which
     * case endChange refreshes once.
     */
    IZoomController zoomController = new IZoomController()
    {
        private final ZoomMode owner = ZoomMode.this;
        // True between beginChange and endChange, suppressing the per-call rectangle updates.
        private boolean isChanging = false;

        // Returns offsetX limited to ±W × (scale − 1) / 2, where W is the screen width. When page
        // turning is allowed on the horizontal axis and a neighbour exists, the matching limit is
        // extended by that neighbour's width plus the margin, converted to screen pixels and
        // truncated to an int.
        private float clampHorizontal(float proposedOffsetX, boolean canTurnPage)
        {
            float finalOffsetX;

            // Exact float compare: only scale 1.0 pins the offset to the centre.
            if (owner.scale == 1.0f)
            {
                finalOffsetX = 0.0f;
            }
            else
            {
                // Example: W 1000 at scale 2 gives leftLimit −500. A previous page 400 px wide on
                // screen with a 30 px gap moves it to −930.
                float leftLimit = -RendererConfig.getScreenRect().width() * (owner.scale - 1.0f) / 2;

                // The assignment inside the condition caches a true answer from the controller in
                // canTurnBackward. A false answer is asked again on the next call.
                if (canTurnPage && owner.scrollDirection == ScrollDirection.Horizontal &&
                        (owner.canTurnBackward || (owner.canTurnBackward = owner.readingState.documentController.canTurnBackward())))
                {
                    // subtract the width of the page to the left, so we can reduce the left limit when needed
                    leftLimit -= (int) RenderUtils.convertWidth(owner.previousBook.rectangle().width() + getHorizontalMargin(),
                            RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
                }

                // The right limit is only computed when the left one did not already apply.
                if (proposedOffsetX < leftLimit)
                    finalOffsetX = leftLimit;
                else
                {
                    // Mirror of leftLimit; extended by the next book's width when a forward turn
                    // is possible.
                    float rightLimit = RendererConfig.getScreenRect().width() * (owner.scale - 1.0f) / 2;
                    if (canTurnPage && owner.scrollDirection == ScrollDirection.Horizontal &&
                            (owner.canTurnForward || (owner.canTurnForward = owner.readingState.documentController.canTurnForward())))
                    {
                        // add the width of the page to the right, so we can increase the right limit when needed
                        rightLimit += (int) RenderUtils.convertWidth(owner.nextBook.rectangle().width()
                                + getHorizontalMargin(), RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
                    }
                    if (proposedOffsetX > rightLimit)
                        finalOffsetX = rightLimit;
                    else
                        finalOffsetX = proposedOffsetX;
                }
            }
            return finalOffsetX;
        }

        // Vertical counterpart of clampHorizontal, using screen height, the neighbours' heights
        // and the vertical margin. It extends the limits only when scrollDirection is Vertical.
        private float clampVertical(float proposedOffsetY, boolean canTurnPage)
        {
            float finalOffsetY;

            if (owner.scale == 1.0f)
            {
                finalOffsetY = 0.0f;
            }
            else
            {
                float topLimit = -RendererConfig.getScreenRect().height() * (owner.scale - 1.0f) / 2;

                if (canTurnPage && owner.scrollDirection == ScrollDirection.Vertical &&
                        (owner.canTurnBackward || (owner.canTurnBackward = owner.readingState.documentController.canTurnBackward())))
                {
                    // subtract the height of the previous page, so we can reduce the top limit when needed
                    topLimit -= (int) RenderUtils.convertWidth(owner.previousBook.height() + getVerticalMargin(),
                            RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
                }

                if (proposedOffsetY < topLimit)
                    finalOffsetY = topLimit;
                else
                {
                    float bottomLimit = RendererConfig.getScreenRect().height() * (owner.scale - 1.0f) / 2;

                    if (canTurnPage && owner.scrollDirection == ScrollDirection.Vertical &&
                            (owner.canTurnForward || (owner.canTurnForward = owner.readingState.documentController.canTurnForward())))
                    {
                        // add the height of the next page, so we can increase the bottom limit when needed
                        bottomLimit += (int) RenderUtils.convertHeight(owner.nextBook.height() + getVerticalMargin(),
                                RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
                    }
                    if (proposedOffsetY > bottomLimit)
                        finalOffsetY = bottomLimit;
                    else
                        finalOffsetY = proposedOffsetY;
                }
            }

            return finalOffsetY;
        }

        // Opens a batch; callers must close it with endChange, or no rectangle update happens for
        // setters called in between.
        @Override
        public void beginChange()
        {
            isChanging = true;
        }

        // Closes the batch and applies every change made since beginChange with one rectangle
        // update, including a render request.
        @Override
        public void endChange()
        {
            isChanging = false;
            updateRectangles(true);
        }

        // Sets an absolute offset, clamping each axis. canTurnPages lets the offset reach into a
        // neighbouring page.
        @Override
        public void setOffset(float offsetX, float offsetY, boolean canTurnPages)
        {
            owner.offsetX = clampHorizontal(offsetX, canTurnPages);
            owner.offsetY = clampVertical(offsetY, canTurnPages);

            if (!isChanging)
                updateRectangles(true);
        }

        // adjustOffset re-clamps the existing offsets against the new scale, without page turning.
        // This keeps a zoom-out from leaving the view beyond the smaller bounds.
        @Override
        public void setScale(float scale, boolean adjustOffset)
        {
            owner.scale = scale;
            if (adjustOffset)
            {
                owner.offsetX = clampHorizontal(owner.offsetX, false);
                owner.offsetY = clampVertical(owner.offsetY, false);
            }
            if (!isChanging)
                updateRectangles(true);
        }

        // Adds a relative move before clamping. Drags pass canTurnPages true so the finger can
        // pull a neighbour into view.
        @Override
        public void translate(float deltaX, float deltaY, boolean canTurnPages)
        {
            owner.offsetX = clampHorizontal(owner.offsetX + deltaX, canTurnPages);
            owner.offsetY = clampVertical(owner.offsetY + deltaY, canTurnPages);

            if (!isChanging)
                updateRectangles(true);
        }
    };


    /**
     * Asks the document controller to render only the part of one page that is visible in the
     * viewport, at the given scale. It does nothing when either argument is null or when the page
     * is fully off screen.
     */
    final void drawPageRegion(float scale, IPageModel pageModel, PageRenderable pageView)
    {
        if (pageModel == null || pageView == null)
            return;

        // Copies, because sort and intersect modify the rectangle in place and the page's own
        // content rectangle must stay untouched.
        RectF screenRect = new RectF(RendererConfig.getViewportRect());
        RectF contentRect = new RectF(pageView.getContentRect());

        // intersect expects ordered edges; sorting puts left ≤ right and top ≤ bottom whatever the
        // axis direction.
        contentRect.sort();
        screenRect.sort();

        // After this call contentRect holds only the visible part of the page.
        boolean overlaps = contentRect.intersect(screenRect);
        if (!overlaps) {
            return;
        }

        // area to be rendered in screen space
        RectF rectF = pageView.getContentRect();

        // area to be rendered in page space
        RectF pageRect = pageModel.getSize();

        RectF finalRect = new RectF();

        // coordinates of region to display in page coordinates
        finalRect.left = (float)Math.round(RenderUtils.convertXCoordinate(contentRect.left, rectF, pageRect));
        // The top is taken from contentRect.bottom and the bottom from contentRect.top, because
        // the page's vertical axis runs opposite to the screen-space rectangle. Each edge is
        // rounded to whole page units.
        finalRect.top = (float)Math.round(RenderUtils.convertYCoordinate(contentRect.bottom, rectF, pageRect));
        finalRect.right = (float)Math.round(RenderUtils.convertXCoordinate(contentRect.right, rectF, pageRect));
        finalRect.bottom = (float)Math.round(RenderUtils.convertYCoordinate(contentRect.top, rectF, pageRect));

        // Sends the visible region in page coordinates together with the zoom scale to the
        // document controller.
        readingState.documentController.renderPageArea(pageModel, finalRect, scale);
    }

    /**
     * Recomputes the current book rectangle from scale and offsets, places the neighbours around
     * it and invalidates the renderables. When renderVector is true and the document is text, it
     * also schedules a page-area render 100 ms later.
     */
    private void updateRectangles(boolean renderVector)
    {
        // Computed once and shared by the current book and by both neighbours' placement below.
        RectF bookRect = computeBookRect(offsetX, offsetY, scale);
        RectF viewportRect = RendererConfig.getViewportRect();
        // Snapshots captured by the delayed runnable, so the render uses the state of this update
        // rather than of a later one.
        final float offsetXValue = offsetX;
        final float offsetYValue = offsetY;
        final float scaleValue = scale;

        // update the rectangles on the book
        if (currentBook != null)
        {
            // The current book takes the full zoomed rectangle; the neighbours are positioned from
            // its edges.
            currentBook.setRectangle(bookRect);
            // we're going to scale things in the background after we mess with the offsets
            currentBook.setScale(scale);

            if (previousBook != null)
            {
                // The previous book is placed immediately before the current book's left edge, one
                // margin away, one book width wide, spanning the entered book's vertical extent.
                if (scrollDirection == ScrollDirection.Horizontal)
                {
                    float top = bookRect.left - getHorizontalMargin();
                    float bottom = top - bookRenderable.width();
                    float left = bookRenderable.top();
                    float right = bookRenderable.bottom();
                    previousBook.setRectangle(bottom, left, top, right);
                }
                else
                {
                    // Vertical layout: the previous book starts one margin beyond bookRect.top and
                    // extends one book height further that way.
                    float left = bookRect.top + getVerticalMargin();
                    float right = left + bookRenderable.height();
                    float top = bookRenderable.left();
                    float bottom = bookRenderable.right();
                    previousBook.setRectangle(top, right, bottom, left);
                }
            }

            if (nextBook != null)
            {
                if (scrollDirection == ScrollDirection.Horizontal)
                {
                    // The next book begins one margin past the current book's right edge and is
                    // one viewport wide and tall.
                    float left = bookRect.right + getHorizontalMargin();
                    float right = left + RendererConfig.getViewportRect().width();
                    float top = viewportRect.top;
                    float bottom = viewportRect.bottom;
                    nextBook.setRectangle(left, top, right, bottom);
                }
                else
                {
                    // Vertical layout: the next book begins one margin inside bookRect.bottom and
                    // extends one book height away from the current book.
                    float top = bookRect.bottom - getVerticalMargin();
                    float bottom = top - bookRenderable.height();
                    float left = bookRenderable.left();
                    float right = bookRenderable.right();
                    nextBook.setRectangle(left, top, right, bottom);
                }
            }
        }

        if (renderVector)
        {
            // do we also want to render the vector textures, too?
            if (isTextDocument)
            {
                // Cancelled on every update, so a render scheduled by an earlier frame of the same
                // gesture does not run.
                if (pendingRunnable != null)
                    pendingRunnable.cancel();
                // Only scales above 1 schedule a render; at scale 1 there is nothing to sharpen.
                if (!(scaleValue <= 1.0f))
                {
                    pendingRunnable = new CancellableRunnable(new Runnable() {
                        private final ZoomMode owner = ZoomMode.this;
                        private final float startX = offsetXValue;
                        private final float startY = offsetYValue;
                        private final float targetScale = scaleValue;

                        @Override
                        public void run()
                        {
                            // Checked when the runnable runs, not when it is posted: a fling still
                            // in progress skips this render.
                            if (!owner.scrollAnimation.isAnimating())
                            {
                                owner.startRenderVector(targetScale);
                            }
                        }
                    });
                    // 100 ms debounce on the reading handler.
                    readingState.getHandler().postDelayed(pendingRunnable, 100);
                }
            }
        }
        // Redraws with the new rectangles on every call, whether or not a render was scheduled.
        modeRenderables.invalidate();
    }

    /**
     * Cancels any queued or running page-area render, then asks for the visible region of each
     * shown page of the current book at the given scale.
     */
    private void startRenderVector(float scale)
    {
        BookRenderable book = currentBook;
        if (book != null)
        {
            cancelPendingRender();
            // the left page is only rendered when both pages are shown
            if (currentBook.getPagesVisible() == PagesVisibleEnum.Two)
            {
                drawPageRegion(scale, book.getPageModelLeft(), book.getPageRenderableLeft());
            }
            drawPageRegion(scale, book.getPageModelRight(), book.getPageRenderableRight());
        }
    }

    /**
     * Turns screen offsets into the zoomed book rectangle in viewport units: each viewport edge is
     * multiplied by scale and then shifted by the converted offset. For example, a viewport from
     * −1 to 1 at scale 2 with zero offset gives −2 to 2.
     */
    static RectF computeBookRect(float offsetX, float offsetY, float scale)
    {
        RectF bookRect;
        RectF viewportRect = RendererConfig.getViewportRect();

        // the translation is just the offset
        float translationX = RenderUtils.convertWidth(offsetX,
                RendererConfig.getScreenRect(), viewportRect);
        // Only the Y offset is negated before conversion, so a positive offsetY moves the
        // rectangle the opposite way to a positive offsetX.
        float translationY = RenderUtils.convertHeight(-offsetY,
                RendererConfig.getScreenRect(), viewportRect);

        // at scale 1.0, the rectangle should match the viewport
        // it grows by increasing the size of each side
        float left = viewportRect.left * scale - translationX;
        float top = viewportRect.top * scale - translationY;
        float right = viewportRect.right * scale - translationX;
        float bottom = viewportRect.bottom * scale - translationY;

        // now we have the rectangle for this book
        // the viewport can scroll around freely inside this rectangle
        // if they try to scroll off the edges of the rectangle, that's where the page
        // turning begins

        bookRect = new RectF(left, top, right, bottom);
        return bookRect;
    }

    /**
     * Called when a drag, fling or pinch ends. Returns true if the offset lies beyond the plain
     * page edge, after starting either a slide back to that edge or a page turn; returns false
     * otherwise so the caller may fling.
     */
    final boolean handleOverscroll(float proposedVelocityX, float proposedVelocityY)
    {
        boolean handled = false;

        // first make sure we actually want to do it
        if (scrollDirection == ScrollDirection.Horizontal)
        {
            // Example: W 1000 at scale 2 gives an edge at −500 and a turn threshold of 2000 / 3 ≈
            // 667. OffsetX −600 with no fling slides back to −500; −700, or −550 with velocity
            // −800, turns back.
            float minLeftLimit = -RendererConfig.getScreenRect().width() * (scale - 1.0f) / 2;
            float oneThirdScreen = (RendererConfig.getScreenRect().width() * (scale)) / 3;

            if (offsetX < minLeftLimit)
            {
                // Bounces back only when the overscroll is under a third of the scaled screen and
                // there is no fling faster than the threshold toward the neighbour.
                if (offsetX > -oneThirdScreen && !(proposedVelocityX < -flingVelocityThreshold))
                {
                    float bounceOffsetX = -RendererConfig.getScreenRect().width() * (scale - 1.0f) / 2;
                    float bounceOffsetY = offsetY;
                    scrollAnimation.setupSlide(offsetX, offsetY, bounceOffsetX, bounceOffsetY, null);
                    scrollAnimation.start();
                }
                else
                {
                    turnToPreviousPage();
                }
                handled = true;
            }
            else
            {
                float maxRightLimit = RendererConfig.getScreenRect().width() * (scale - 1.0f) / 2;
                if (offsetX > maxRightLimit)
                {
                    // Mirror of the left case: past +one third, or flung faster than the threshold
                    // to the right, turns forward.
                    if (offsetX < oneThirdScreen && !(proposedVelocityX > flingVelocityThreshold))
                    {
                        float bounceOffsetX = RendererConfig.getScreenRect().width() * (scale - 1.0f) / 2;
                        float bounceOffsetY = offsetY;
                        scrollAnimation.setupSlide(offsetX, offsetY, bounceOffsetX, bounceOffsetY, null);
                        scrollAnimation.start();
                    }
                    else
                    {
                        turnToNextPage();
                    }
                    handled = true;
                }
            }
        }
        else  // vertical scrolling behavior
        {
            // Vertical version of the same rule, using screen height, offsetY and the vertical
            // velocity.
            float minTopLimit = -RendererConfig.getScreenRect().height() * (scale - 1.0f) / 2;
            float oneThirdScreen = (RendererConfig.getScreenRect().height() * (scale)) / 3;

            if (offsetY < minTopLimit)
            {
                if (offsetY > -oneThirdScreen && !(proposedVelocityY < -flingVelocityThreshold))
                {
                    float bounceOffsetX = offsetX;
                    float bounceOffsetY = -RendererConfig.getScreenRect().height() * (scale - 1.0f) / 2;
                    scrollAnimation.setupSlide(offsetX, offsetY, bounceOffsetX, bounceOffsetY, null);
                    scrollAnimation.start();
                }
                else
                {
                    turnToPreviousPage();
                }
                handled = true;
            }
            else
            {
                float maxBottomLimit = RendererConfig.getScreenRect().height() * (scale - 1.0f) / 2;
                if (offsetY > maxBottomLimit)
                {
                    if (offsetY < oneThirdScreen && !(proposedVelocityY > flingVelocityThreshold))
                    {
                        float bounceOffsetX = offsetX;
                        float bounceOffsetY = RendererConfig.getScreenRect().height() * (scale - 1.0f) / 2;
                        scrollAnimation.setupSlide(offsetX, offsetY, bounceOffsetX, bounceOffsetY, null);
                        scrollAnimation.start();
                    }
                    else
                    {
                        turnToNextPage();
                    }
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Animates the current spread out and the next one into place, advances the document
     * controller by one page and leaves zoom mode when the slide finishes. Ignored while a turn is
     * already running.
     */
    private void turnToNextPage()
    {
        if (!isTurningPage)
        {
            isTurningPage = true;
            float nextOffsetX = offsetX;
            float nextOffsetY = offsetY;

            if (scrollDirection == ScrollDirection.Horizontal)
            {
                // The target offset is the right edge of the zoomed page plus the next book's
                // width and margin in screen pixels, so the slide ends with the next book where
                // the current one was.
                nextOffsetX = RendererConfig.getScreenRect().width() * (scale - 1.0f) / 2
                        + RenderUtils.convertWidth(nextBook.width() +
                        getHorizontalMargin(), RendererConfig.getViewportRect(),
                        RendererConfig.getScreenRect());
            }
            else
            {
                nextOffsetY = RendererConfig.getScreenRect().height() * (scale - 1.0f) / 2
                        + RenderUtils.convertHeight(nextBook.height() +
                        getVerticalMargin(), RendererConfig.getViewportRect(),
                        RendererConfig.getScreenRect());
            }

            // Stops any pending or running page-area render before the books are given new pages.
            cancelPendingRender();
            synchronized (modeRenderables)
            {
                // Reads the page groups before turnPage runs, so the books receive the pages as
                // they are before the turn. This happens under the renderables lock, so they are
                // not swapped in the middle of a draw.
                currentBook.setPageGroupModel(new PageGroupModel(readingState.documentController.getState().getPagesCurrent()), readingState.getHandler());
                nextBook.setPageGroupModel(new PageGroupModel(readingState.documentController.getState().getPagesNext()), readingState.getHandler());
            }

            // The controller advances immediately; only the visual slide is animated.
            readingState.documentController.turnPage(true);

            // The completion is posted to the reading handler, so the flag reset and exitMode run
            // there rather than inside the animation callback.
            scrollAnimation.setupSlide(offsetX, offsetY, nextOffsetX, nextOffsetY, new Runnable() {
                @Override
                public void run()
                {
                    readingState.getHandler().post(new Runnable() {

                        @Override
                        public void run()
                        {
                            isTurningPage = false;
                            exitMode();
                        }
                    });

                }
            });
            scrollAnimation.start();
        }
    }

    /**
     * Backward counterpart of turnToNextPage: slides toward the previous book, turns the
     * controller backward, then exits zoom mode.
     */
    private void turnToPreviousPage()
    {
        if (!isTurningPage)
        {
            isTurningPage = true;
            float nextOffsetX = offsetX;
            float nextOffsetY = offsetY;

            if (scrollDirection == ScrollDirection.Horizontal)
            {
                // Negative mirror of the forward target: past the left edge by the previous book's
                // width plus the margin.
                nextOffsetX = -RendererConfig.getScreenRect().width() * (scale - 1.0f) / 2
                        - RenderUtils.convertWidth(previousBook.width() +
                        getHorizontalMargin(), RendererConfig.getViewportRect(),
                        RendererConfig.getScreenRect());
            }
            else
            {
                nextOffsetY = -RendererConfig.getScreenRect().height() * (scale - 1.0f) / 2
                        - RenderUtils.convertHeight(previousBook.height() +
                        getVerticalMargin(), RendererConfig.getViewportRect(),
                        RendererConfig.getScreenRect());
            }

            cancelPendingRender();
            synchronized (modeRenderables)
            {
                // The previous book receives the controller's previous pages, read before
                // turnPage(false) runs.
                currentBook.setPageGroupModel(new PageGroupModel(readingState.documentController.getState().getPagesCurrent()), readingState.getHandler());
                previousBook.setPageGroupModel(new PageGroupModel(readingState.documentController.getState().getPagesPrevious()), readingState.getHandler());
            }

            readingState.documentController.turnPage(false);

            scrollAnimation.setupSlide(offsetX, offsetY, nextOffsetX, nextOffsetY, new Runnable() {
                @Override
                public void run()
                {
                    readingState.getHandler().post(new Runnable() {

                        @Override
                        public void run()
                        {
                            isTurningPage = false;
                            exitMode();
                        }
                    });

                }
            });
            scrollAnimation.start();
        }
    }

    public void start()
    {
    }

    public void stop()
    {
    }

    /**
     * Drops the detector and the tap listener on top of the base detach, leaving a tap with no
     * listener to report to.
     */
    @Override
    public void detach()
    {
        super.detach();
        scaleDetector = null;
        touchListener = null;
    }

    /**
     * Prepares a fresh zoom session for the given book: it clears the cached turn flags, reads the
     * maximum zoom and rebuilds the three book copies under the renderables lock.
     */
    @Override
    public void enterMode(BookRenderable bookRenderable)
    {
        super.enterMode(bookRenderable);

        // Cleared so the clamps ask the controller again for this session's spread.
        canTurnForward = false;
        canTurnBackward = false;
        this.bookRenderable = bookRenderable;
        maxScale = readingState.documentController.getState().getMaxZoom();

        synchronized (modeRenderables)
        {
            // Old copies are emptied of their page models before being replaced, then the new
            // copies are added in the order previous, next, current.
            modeRenderables.clear();

            if (previousBook != null)
            {
                previousBook.setPageGroupModel(null, null);
                previousBook = null;
            }
            previousBook = this.bookRenderable.createCopy();
            previousBook.setPageGroupModel(readingState.documentController.getState().getPagesPrevious(), readingState.getHandler());
            modeRenderables.add(previousBook);

            if (nextBook != null)
            {
                nextBook.setPageGroupModel(null, null);
                nextBook = null;
            }
            nextBook = this.bookRenderable.createCopy();
            nextBook.setPageGroupModel(readingState.documentController.getState().getPagesNext(), readingState.getHandler());
            modeRenderables.add(nextBook);

            if (currentBook != null)
            {
                currentBook.setPageGroupModel(null, null);
                currentBook = null;
            }
            // Each copy is fed its own page group from the controller state: previous, next or
            // current.
            currentBook = this.bookRenderable.createCopy();
            currentBook.setPageGroupModel(readingState.documentController.getState().getPagesCurrent(), readingState.getHandler());
            modeRenderables.add(currentBook);
        }

        // Lays out the books without scheduling a render; the view starts unzoomed.
        updateRectangles(false);
    }

    /**
     * Returns to scale 1 with no offset and clears the turn flag before handing off to the base
     * class. This keeps a later enterMode from inheriting stale zoom state.
     */
    @Override
    public void exitMode()
    {
        offsetX = 0.0f;
        offsetY = 0.0f;
        scale = 1.0f;
        isTurningPage = false;

        cancelPendingRender();
        // Zoomed page-area textures are no longer needed once the view is back at scale 1.
        readingState.documentController.releaseZoomTextures();

        super.exitMode();
    }

    /**
     * Cancels both the debounce runnable and any page-area render already started in the document
     * controller.
     */
    final void cancelPendingRender()
    {
        if (pendingRunnable != null)
            pendingRunnable.cancel();
        // also cancel any vector rendering going on
        readingState.documentController.cancelRender(DocumentControllerState$RenderState.PageArea);
    }

    @Override
    public GestureHandler getGestureHandler()
    {
        return scrollListener;
    }

    @Override
    public ReadingModeEnum getType()
    {
        return ReadingModeEnum.Zoom;
    }

    /**
     * Creates the shared helpers. Both animations drive zoomController, and the scale detector
     * reports to scaleListener.
     */
    @Override
    public void initialize(ReadingState state)
    {
        super.initialize(state);

        // assign the renderer for this mode
        renderer = state.renderer;

        scrollAnimation = new ScrollAnimation(zoomController, renderer);
        scaleAnimation = new ScaleAnimation(zoomController, renderer);
        scrollListener = new ZoomScrollListener(this);
        scaleDetector = new ScaleGestureDetector(state.getContext(), scaleListener);
        // Evaluated once; a later change of document configuration is not picked up until
        // initialize runs again.
        isTextDocument = state.getDocumentConfiguration() == ReadingEnums.DocumentConfiguration.Text;
    }

    public void setTouchListener(IReadingTouchListener touchListener)
    {
        this.touchListener = touchListener;
    }

    /**
     * The caller must feed touch events to this detector for pinch zoom to work.
     */
    public ScaleGestureDetector getScaleGestureDetector()
    {
        return scaleDetector;
    }

    public float getScale()
    {
        return scale;
    }

    /**
     * Single-finger gestures while zoomed: taps are hit-tested against bookmarks and links, drags
     * move the offset, and lifting the finger triggers fling, overscroll or exit.
     */
    static class ZoomScrollListener extends GestureHandler
    {
        final ZoomMode zoomMode;
        /**
         * isTracking marks an active drag with a VelocityTracker, obtained on the first scroll and
         * recycled in onZoomFling.
         */
        private boolean isTracking = false;
        private VelocityTracker velocityTracker;

        public ZoomScrollListener(ZoomMode zoomMode)
        {
            super();
            this.zoomMode = zoomMode;
        }

        /**
         * Maps the tap from screen pixels to view coordinates, then to page coordinates, and
         * checks targets in order: bookmark corner, internal link, external link, mask link,
         * search result. The first hit is reported and returns true, even without a listener; a
         * miss or a tap outside both pages returns false.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // don't process this if we're in a page turn animation
            if (zoomMode.isTurningPage)
                return false;

            float x = e.getX();
            float y = e.getY();

            TouchModel touchModel = new TouchModel();

            // Rebuilt from the current scale and offsets, the same way updateRectangles places the
            // current book.
            RectF bookRect = computeBookRect(zoomMode.offsetX, zoomMode.offsetY, zoomMode.scale);
            float viewportNewLeft = RenderUtils.convertXCoordinate(RendererConfig.getViewportRect().left, bookRect, RendererConfig.getScreenRect());
            float viewportNewTop = RenderUtils.convertYCoordinate(RendererConfig.getViewportRect().top, bookRect, RendererConfig.getScreenRect());

            // We stretched it so it's no longer the same aspect ratio as the screen
            // instead of scaling (left, top, right, bottom)
            // we scale (x, y) with respect to (left, top)
            // since (left, top) is the viewport origin
            float scaledX = (x / zoomMode.scale) + viewportNewLeft;
            float scaledY = (y / zoomMode.scale) + viewportNewTop;

            // The tap is divided by scale and shifted by the viewport origin expressed in screen
            // space. The result is then converted into view coordinates against the zoomed book
            // rectangle.
            touchModel.setScreenX(scaledX);
            touchModel.setScreenY(scaledY);
            touchModel.setViewX(RenderUtils.convertXCoordinate(touchModel.getScreenX(), RendererConfig.getScreenRect(),
                    bookRect));
            touchModel.setViewY(RenderUtils.convertYCoordinate(touchModel.getScreenY(), RendererConfig.getScreenRect(),
                    bookRect));

            RectF viewportNewRect = null;
            RectF leftRect = zoomMode.currentBook.getPageRenderableLeft().getContentRect();
            RectF rightRect = zoomMode.currentBook.getPageRenderableRight().getContentRect();
            RectF leftBookmarkRect = zoomMode.currentBook.getPageRenderableLeft().rectangle();
            RectF rightBookmarkRect = zoomMode.currentBook.getPageRenderableRight().rectangle();

            // The left page is tested first and only if visible; its full rectangle is used for
            // the hit test, while its content rectangle becomes the frame for page coordinates.
            if (zoomMode.currentBook.getPageRenderableLeft().isVisible()
                    && RenderUtils.containsPoint(touchModel.getViewX(), touchModel.getViewY(),
                    leftBookmarkRect))
            {
                // We clicked the left page
                PageRenderable primaryRenderable = zoomMode.currentBook.getPageRenderableLeft();
                touchModel.setPageModel(primaryRenderable.getPageModel());
                touchModel.setPageRenderable(primaryRenderable);
                viewportNewRect = leftRect;
            }
            else if (zoomMode.currentBook.getPageRenderableRight().isVisible()
                    && RenderUtils.containsPoint(touchModel.getViewX(), touchModel.getViewY(),
                    rightBookmarkRect))
            {
                // We clicked the right page
                PageRenderable primaryRenderable = zoomMode.currentBook.getPageRenderableRight();
                touchModel.setPageModel(primaryRenderable.getPageModel());
                touchModel.setPageRenderable(primaryRenderable);
                viewportNewRect = rightRect;
            }
            else
            {
                // Touched outside both pages
                return false;
            }

            // Page coordinates are truncated to ints, which the link lookups below receive.
            if (touchModel.getPageModel() != null)
            {
                touchModel.setPageX((int) RenderUtils.convertXCoordinate(touchModel.getViewX(),
                        viewportNewRect, touchModel.getPageModel().getSize()));
                touchModel.setPageY((int) RenderUtils.convertYCoordinate(touchModel.getViewY(),
                        viewportNewRect, touchModel.getPageModel().getSize()));
            }

            // Check if the click was on bookmark
            IPageModel pageModel = touchModel.getPageModel();
            PageRenderable primaryRenderable = touchModel.getPageRenderable();

            if (primaryRenderable != null && pageModel != null)
            {
                // The bookmark corner takes priority over any link under the same point.
                RectF bookmarkRect = primaryRenderable.getBookmarkCornerRect();

                if (RenderUtils.containsPoint(touchModel.getViewX(), touchModel.getViewY(), bookmarkRect))
                {
                    boolean isRendered = pageModel.isRendered();
                    if (zoomMode.touchListener != null)
                    {
                        zoomMode.touchListener.onTapBookmark(touchModel.getPageModel(), isRendered);
                    }
                    return true;
                }
            }

            // A page renderable without a model has nothing to look up.
            if (pageModel == null)
            {
                // click on other places in the view; do nothing
                return false;
            }
            // Ok, now it is possible to click on the link area as well because pageModel is ready
            // check click on internal link
            InternalLinkModel targetPage = touchModel.getPageModel().getInternalLink(touchModel.getPageX(),
                    touchModel.getPageY());
            // Each lookup runs only when the previous kind found nothing at the point.
            if (targetPage != null)
            {
                if (zoomMode.touchListener != null)
                {
                    zoomMode.touchListener.onTapInternalLink(targetPage);
                }
            }
            else
            {
                // check click on external link
                ExternalLinkModel targetExternalLink = pageModel.getExternalLink(touchModel.getPageX(),
                        touchModel.getPageY());
                if (targetExternalLink != null)
                {
                    if (zoomMode.touchListener != null)
                    {
                        zoomMode.touchListener.onTapExternalLink(targetExternalLink);
                    }
                }
                else
                {
                    // check click on mask link
                    MaskLinkAreaModel targetMaskLink = pageModel.getMaskLink(touchModel.getPageX(),
                            touchModel.getPageY());
                    if (targetMaskLink != null)
                    {
                        if (zoomMode.touchListener != null)
                        {
                            zoomMode.touchListener.onTapMaskLink(
                                    targetMaskLink.getMaskLinkModel());
                        }
                    }
                    else
                    {
                        // check click on search result
                        SearchResultAreaModel targetSearchLink = pageModel.getSearchResult(touchModel.getPageX(),
                                touchModel.getPageY());
                        if (targetSearchLink != null)
                        {
                            if (zoomMode.touchListener != null)
                            {
                                zoomMode.touchListener.onTapSearchResult(
                                        targetSearchLink.getSearchResultModel());
                            }
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Touching down stops a running fling or bounce, so the finger takes over from the current
         * position.
         */
        @Override
        public boolean onDown(MotionEvent e)
        {
            if (zoomMode.scrollAnimation.isAnimating())
            {
                zoomMode.scrollAnimation.abort();
            }
            return true;
        }

        /**
         * When zoomed, animates back to scale 1 and zero offset, then leaves the mode via the
         * reading handler. Ignored during a zoom animation or a page turn; returns false in every
         * case.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            if (zoomMode.scaleAnimation.isAnimating())
                return false;

            if (zoomMode.isTurningPage)
                return false;

            if (zoomMode.scale != 1.0f)
            {
                zoomMode.scaleAnimation.setup(zoomMode.scale, 1.0f, zoomMode.offsetX, zoomMode.offsetY, 0.0f, 0.0f, new Runnable() {

                    @Override
                    public void run()
                    {
                        zoomMode.readingState.getHandler().post(new Runnable() {
                            @Override
                            public void run()
                            {
                                zoomMode.exitMode();
                            }
                        });
                    }
                });
                zoomMode.scaleAnimation.start();
            }
            return false;
        }

        /**
         * A single finger lifting while not zoomed and no zoom animation running leaves the mode.
         * Otherwise the drag's velocity is evaluated.
         */
        @Override
        public boolean onUp(MotionEvent e)
        {
            if (e.getPointerCount() == 1 && zoomMode.scale <= 1.0f && !zoomMode.scaleAnimation.isAnimating())
            {
                zoomMode.exitMode();
                return true;
            }
            zoomMode.scrollListener.onZoomFling();
            return false;
        }

        /**
         * Dragging moves the offset by the scroll distance. The detector reports previous minus
         * current position, so dragging left increases offsetX toward the next page.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (zoomMode.scaleAnimation.isAnimating())
            {
                return false;
            }
            if (zoomMode.isTurningPage)
            {
                return false;
            }
            // The tracker is created on the first scroll of a drag and kept until onZoomFling
            // releases it.
            if (!isTracking)
            {
                isTracking = true;
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(e2);
            // Page turning is allowed here, so the drag can reach into a neighbour before the
            // finger lifts.
            zoomMode.zoomController.translate(distanceX, distanceY, true);
            return true;
        }

        /**
         * Ends a drag: reads the velocity, releases the tracker and lets handleOverscroll bounce
         * or turn. Only when no edge was crossed does it start a free fling from the current
         * offset.
         */
        private void onZoomFling()
        {
            // ignore if we're turning a page or zooming out
            if (zoomMode.scaleAnimation.isAnimating() || zoomMode.isTurningPage)
                return;

            if (isTracking)
            {
                // 1000 gives pixels per second. The values are negated so their sign matches the
                // change in offset, as expected by handleOverscroll and setupFling.
                velocityTracker.computeCurrentVelocity(1000);
                float xVel = -velocityTracker.getXVelocity();
                float yVel = -velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                isTracking = false;

                // If the view was past an edge, the slide or turn already started and no fling is
                // added.
                if (zoomMode.handleOverscroll(xVel, yVel))
                {
                    return;
                }

                // we know we're not beginning to turn to a page, so we can actually fling as much as we want
                if (xVel != 0.0f || yVel != 0.0f)
                {
                    // A zero velocity on both axes means the finger stopped, so nothing is
                    // animated.
                    zoomMode.scrollAnimation.setupFling(zoomMode.offsetX, zoomMode.offsetY, xVel, yVel);
                    zoomMode.scrollAnimation.start();
                }
            }
        }
    }

    /**
     * Enters zoom from a double tap. If the tapped page has an image with areas, it zooms to fit
     * the first area; otherwise it zooms to about half of maxScale around the tap point. Returns
     * false after exiting when no zoom above 1 is possible.
     */
    public boolean enterModeThroughDoubleTap(MotionEvent e)
    {
        boolean zoomed = false;

        TouchModel touchModel = buildTouchModel(e.getX(), e.getY());

        // Image-fitting zoom applies only to pages whose model reports no viewport.
        if (touchModel.getPageModel() != null && !touchModel.getPageModel().hasViewport())
        {
            // we want the smart zoom
            ImageModel imageModel = touchModel.getPageModel().getImage(
                    touchModel.getPageX(), touchModel.getPageY());

            if (imageModel != null && !imageModel.getImageAreas().isEmpty())
            {
                // Only the first image area is used, even if the image has several.
                int imageIndex = 0;
                RectF imageModelRect = imageModel.getImageAreas().get(imageIndex);

                RectF viewportRect = RendererConfig.getViewportRect();
                float viewportWidth = viewportRect.width();
                float viewportHeight = viewportRect.height();

                // get the page size, which is the frame for all the rectangle intersections we're doing
                RectF pageRect = touchModel.getPageModel().getSize();

                // now create the on screen frame
                RectF screenPageRect = getPageContentRect(touchModel.getPageModel());
                // The area is moved from page coordinates to the on-screen page frame, edge by
                // edge.
                RectF rectScreen = new RectF();
                rectScreen.left = RenderUtils.convertXCoordinate(imageModelRect.left, pageRect, screenPageRect);
                rectScreen.top = RenderUtils.convertYCoordinate(imageModelRect.top, pageRect, screenPageRect);
                rectScreen.right = RenderUtils.convertXCoordinate(imageModelRect.right, pageRect, screenPageRect);
                rectScreen.bottom = RenderUtils.convertYCoordinate(imageModelRect.bottom, pageRect, screenPageRect);

                float rectScreenWidth = rectScreen.width();
                float rectScreenHeight = rectScreen.height();

                float scaleWidth = viewportWidth / rectScreenWidth;
                float scaleHeight = viewportHeight / rectScreenHeight;
                // The smaller ratio lets the whole area fit. For example, a 2 × 3 viewport and a
                // 0.5 × 1 area give min(4, 3) = 3, which the bound then cuts to 2 when maxScale is
                // 2.
                float finalScale = Math.min(Math.abs(scaleWidth), Math.abs(scaleHeight));

                // Kept within [1, maxScale], so an area larger than the viewport yields 1.
                finalScale = MathUtils.enforceBounds(finalScale, 1.0f, maxScale);

                // A scale of 1 means the area already fills the view, so the fallback zoom below
                // takes over.
                if (finalScale <= 1.0f)
                {
                    zoomed = false;
                }
                else
                {
                    zoomed = true;

                    // and it's at the center of the screen that we'll zoom
                    RectF screenRectInPageSpace = RendererConfig.getViewportRect();
                    // The area's centre is converted from viewport units to screen pixels before
                    // it is compared with the screen centre.
                    float rectScreenCenterX = (rectScreen.left + rectScreen.right) / 2.0f;
                    float rectScreenCenterY = (rectScreen.top + rectScreen.bottom) / 2.0f;

                    // now figure out the screen coordinates
                    rectScreenCenterX = RenderUtils.convertXCoordinate(rectScreenCenterX, screenRectInPageSpace, RendererConfig.getScreenRect());
                    rectScreenCenterY = RenderUtils.convertYCoordinate(rectScreenCenterY, screenRectInPageSpace, RendererConfig.getScreenRect());

                    // The offset moves the area's centre to the screen centre at the new scale.
                    // For example, a 1000 px screen with the centre at x 700 gives a displacement
                    // of −200 and offsetX 400 at scale 2.
                    float displacementXFromCenter = RendererConfig.getScreenRect().width() / 2.0f - rectScreenCenterX;
                    float displacementYFromCenter = RendererConfig.getScreenRect().height() / 2.0f - rectScreenCenterY;

                    // the new offset is mostly these values scaled
                    float newOffsetX = -displacementXFromCenter * finalScale;
                    float newOffsetY = (- displacementYFromCenter) * finalScale;

                    // Animates from the unzoomed state to the fitted scale and offset, with no
                    // completion action.
                    scaleAnimation.setup(1.0f, finalScale, 0.0f, 0.0f, newOffsetX, newOffsetY, null);
                    scaleAnimation.start();
                }
            }
        }

        // Fallback when no image area was zoomed to.
        if (!zoomed)
        {
            // let's zoom to 1/2 the max scale we can, around the tapped point
            if (maxScale > 1.0f)
            {
                // Half of maxScale, e.g. 4 gives 2. If that is not above 1, the scale is set
                // halfway between 1 and maxScale, e.g. 1.5 gives 1.25.
                float newScale = maxScale / 2.0f;

                // newScale must at least be > 1.0f ; otherwise, scale halfway from there to max scale
                if (newScale <= 1.0f)
                    newScale = maxScale - ((maxScale - 1.0f) / 2.0f);

                // Only reached with newScale above 1 when maxScale exceeds 1; both formulas then
                // give a value above 1.
                if (newScale > 1.0f)
                {
                    // now we pick an offset based on the given motion event
                    float rectScreenCenterX = e.getX();
                    float rectScreenCenterY = e.getY();

                    // the new offset is mostly these values scaled
                    float displacementXFromCenter = RendererConfig.getScreenRect().width() / 2.0f - rectScreenCenterX;
                    float displacementYFromCenter = RendererConfig.getScreenRect().height() / 2.0f -  rectScreenCenterY;

                    // Same centring rule as the image case, with the tap point as the centre: the
                    // tapped spot moves toward the middle of the screen.
                    float newOffsetX = -displacementXFromCenter * newScale;
                    float newOffsetY = (- displacementYFromCenter) * newScale;

                    scaleAnimation.setup(1.0f, newScale, 0.0f, 0.0f, newOffsetX, newOffsetY, null);
                    scaleAnimation.start();

                    return true;
                }
            }
            // if we fail, just exit the mode
            exitMode();
            // Reached when maxScale is not above 1: the mode was exited and the double tap
            // produced no zoom.
            return false;
        }

        // The image-fitted zoom animation has been started.
        return true;
    }
}
