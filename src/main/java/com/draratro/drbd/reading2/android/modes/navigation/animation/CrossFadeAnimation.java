/*
 * Cross-fades the current page into the neighbouring page, either following the user's finger or
 * as a timed animation. A drag or a programmatic turn first builds a transition: two copies of
 * book are swapped into the group in place of book, one showing the current pages and one showing
 * the next or previous pages. While scrolling, the current copy's alpha follows the finger. Fling,
 * up, nextPage and previousPage set fromPoint, toPoint and duration and call requestStart;
 * startAnimation then posts the real page turn, and updateAnimation eases alpha between the two
 * points. Shared flags (animating, dragging, directionLocked, transitionActive) decide which of
 * these steps run.
 */
package com.draratro.drbd.reading2.android.modes.navigation.animation;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.draratro.drbd.reading2.android.ReadingRenderer$RendererState;
import com.draratro.drbd.reading2.android.ReadingState;
import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.animation.easing.SquareRootEasingFunction;
import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.modes.GestureHandler;
import com.draratro.drbd.reading2.android.renderables.BookRenderable;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

/**
 * Implements the cross-fade page transition effect. This includes an update
 * algorithm (overridden from {@link PageTransitionAnimation}) and a
 * {@link GestureHandler} which is able to handle the down, scroll, fling and up
 * gestures for catching user input (which is needed if the user is interacting
 * with the screen instead of triggering the page transition by other means).
 */
public class CrossFadeAnimation extends PageTransitionAnimation {
    @SuppressWarnings("unused")
    private static final String tag = CrossFadeAnimation.class.getSimpleName();

    // The current page
    BookRenderable currentPage;

    // The target page
    BookRenderable targetPage;

    // Defines whether user-interactive document navigation is enabled
    private final boolean dragEnabled = true;

    // Reference to the gesture handler
    private final GestureHandler gestureHandler;

    // The easing function for animation processing
    private IEasingFunction easing;

    // Touch positions of the drag: where it went down, where it is and where the fade follows it
    private final PointF downPoint = new PointF();
    private final PointF touchPoint = new PointF();
    private final PointF fadePoint = new PointF();

    // Set once the drag direction has been chosen
    private boolean directionLocked = false;

    /**
     * Instantiates a new cross fade animation.
     * 
     * @param state
     *            State information of the parent activity
     */
    public CrossFadeAnimation(ReadingState state) {
        // The superclass keeps the shared state, flags, group and book that every method here
        // reads.
        super(state);

        /**
         * The gesture handler instance for handling down, fling, scroll and up
         * events.
         */
        gestureHandler = new GestureHandler() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch is ignored while a fade is running or navigation is locked.
                // Otherwise the press is recorded in viewport coordinates, and dragging starts
                // with no direction yet.
                if (!animating && !locked) {
                    downPoint.x = touchPoint.x = RenderUtils.convertXCoordinate(e.getX(),
                            RendererConfig.getScreenRect(), RendererConfig.getViewportRect());
                    beginDrag(Drag.None);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY) {
                if (animating || locked) {
                    return false;
                }
                // The direction is picked again unless a drag already fixed it. A positive
                // velocityX turns backward only when that is possible; in every other case it
                // turns forward if possible, and the fling is consumed unchanged when neither way
                // is possible.
                if (!directionLocked || !dragging) {
                    // (Re)determine drag direction here
                    if (velocityX > 0 && state.documentController.canTurnBackward()) {
                        dragState = Drag.FromLeft;
                        startTransition(TargetDirection.Backward);
                    } else if (state.documentController.canTurnForward()) {
                        dragState = Drag.FromRight;
                        startTransition(TargetDirection.Forward);
                    } else {
                        return true;
                    }
                    directionLocked = true;
                }

                // abort if the fling was too slow
                if (Math.abs(velocityX) < 500) {
                    return true;
                }

                // The fade starts from whatever alpha the drag left, so a fling commits from
                // mid-fade without a jump. For example, a fling at alpha 0.6 toward a page turn
                // runs from 0.6 to 0 in 333 ms.
                fromPoint.x = currentPage.alpha();

                // A toPoint of 0 makes the current copy fully transparent and commits the turn. A
                // toPoint of 1 fades it back, and targetDirection None means no page is turned. A
                // fling against the locked direction, or toward an unavailable page, falls back to
                // the revert case.
                if (dragState == Drag.FromLeft) {
                    if (velocityX < 0 || !state.documentController.canTurnBackward()) {
                        targetDirection = TargetDirection.None;
                        toPoint.x = 1.0F;
                        duration = 333;
                    } else {
                        targetDirection = TargetDirection.Backward;
                        toPoint.x = 0.0F;
                        duration = 333;
                    }
                } else {
                    if (velocityX > 0 || !state.documentController.canTurnForward()) {
                        targetDirection = TargetDirection.None;
                        toPoint.x = 1.0F;
                        duration = 333;
                    } else {
                        targetDirection = TargetDirection.Forward;
                        toPoint.x = 0.0F;
                        duration = 333;
                    }
                }
                requestStart();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                    float distanceY) {
                if (animating || locked) {
                    return true;
                }
                // distanceX follows the Android convention of previous minus current position, so
                // a positive value means the finger moved left, which is read as a forward turn.
                touchPoint.x = RenderUtils.convertXCoordinate(e2.getX(),
                        RendererConfig.getScreenRect(), RendererConfig.getViewportRect());
                if (!directionLocked) {
                    if (distanceX > 0 && state.documentController.canTurnForward()) {
                        dragState = Drag.FromRight;
                        startTransition(TargetDirection.Forward);
                    } else if (state.documentController.canTurnBackward()) {
                        dragState = Drag.FromLeft;
                        startTransition(TargetDirection.Backward);
                    } else {
                        return true;
                    }
                    // The drag is re-anchored where the direction was chosen, so the finger travel
                    // before that moment does not count toward the fade.
                    downPoint.x = touchPoint.x;
                    directionLocked = true;
                    dragging = true;
                }
                // Movement against the locked direction is clamped back to the anchor. For
                // example, a FromLeft drag that goes left of downPoint leaves alpha at 1 instead
                // of turning the fade around.
                float deltaX = touchPoint.x - downPoint.x;
                if (dragState == Drag.FromLeft) {
                    if (deltaX < 0 || !state.documentController.canTurnBackward()) {
                        touchPoint.x = downPoint.x;
                    }
                } else {
                    if (deltaX > 0 || !state.documentController.canTurnForward()) {
                        touchPoint.x = downPoint.x;
                    }
                }
                if (dragging) {
                    fadePoint.set(touchPoint);
                    float deltaX2 = Math.abs(downPoint.x - fadePoint.x);
                    float viewportWidth = RendererConfig.getViewportRect().width();
                    // Alpha drops linearly with the distance dragged. For example, 200 units
                    // across an 800-unit-wide viewport gives alpha 0.75 for the current copy and
                    // 0.25 for the target copy. The target copy is only faded in when the page
                    // keeps its aspect ratio.
                    float alpha = 1 - deltaX2 / viewportWidth;
                    currentPage.setAlpha(alpha);
                    if (currentPage.isMaintainingAspectRatio()) {
                        targetPage.setAlpha(1 - alpha);
                    }
                    group.invalidate();
                }
                return true;
            }

            @Override
            public boolean onUp(MotionEvent e) {
                if (animating || locked) {
                    return false;
                }
                // Releasing after a locked drag commits the turn only if the finger ended on the
                // side of its direction: right of the anchor for FromLeft, left of it for
                // FromRight. Otherwise the fade returns to 1. Both cases take 450 ms from the
                // current alpha.
                if (dragging && directionLocked) {
                    fromPoint.x = currentPage.alpha();
                    float deltaX = touchPoint.x - downPoint.x;
                    if (dragState == Drag.FromLeft) {
                        if (deltaX > 0 && state.documentController.canTurnBackward()) {
                            targetDirection = TargetDirection.Backward;
                            toPoint.x = 0.0F;
                            duration = 450;
                        } else {
                            targetDirection = TargetDirection.None;
                            toPoint.x = 1.0F;
                            duration = 450;
                        }
                    } else {
                        if (deltaX < 0 && state.documentController.canTurnForward()) {
                            targetDirection = TargetDirection.Forward;
                            toPoint.x = 0.0F;
                            duration = 450;
                        } else {
                            targetDirection = TargetDirection.None;
                            toPoint.x = 1.0F;
                            duration = 450;
                        }
                    }
                    requestStart();
                } else {
                    // A tap, or a press whose direction was never chosen, tears down any
                    // transition and reports that no page was turned.
                    cancelDrag();
                    stopTransition(false);
                }
                return true;
            }
        };

        // This is the starting duration. Gesture paths overwrite duration with 333 or 450, and
        // nextPage and previousPage keep whatever value was last set.
        setAnimationDuration(333);

        easing = new SquareRootEasingFunction();
    }

    // Starts a page transition from the current to the specified direction
    private void startTransition(final TargetDirection targetDirection) {
        // The transitionActive guard makes repeated calls from onFling, onScroll and
        // startAnimation build the copies only once. When targetDirection is None, the target copy
        // gets no new page model.
        if (!transitionActive) {
            transitionActive = true;
            state.renderer.registerRendererListener(rendererListener);

            targetPage = book.createCopy();
            if (targetDirection == TargetDirection.Forward) {
                targetPage.setPageGroupModel(new PageGroupModel(state.documentController
                        .getState().getPagesNext()), state.getHandler());
            } else if (targetDirection == TargetDirection.Backward) {
                targetPage.setPageGroupModel(new PageGroupModel(state.documentController
                        .getState().getPagesPrevious()), state.getHandler());
            }
            if (book.isMaintainingAspectRatio()) {
                targetPage.setAlpha(0);
            }

            currentPage = book.createCopy();
            currentPage.setPageGroupModel(new PageGroupModel(state.documentController
                    .getState().getPagesCurrent()), state.getHandler());

            // The copies are swapped in for book under the group lock, with currentPage
            // added after targetPage.
            synchronized (group) {
                group.add(targetPage);
                group.add(currentPage);
                group.remove(book);
            }
            group.invalidate();
        }
    }

    // Resets the page transition / clean up references
    private void resetTransition() {
        // This puts book back and detaches both copies from their page models, then
        // clears all drag flags.
        if (transitionActive) {
            // Nothing happens when no transition is active, so finishAnimation and cancelDrag can
            // both reach this method without tearing down twice.
            state.renderer.unregisterRendererListener(rendererListener);
            synchronized (group) {
                group.add(book);
                group.remove(currentPage);
                group.remove(targetPage);
            }
            group.invalidate();
            if (currentPage != null) {
                currentPage.setPageGroupModel(null, null);
                currentPage = null;
            }
            if (targetPage != null) {
                targetPage.setPageGroupModel(null, null);
                targetPage = null;
            }
            dragState = Drag.None;
            dragging = false;
            animating = false;
            transitionActive = false;
        }
    }

    @Override
    protected final void startAnimation() {
        if (!animating) {
            animating = true;
            // animating is already true, so cancelDrag() only clears the drag flags and keeps the
            // transition built during the drag.
            cancelDrag();
            // Without a prior drag, the transition is built here. The page turn is posted to the
            // handler, so it runs after this method returns. startTime is taken last, and the
            // first frame is drawn right away at elapsed time near zero.
            super.startAnimation();
            state.renderer.setState(ReadingRenderer$RendererState.Animating);
            startTransition(targetDirection);
            if (targetDirection == TargetDirection.Backward) {
                state.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        state.documentController.turnPage(false);
                    }
                });
            } else if (targetDirection == TargetDirection.Forward) {
                state.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        state.documentController.turnPage(true);
                    }
                });
            }
            startTime = SystemClock.uptimeMillis();
            updateAnimation();
        }
    }

    @Override
    protected final void beginDrag(Drag newState) {
        if (!dragging) {
            dragging = true;
            dragState = newState;
        }
    }

    @Override
    protected final void updateAnimation() {
        if (animating) {
            long currTime = SystemClock.uptimeMillis() - startTime;
            if (currTime >= duration) {
                finishAnimation();
            } else {
                // Progress is elapsed time over duration, passed through the easing function. For
                // example, 225 ms into a 450 ms fade from 0.6 to 0 gives 0.6 minus 0.6 times the
                // eased value of 0.5.
                float x = (float) ((float) currTime / (float) duration);
                float alpha = fromPoint.x + (toPoint.x - fromPoint.x) * easing.compute(x);
                currentPage.setAlpha(alpha);
                if (currentPage.isMaintainingAspectRatio()) {
                    targetPage.setAlpha(1 - alpha);
                }
                group.invalidate();
            }
        }
    }

    @Override
    protected final void finishAnimation() {
        if (animating) {
            resetTransition();
            state.renderer.setState(ReadingRenderer$RendererState.Idle);
            // Whether a page was turned must be read before targetDirection is cleared, because
            // stopTransition receives that result.
            boolean pageTurned = targetDirection != TargetDirection.None;
            targetDirection = TargetDirection.None;
            animating = false;
            dragState = Drag.None;
            stopTransition(pageTurned);
        }
    }

    @Override
    protected final void cancelDrag() {
        if (dragging) {
            // When an animation is already running, only the drag flags are cleared, so the fade
            // keeps the copies it is animating.
            if (!animating) {
                resetTransition();
            }
            dragging = false;
            directionLocked = false;
        }
    }

    @Override
    public GestureHandler getGestureHandler() {
        return gestureHandler;
    }

    @Override
    public boolean nextPage() {
        if (!state.documentController.canTurnForward()) {
            return false;
        }
        // A button-style turn always fades fully from 1 to 0, regardless of any earlier drag
        // position.
        fromPoint.set(1.0F, 0.0F);
        toPoint.set(0.0F, 0.0F);
        dragState = Drag.None;
        targetDirection = TargetDirection.Forward;
        requestStart();
        return true;
    }

    @Override
    public boolean previousPage() {
        if (!state.documentController.canTurnBackward()) {
            return false;
        }
        fromPoint.set(1.0F, 0.0F);
        toPoint.set(0.0F, 0.0F);
        dragState = Drag.None;
        targetDirection = TargetDirection.Backward;
        requestStart();
        return true;
    }

    @Override
    public boolean supportsDrag() {
        // This is a constant, so drag support is always reported as enabled.
        return dragEnabled;
    }
}
