/*
 * Slides the page group along one axis to turn pages. A drag or a page request builds copies of
 * the current, previous and next pages, laid side by side with a small gap, and the group offset
 * moves all of them together. onDown and onScroll move the group with the finger through beginDrag
 * and applyDragOffset. onUp, onFling, nextPage and previousPage choose a target direction, start
 * and end offsets and a duration, then call requestStart. startAnimation posts the page turn, and
 * updateAnimation eases the offset until finishAnimation releases the copies and calls
 * stopTransition; the flags dragging, scrolled, animating, locked and transitionActive decide
 * which of these steps may run.
 */
package com.draratro.drbd.reading2.android.modes.navigation.animation;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.draratro.drbd.reading2.android.ReadingEnums.PageTransitionDirectionEnum;
import com.draratro.drbd.reading2.android.ReadingRenderer$RendererState;
import com.draratro.drbd.reading2.android.ReadingState;
import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.animation.easing.SineEasingFunction;
import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.modes.GestureHandler;
import com.draratro.drbd.reading2.android.renderables.BookRenderable;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

public class SlideAnimation extends PageTransitionAnimation {
    private static final String TAG = SlideAnimation.class.getSimpleName();

    private final boolean reversed = false;
    private final boolean bounceEnabled = false;
    private final boolean clampEnabled = true;

    /**
     * Copies of book for the previous and next pages; they are set only between
     * prepareTransitionPages and releaseTransitionPages and are null otherwise.
     */
    private BookRenderable previousPageRenderable;
    private BookRenderable nextPageRenderable;

    private int counter = 0;
    /**
     * Copy of book that shows the current pages during a transition; onUp and onFling read its
     * width or height for the slide distance, which relies on the copies a drag has built.
     */
    BookRenderable currentPageRenderable;
    /**
     * Maps linear progress in [0, 1) to the eased fraction that updateAnimation applies to the
     * start-to-end distance.
     */
    private IEasingFunction easingFunction;

    // The finger position during a drag, and the offsets applied to the group: while dragging,
    // and at the start and end of the slide
    private final PointF dragPoint = new PointF();
    private final PointF appliedOffset = new PointF();
    private final PointF startOffset = new PointF();
    private final PointF endOffset = new PointF();


    public SlideAnimation(ReadingState state) {
        super(state);


        easingFunction = new SineEasingFunction();
    }


    /**
     * ドラッグ時のオフセットを設定する。
     */
    private void applyDragOffset(PointF point) {
        // Does nothing unless beginDrag has set dragging, so scroll events after cancelDrag leave
        // the group where it is.
        if (dragging) {
            if (direction == PageTransitionDirectionEnum.Horizontal) {
                // Only the drag axis moves, and the offset is the finger's distance from
                // startPoint: a start at 400 with the finger at 250 gives an offset of -150.
                appliedOffset.x = point.x;
                group.setOffset(appliedOffset.x - startPoint.x, 0);
            } else {
                appliedOffset.y = point.y;
                group.setOffset(0, appliedOffset.y - startPoint.y);
            }

            group.invalidate();
        }
    }

    /**
     * The gap between neighbouring page copies is 3% of the viewport width, made positive by abs;
     * a viewport 1000 wide gives 30.
     */
    static float getHorizontalGap() {
        return Math.abs(RendererConfig.getViewportRect().width() * 0.03f);
    }

    /**
     * The same rule on the viewport height, used for vertical slides.
     */
    static float getVerticalGap() {
        return Math.abs(RendererConfig.getViewportRect().height() * 0.03f);
    }

    /**
     * アニメーション用に使う前・現在・次ページのレンダラブルを用意する。
     */
    private void prepareTransitionPages() {
        // Both beginDrag and startAnimation call this, and transitionActive makes the later call
        // keep the copies the drag already built.
        if (!transitionActive) {

            transitionActive = true;
            // 現在のページ
            currentPageRenderable = book.createCopy();

            // Each copy gets its own PageGroupModel built from the document state at this moment.
            // startAnimation posts its page turn only after this runs, so the copies hold the
            // pages shown before the turn.
            currentPageRenderable.setPageGroupModel(
                    new PageGroupModel(state.documentController.getState()
                            .getPagesCurrent()), state.getHandler());

            // 直前のページ
            previousPageRenderable = book.createCopy();
            previousPageRenderable.setPageGroupModel(
                    new PageGroupModel(state.documentController.getState()
                            .getPagesPrevious()), state.getHandler());

            if (direction == PageTransitionDirectionEnum.Horizontal) {
                float top, bottom, left, right;
                // 横方向

                // 上下の位置はカレントと同じ
                top = currentPageRenderable.top();
                bottom = currentPageRenderable.bottom();

                // 左右の位置
                right = currentPageRenderable.left() - getHorizontalGap();
                left = right - currentPageRenderable.width();

                previousPageRenderable.setRectangle(left, top, right, bottom);

            } else {
                float top, bottom, left, right;
                // 縦方向

                // 上下の位置
                bottom = currentPageRenderable.top() + getVerticalGap();
                top = bottom + currentPageRenderable.height();

                // 左右の位置はカレントと同じ
                left = currentPageRenderable.left();
                right = currentPageRenderable.right();

                previousPageRenderable.setRectangle(left, top, right, bottom);
            }

            // 次のページ
            nextPageRenderable = book.createCopy();
            nextPageRenderable.setPageGroupModel(
                    new PageGroupModel(state.documentController.getState()
                            .getPagesNext()), state.getHandler());


            if (direction == PageTransitionDirectionEnum.Horizontal) {
                float top, bottom, left, right;
                // 横方向

                // 上下の位置はカレントと同じ
                top = currentPageRenderable.top();
                bottom = currentPageRenderable.bottom();

                // 左右の位置
                left = currentPageRenderable.right() + getHorizontalGap();
                right = left + currentPageRenderable.width();


                nextPageRenderable.setRectangle(left, top, right, bottom);

            } else {
                float top, bottom, left, right;

                // 縦方向
                // 上下の位置
                top = currentPageRenderable.bottom() - getVerticalGap();
                bottom = top - currentPageRenderable.height();

                // 左右の位置はカレントと同じ
                left = currentPageRenderable.left();
                right = currentPageRenderable.right();

                nextPageRenderable.setRectangle(left, top, right, bottom);
            }

            // The group swap and listener registration happen together under the group lock, so
            // code that also locks the group sees either the single book or all three copies.
            synchronized (group) {
                group.clear();
                group.add(previousPageRenderable);
                group.add(nextPageRenderable);
                group.add(currentPageRenderable);
                group.remove(book);

                // The renderer listener is registered only while copies exist and is unregistered
                // in releaseTransitionPages.
                state.renderer.registerRendererListener(rendererListener);
            }

            group.invalidate();
        }
    }

    /**
     * アニメーション用に使っていたレンダラブルを開放する。
     */
    private void releaseTransitionPages() {
        // A no-op when no copies exist, so when finishAnimation and cancelDrag both reach it in
        // one transition, the release happens only once.
        if (transitionActive) {

            state.renderer.unregisterRendererListener(rendererListener);

            // Resets the renderer to Idle here as well as in finishAnimation, because a drag
            // cancelled without a slide never reaches finishAnimation.
            state.renderer.setState(ReadingRenderer$RendererState.Idle);

            synchronized (group) {
                // グループを元のページに戻す
                group.add(book);
                group.remove(previousPageRenderable);
                group.remove(nextPageRenderable);
                group.remove(currentPageRenderable);
            }

            group.invalidate();

            // Each copy is detached from its page model and dropped, so the next
            // prepareTransitionPages builds fresh copies from the document state at that time.
            if (previousPageRenderable != null) {
                previousPageRenderable.setPageGroupModel(null, null);
                previousPageRenderable = null;
            }

            if (nextPageRenderable != null) {
                nextPageRenderable.setPageGroupModel(null, null);
                nextPageRenderable = null;
            }

            if (currentPageRenderable != null) {
                currentPageRenderable.setPageGroupModel(null, null);
                currentPageRenderable = null;
            }

            // Resetting every drag and transition flag here means that both finishAnimation and
            // cancelDrag leave the animation ready for the next gesture.
            dragState = Drag.None;
            dragging = false;
            animating = false;

            transitionActive = false;
        }
    }

    @Override
    protected final void startAnimation() {
        // A call while a slide is already running is ignored, so a repeated start request does not
        // post a second page turn.
        if (!animating) {
            animating = true;
            // cancelDrag runs after animating is set, so it only clears the drag flags and
            // keeps any copies a drag already prepared for the slide.
            cancelDrag();
            super.startAnimation();
            // The renderer stays Animating until releaseTransitionPages or finishAnimation sets it
            // back to Idle.
            state.renderer.setState(ReadingRenderer$RendererState.Animating);
            // アニメーション用の、前・現在・次ページのレンダラブルを用意
            prepareTransitionPages();
            // ページ位置を変更
            if (targetDirection == TargetDirection.Backward) {
                state.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 前のページへ
                        state.documentController.turnPage(false);
                    }
                });
            } else if (targetDirection == TargetDirection.Forward) {
                state.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 次のページへ
                        state.documentController.turnPage(true);
                    }
                });
            }
            // startTime is taken once the copies are ready, and the immediate updateAnimation call
            // draws the first frame at a progress near 0.
            startTime = SystemClock.uptimeMillis();

            updateAnimation();
        }
    }

    @Override
    protected final void beginDrag(Drag dragState) {
        // A drag already in progress is kept as it is; only the first call prepares copies and
        // resets duration.
        if (!dragging) {
            dragging = true;
            this.dragState = dragState;
            // 333 ms is a default; onUp and onFling set duration again before requesting the
            // slide.
            duration = 333L;
            // アニメーション用の、前・現在・次ページのレンダラブルを用意
            prepareTransitionPages();
            // Applying startPoint itself gives a zero offset, so the copies appear in place until
            // the finger moves.
            applyDragOffset(startPoint);
        }
    }

    @Override
    protected final void updateAnimation() {
        // Calls made while no slide is running change nothing.
        if (animating) {

            float offset;
            long delta = SystemClock.uptimeMillis() - startTime;

            // The frame that reaches duration finishes instead of drawing, so progress stays
            // in [0, 1). For example, 225 ms into 450 ms gives a progress of 0.5.
            if (delta >= duration) {
                finishAnimation();
                return;
            }

            float progress = (float) delta / duration;

            if (direction == PageTransitionDirectionEnum.Horizontal) {
                // The eased fraction scales the start-to-end distance: from a release offset of
                // -200 to an end of -1030, an eased value of 0.5 puts the group at -615.
                float delta1 = endOffset.x - startOffset.x;
                offset = delta1 * easingFunction.compute(progress) + startOffset.x;
                group.setOffset(offset, 0);
            } else {
                float delta1 = endOffset.y - startOffset.y;
                offset = delta1 * easingFunction.compute(progress) + startOffset.y;
                group.setOffset(0, offset);
            }


            group.invalidate();

        }
    }

    @Override
    protected final void finishAnimation() {
        // Guarded by animating, so a second finish, or one with no started slide, does nothing.
        if (animating) {
            // トランジション用ページの開放
            releaseTransitionPages();

            state.renderer.setState(ReadingRenderer$RendererState.Idle);

            // Records whether a page turn was posted before the target is reset below; a slide
            // back to zero offset has target None and reports false.
            boolean turned = targetDirection != TargetDirection.None;

            targetDirection = TargetDirection.None;
            animating = false;
            // locked is cleared here, so gestures that check it work again once the slide ends.
            locked = false;
            dragState = Drag.None;
            stopTransition(turned);
        }
    }


    @Override
    protected final void cancelDrag() {
        // Without an active drag, nothing changes.
        if (dragging) {
            // While a slide runs the copies are in use, so only the drag flags are cleared here;
            // finishAnimation releases the copies later.
            if (!animating) {
                // アニメーション用の、前・現在・次ページのレンダラブルの開放
                releaseTransitionPages();
            }
            dragging = false;
            scrolled = false;
        }
    }


    private final GestureHandler gestureHandler = new GestureHandler() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Touches during a slide or while locked are ignored but still reported as handled.
            if (!animating && !locked) {
                if (direction == PageTransitionDirectionEnum.Horizontal) {
                    // The touch is converted from screen to viewport coordinates on the active
                    // axis only, and startPoint and dragPoint begin equal.
                    startPoint.x = dragPoint.x = RenderUtils.convertXCoordinate(e.getX(), RendererConfig.getScreenRect(),
                            RendererConfig.getViewportRect());
                } else {
                    startPoint.y = dragPoint.y = RenderUtils.convertYCoordinate(e.getY(), RendererConfig.getScreenRect(),
                            RendererConfig.getViewportRect());
                }
                beginDrag(Drag.None);
            }

            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            boolean handled = false;

            if (!animating && !locked) {
                // An up with no drag, or a tap with no scroll, cancels the drag, ends the
                // transition without a turn and returns false.
                if (!dragging || !scrolled) {
                    // ドラッグ中でない場合、若しくは、ドラッグ後の位置がスタート地点と等しい場合
                    // ドラッグをキャンセル
                    cancelDrag();
                    stopTransition(false);
                } else {
                    // ドラッグ中の場合で、ドラッグ後の位置が、スタート地点と異なる場合

                    float offset;

                    if (direction == PageTransitionDirectionEnum.Horizontal) {

                        // The release offset becomes the slide's start, so the animation continues
                        // from where the finger left the group.
                        offset = group.offsetX();
                        // ドラッグ中の指の位置
                        startOffset.x = offset;
                    } else {
                        offset = group.offsetY();
                        // ドラッグ中の指の位置
                        startOffset.y = offset;
                    }

                    // Only the sign of the offset picks the result: even a 1 px drag left of the
                    // start turns forward. With a width of 1000 and a gap of 30, an offset of -200
                    // slides on to -1030 over 450 ms. onScroll holds the offset at zero toward a
                    // page that cannot be reached, so such a drag falls into the zero case.
                    if (offset > 0) {
                        if (direction == PageTransitionDirectionEnum.Horizontal) {
                            // 右方向にドラッグされている（戻る方向）
                            targetDirection = TargetDirection.Backward;
                            endOffset.x = currentPageRenderable.width() + getHorizontalGap();
                        } else {
                            // Vertically a positive offset turns forward, matching the next copy
                            // placed below the current one.
                            targetDirection = TargetDirection.Forward;
                            endOffset.y = currentPageRenderable.height() + getVerticalGap();
                        }
                        duration = 450L;
                    } else if (offset < -0) {
                        if (direction == PageTransitionDirectionEnum.Horizontal) {
                            // 左方向にドラッグされている（進む方向）
                            targetDirection = TargetDirection.Forward;
                            endOffset.x = -currentPageRenderable.width() - getHorizontalGap();
                        } else {
                            // 戻る方向
                            targetDirection = TargetDirection.Backward;
                            endOffset.y = -currentPageRenderable.height() - getVerticalGap();
                        }
                        duration = 450L;
                    } else {
                        // 移動の必要なし
                        endOffset.x = 0;
                        endOffset.y = 0;
                        targetDirection = TargetDirection.None;
                        duration = 450L;
                    }

                    // Target, offsets and duration are all set before the slide is requested.
                    requestStart();
                    handled = true;
                }
            }

            return handled;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {

            // Scroll events during a slide or while locked are ignored.
            if (!animating && !locked) {
                if (direction == PageTransitionDirectionEnum.Horizontal) {
                    dragPoint.x = RenderUtils.convertXCoordinate(e2.getX(), RendererConfig.getScreenRect(),
                            RendererConfig.getViewportRect());
                } else {
                    dragPoint.y = RenderUtils.convertYCoordinate(e2.getY(), RendererConfig.getScreenRect(),
                            RendererConfig.getViewportRect());
                }

                // moved属性で、Down後、Scrollされたかどうかを判定
                // Up時にスクロールされていない場合は、キャンセル
                if (!scrolled) {
                    // The first scroll after onDown moves the start point to the current finger
                    // position, so the group does not jump by the distance moved before scrolling
                    // was recognised.
                    if (direction == PageTransitionDirectionEnum.Horizontal) {
                        startPoint.x = dragPoint.x;
                    } else {
                        startPoint.y = dragPoint.y;
                    }
                    scrolled = true;
                }

                // ドラッグ時に、そのページが進めない、戻れないの場合、
                // ドラッグ始点以上に動かさないようにする
                if (direction == PageTransitionDirectionEnum.Horizontal) {
                    // Clamping dragPoint to startPoint gives a zero offset, so the group cannot be
                    // pulled toward a page that cannot be reached. For example, when
                    // canTurnBackward is false, a rightward drag stays at offset 0 while a
                    // leftward one still moves.
                    if (dragPoint.x > startPoint.x
                            && !state.documentController.canTurnBackward()) {
                        // 前のページへは戻れない
                        dragPoint.x = startPoint.x;
                    } else if (dragPoint.x < startPoint.x
                            && !state.documentController.canTurnForward()) {
                        // 次のページへは進めない
                        dragPoint.x = startPoint.x;
                    }
                } else {
                    // 縦方向
                    if (dragPoint.y > startPoint.y
                            && !state.documentController.canTurnForward()) {
                        // 次のページへは進めない
                        dragPoint.y = startPoint.y;
                    } else if (dragPoint.y < startPoint.y
                            && !state.documentController.canTurnBackward()) {
                        // 前のページへは戻れない
                        dragPoint.y = startPoint.y;
                    }
                }
                applyDragOffset(dragPoint);
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // The fling is reported as handled unless a slide is running or input is locked.
            boolean handled = true;


            if (!animating && !locked) {
                // A fling with no active drag only cancels; no slide is requested.
                if (!dragging) {
                    // ドラッグ中でなければ、キャンセル
                    cancelDrag();
                } else {
                    // The target starts as None, so any case below that fails its checks ends in
                    // the snap-back branch.
                    targetDirection = TargetDirection.None;

                    float offset;
                    if (direction == PageTransitionDirectionEnum.Horizontal) {
                        // ドラッグ中の指の位置
                        startOffset.x = offset = group.offsetX();
                        if (velocityX > 0) {
                            // いま右方向にドラッグされている（戻る方向）
                            if (offset >= 0 && state.documentController.canTurnBackward()) {
                                if (direction == PageTransitionDirectionEnum.Horizontal) {
                                    targetDirection = TargetDirection.Backward;
                                    endOffset.x = currentPageRenderable.width() + getHorizontalGap();
                                    duration = 333L;
                                }
                            }
                        } else if (velocityX < 0) {
                            // いま左方向にドラッグされている（進む方向）
                            if (offset <= 0 && state.documentController.canTurnForward()) {
                                targetDirection = TargetDirection.Forward;
                                endOffset.x = -currentPageRenderable.width() - getHorizontalGap();
                                duration = 333L;
                            }
                        }
                    } else {
                        // ドラッグ中の指の位置
                        startOffset.y = offset = group.offsetY();
                        // Vertically, a positive velocityY needs an offset of zero or less and
                        // slides to a negative end, mirroring the horizontal rule with the signs
                        // swapped.
                        if (velocityY > 0) {
                            // 戻る方向
                            if (offset <= 0 && state.documentController.canTurnBackward()) {
                                targetDirection = TargetDirection.Backward;
                                endOffset.y = -currentPageRenderable.height() - getVerticalGap();
                                duration = 333L;
                            }
                        } else if (velocityY < 0) {
                            // 進む方向
                            if (offset >= 0 && state.documentController.canTurnForward()) {
                                targetDirection = TargetDirection.Forward;
                                endOffset.y = currentPageRenderable.height() + getVerticalGap();
                                duration = 333L;
                            }
                        }
                    }

                    // With no turn chosen, the group slides back to zero offset over 333 ms.
                    if (targetDirection == TargetDirection.None) {
                        endOffset.x = 0;
                        endOffset.y = 0;
                        duration = 333L;
                    }

                    requestStart();
                }
            } else {
                handled = false;
            }

            return handled;
        }
    };

    @Override
    public GestureHandler getGestureHandler() {
        return gestureHandler;
    }


    @Override
    public boolean nextPage() {
        // Returns false and changes nothing when the document cannot turn forward.
        boolean accepted = false;

        // 次のページにめくらせる
        if (state.documentController.canTurnForward()) {
            // ドラッグのキャンセル
            dragging = false;
            scrolled = false;

            startOffset.set(0.0f, 0.0f);
            if (direction == PageTransitionDirectionEnum.Horizontal) {
                // The end offsets match a forward drag release: left by a width plus the gap
                // horizontally, or positive y by a height plus the gap vertically, both measured
                // on book.
                endOffset.set(-book.width() - getHorizontalGap(),
                        0.0f);
            } else {
                endOffset.set(
                        0.0f,
                        book.height() + getVerticalGap());
            }
            dragState = Drag.None;
            targetDirection = TargetDirection.Forward;
            duration = 333L;
            requestStart();
            accepted = true;
        }

        return accepted;
    }


    @Override
    public boolean previousPage() {
        boolean accepted = false;
        // Mirrors nextPage: returns false when there is no previous page, and otherwise slides the
        // opposite way over 333 ms.
        if (state.documentController.canTurnBackward()) {
            dragging = false;
            scrolled = false;

            // 前のページにめくらせる
            startOffset.set(0.0f, 0.0f);
            if (direction == PageTransitionDirectionEnum.Horizontal) {
                endOffset.set(book.width() + getHorizontalGap(), 0.0f);
            } else {
                endOffset.set(0.0f, (-book.height() - getVerticalGap()));
            }
            dragState = Drag.None;
            targetDirection = PageTransitionAnimation.TargetDirection.Backward;
            duration = 333L;
            requestStart();
            accepted = true;
        }
        return accepted;
    }

    @Override
    public boolean supportsDrag() {
        return true;
    }

}
