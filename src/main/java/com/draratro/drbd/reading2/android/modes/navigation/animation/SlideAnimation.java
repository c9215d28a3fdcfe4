package com.draratro.drbd.reading2.android.modes.navigation.animation;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.draratro.drbd.reading2.android.ReadingEnums.PageTransitionDirectionEnum;
import com.draratro.drbd.reading2.android.ReadingRenderer.RendererState;
import com.draratro.drbd.reading2.android.ReadingState;
import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.animation.easing.SineEasingFunction;
import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.modes.GestureHandler;
import com.draratro.drbd.reading2.android.renderables.BookRenderable;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

/**
 * Slides a group of page copies along one axis: the previous page sits before the current one and
 * the next page after it, each one gap away. A drag moves the group with the finger. A release or
 * fling animates the group either a full page plus one gap, which turns the page, or back to
 * offset 0.
 */
public class SlideAnimation extends PageTransitionAnimation {
    private static final String TAG = SlideAnimation.class.getSimpleName();

    private final boolean reversed = false;
    private final boolean bounceEnabled = false;
    private final boolean clampEnabled = true;

    private BookRenderable previousPageRenderable;
    private BookRenderable nextPageRenderable;

    private int counter = 0;
    BookRenderable currentPageRenderable;
    private IEasingFunction easingFunction;


    public SlideAnimation(ReadingState state) {
        super(state);


        easingFunction = new SineEasingFunction();
    }


    /**
     * ドラッグ時のオフセットを設定する。
     */
    private void applyDragOffset(PointF point) {
        // Only the active axis moves. The offset is the finger position minus startPoint, so it is
        // 0 at the drag start.
        if (dragging) {
            if (direction == PageTransitionDirectionEnum.Horizontal) {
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
     * The gap is 3% of the viewport width; a width of 1080 gives 32.4. abs keeps the gap
     * non-negative, so it always widens the spacing.
     */
    static float getHorizontalGap() {
        return Math.abs(RendererConfig.getViewportRect().width() * 0.03f);
    }

    static float getVerticalGap() {
        return Math.abs(RendererConfig.getViewportRect().height() * 0.03f);
    }

    /**
     * アニメーション用に使う前・現在・次ページのレンダラブルを用意する。
     */
    private void prepareTransitionPages() {
        // The flag lets a drag followed by a transition reuse the same copies instead of
        // rebuilding them mid-slide.
        if (!transitionPagesPrepared) {

            transitionPagesPrepared = true;
            // 現在のページ
            currentPageRenderable = pageRenderable.createCopy();

            currentPageRenderable.setPageGroupModel(
                    new PageGroupModel(state.documentController.getState()
                            .getPagesCurrent()), state.getHandler());

            // 直前のページ
            previousPageRenderable = pageRenderable.createCopy();
            previousPageRenderable.setPageGroupModel(
                    new PageGroupModel(state.documentController.getState()
                            .getPagesPrevious()), state.getHandler());

            // Horizontally, the previous page lies to the left, with its right edge one gap left
            // of the current page's left edge.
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
                // In this vertical layout top is greater than bottom. The previous page sits above
                // the current one, with its bottom one gap above the current page's top.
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
            nextPageRenderable = pageRenderable.createCopy();
            nextPageRenderable.setPageGroupModel(
                    new PageGroupModel(state.documentController.getState()
                            .getPagesNext()), state.getHandler());


            // Horizontally, the next page lies to the right, with its left edge one gap right of
            // the current page's right edge.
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

            // The group is emptied first, so it holds only the three copies during the slide.
            synchronized (group) {
                group.clear();
                group.add(previousPageRenderable);
                group.add(nextPageRenderable);
                group.add(currentPageRenderable);
                group.remove(pageRenderable);

                state.renderer.registerRendererListener(rendererListener);
            }

            group.invalidate();
        }
    }

    /**
     * アニメーション用に使っていたレンダラブルを開放する。
     */
    private void releaseTransitionPages() {
        if (transitionPagesPrepared) {

            state.renderer.unregisterRendererListener(rendererListener);

            state.renderer.setState(RendererState.Idle);

            // The original page goes back in before the copies are removed, so the group is never
            // left without a page.
            synchronized (group) {
                // グループを元のページに戻す
                group.add(pageRenderable);
                group.remove(previousPageRenderable);
                group.remove(nextPageRenderable);
                group.remove(currentPageRenderable);
            }

            group.invalidate();

            // The copies drop their page group models, and the fields are nulled so the next
            // prepare builds fresh copies.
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

            // Resetting every drag and transition flag here means that both finishTransition and
            // cancelDrag leave the animation ready for the next gesture.
            dragState = Drag.None;
            dragging = false;
            transitionRunning = false;

            transitionPagesPrepared = false;
        }
    }

    @Override
    protected final void startTransition() {
        if (!transitionRunning) {
            transitionRunning = true;
            // cancelDrag runs after transitionRunning is set, so it only clears the drag flags and
            // keeps any copies a drag already prepared for the slide.
            cancelDrag();
            super.startTransition();
            state.renderer.setState(RendererState.Animating);
            // アニメーション用の、前・現在・次ページのレンダラブルを用意
            prepareTransitionPages();
            // ページ位置を変更
            if (targetDirection == TargetDirection.Backward) {
                // The copies were built before the turn is posted, so they come from the page set
                // as it was before turnPage runs on the handler.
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
            // The clock starts after preparation, so the first frame below has a delta near 0.
            startTimeMillis = SystemClock.uptimeMillis();

            updateTransitionFrame();
        }
    }

    @Override
    protected final void startDrag(Drag dragState) {
        if (!dragging) {
            dragging = true;
            this.dragState = dragState;
            // A drag starts at 333 ms. A release in onUp replaces this with 450 ms, while a fling
            // keeps 333 ms.
            durationMillis = 333L;
            // アニメーション用の、前・現在・次ページのレンダラブルを用意
            prepareTransitionPages();
            // startPoint is the offset origin, so this applies offset 0 and shows the copies in
            // place.
            applyDragOffset(startPoint);
        }
    }

    @Override
    protected final void updateTransitionFrame() {
        if (transitionRunning) {

            float offset;
            long delta = SystemClock.uptimeMillis() - startTimeMillis;

            // The frame that reaches durationMillis finishes instead of drawing, so progress stays
            // in [0, 1). For example, 225 ms into 450 ms gives a progress of 0.5.
            if (delta >= durationMillis) {
                finishTransition();
                return;
            }

            float progress = (float) delta / durationMillis;

            if (direction == PageTransitionDirectionEnum.Horizontal) {
                float delta1 = endOffset.x - startOffset.x;
                // Example: with startOffset.x -200 and endOffset.x -1030, delta1 is -830, so the
                // offset eases from -200 toward -1030.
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
    protected final void finishTransition() {
        if (transitionRunning) {
            // トランジション用ページの開放
            releaseTransitionPages();

            state.renderer.setState(RendererState.Idle);

            // This is read before targetDirection is cleared, and reports whether a turn was
            // requested.
            boolean turned = targetDirection != TargetDirection.None;

            targetDirection = TargetDirection.None;
            transitionRunning = false;
            transitionLocked = false;
            dragState = Drag.None;
            super.onTransitionFinished(turned);
        }
    }


    @Override
    protected final void cancelDrag() {
        if (dragging) {
            // While a transition runs, the copies are still in use, so only the flags are cleared.
            if (!transitionRunning) {
                // アニメーション用の、前・現在・次ページのレンダラブルの開放
                releaseTransitionPages();
            }
            dragging = false;
            moved = false;
        }
    }


    private final GestureHandler gestureHandler = new GestureHandler() {

        @Override
        public boolean onDown(MotionEvent e) {
            if (!transitionRunning && !transitionLocked) {
                if (direction == PageTransitionDirectionEnum.Horizontal) {
                    // startPoint and dragPoint start out equal. The first scroll rebases
                    // startPoint.
                    startPoint.x = dragPoint.x = RenderUtils.convertXCoordinate(e.getX(), RendererConfig.getScreenRect(),
                            RendererConfig.getViewportRect());
                } else {
                    startPoint.y = dragPoint.y = RenderUtils.convertYCoordinate(e.getY(), RendererConfig.getScreenRect(),
                            RendererConfig.getViewportRect());
                }
                startDrag(Drag.None);
            }

            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            // true only when an animation was started.
            boolean handled = false;

            if (!transitionRunning && !transitionLocked) {
                // A touch with no drag, or with no scroll after the down, snaps back without
                // turning.
                if (!dragging || !moved) {
                    // ドラッグ中でない場合、若しくは、ドラッグ後の位置がスタート地点と等しい場合
                    // ドラッグをキャンセル
                    cancelDrag();
                    settle(false);
                } else {
                    // ドラッグ中の場合で、ドラッグ後の位置が、スタート地点と異なる場合

                    float offset;

                    if (direction == PageTransitionDirectionEnum.Horizontal) {

                        offset = group.offsetX();
                        // ドラッグ中の指の位置
                        startOffset.x = offset;
                    } else {
                        offset = group.offsetY();
                        // ドラッグ中の指の位置
                        startOffset.y = offset;
                    }

                    // The sign of the offset picks the turn. Horizontally, a positive offset
                    // reveals the previous page on the left; vertically, it reveals the next page
                    // below. endOffset is a full page plus one gap, so the revealed page lands
                    // where the current one was: a width of 1000 and a gap of 30 give 1030.
                    if (offset > 0) {
                        if (direction == PageTransitionDirectionEnum.Horizontal) {
                            // 右方向にドラッグされている（戻る方向）
                            targetDirection = TargetDirection.Backward;
                            endOffset.x = currentPageRenderable.width() + getHorizontalGap();
                        } else {
                            targetDirection = TargetDirection.Forward;
                            endOffset.y = currentPageRenderable.height() + getVerticalGap();
                        }
                        durationMillis = 450L;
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
                        durationMillis = 450L;
                    } else {
                        // 移動の必要なし
                        endOffset.x = 0;
                        endOffset.y = 0;
                        // An offset of exactly 0 animates back to the origin without a turn.
                        targetDirection = TargetDirection.None;
                        durationMillis = 450L;
                    }

                    startAnimation();
                    handled = true;
                }
            }

            return handled;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {

            if (!transitionRunning && !transitionLocked) {
                if (direction == PageTransitionDirectionEnum.Horizontal) {
                    dragPoint.x = RenderUtils.convertXCoordinate(e2.getX(), RendererConfig.getScreenRect(),
                            RendererConfig.getViewportRect());
                } else {
                    dragPoint.y = RenderUtils.convertYCoordinate(e2.getY(), RendererConfig.getScreenRect(),
                            RendererConfig.getViewportRect());
                }

                // moved属性で、Down後、Scrollされたかどうかを判定
                // Up時にスクロールされていない場合は、キャンセル
                if (!moved) {
                    if (direction == PageTransitionDirectionEnum.Horizontal) {
                        // The first scroll rebases the start to the finger's current position, so
                        // the distance covered before scrolling began is never applied as an
                        // offset.
                        startPoint.x = dragPoint.x;
                    } else {
                        startPoint.y = dragPoint.y;
                    }
                    moved = true;
                }

                // ドラッグ時に、そのページが進めない、戻れないの場合、
                // ドラッグ始点以上に動かさないようにする
                if (direction == PageTransitionDirectionEnum.Horizontal) {
                    // Clamping dragPoint to startPoint holds the offset at 0 toward a page that
                    // cannot be reached, so a release there ends with TargetDirection.None.
                    // Vertically, a larger y means forward, which matches the next page lying
                    // below.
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
            // false only while a transition runs or is locked.
            boolean handled = true;


            if (!transitionRunning && !transitionLocked) {
                if (!dragging) {
                    // ドラッグ中でなければ、キャンセル
                    cancelDrag();
                } else {
                    // None stays unless the fling agrees with the side already dragged and the
                    // turn is possible. Otherwise the group returns to 0 over 333 ms.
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
                                    durationMillis = 333L;
                                }
                            }
                        } else if (velocityX < 0) {
                            // いま左方向にドラッグされている（進む方向）
                            if (offset <= 0 && state.documentController.canTurnForward()) {
                                targetDirection = TargetDirection.Forward;
                                endOffset.x = -currentPageRenderable.width() - getHorizontalGap();
                                durationMillis = 333L;
                            }
                        }
                    } else {
                        // ドラッグ中の指の位置
                        startOffset.y = offset = group.offsetY();
                        // A positive velocityY is paired with a non-positive offset, the reverse
                        // of the horizontal rule.
                        if (velocityY > 0) {
                            // 戻る方向
                            if (offset <= 0 && state.documentController.canTurnBackward()) {
                                targetDirection = TargetDirection.Backward;
                                endOffset.y = -currentPageRenderable.height() - getVerticalGap();
                                durationMillis = 333L;
                            }
                        } else if (velocityY < 0) {
                            // 進む方向
                            if (offset >= 0 && state.documentController.canTurnForward()) {
                                targetDirection = TargetDirection.Forward;
                                endOffset.y = currentPageRenderable.height() + getVerticalGap();
                                durationMillis = 333L;
                            }
                        }
                    }

                    if (targetDirection == TargetDirection.None) {
                        endOffset.x = 0;
                        endOffset.y = 0;
                        durationMillis = 333L;
                    }

                    startAnimation();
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
        boolean accepted = false;

        // 次のページにめくらせる
        if (state.documentController.canTurnForward()) {
            // ドラッグのキャンセル
            dragging = false;
            moved = false;

            // Turns started here always begin from offset 0. The drag flags are cleared directly,
            // so cancelDrag in startTransition releases nothing.
            startOffset.set(0.0f, 0.0f);
            if (direction == PageTransitionDirectionEnum.Horizontal) {
                endOffset.set(-pageRenderable.width() - getHorizontalGap(),
                        0.0f);
            } else {
                // A vertical forward turn moves the group by height plus gap, the same as onUp for
                // a positive offset.
                endOffset.set(
                        0.0f,
                        pageRenderable.height() + getVerticalGap());
            }
            dragState = Drag.None;
            targetDirection = TargetDirection.Forward;
            durationMillis = 333L;
            startAnimation();
            accepted = true;
        }

        return accepted;
    }


    @Override
    public boolean previousPage() {
        boolean accepted = false;
        if (state.documentController.canTurnBackward()) {
            dragging = false;
            moved = false;

            // 前のページにめくらせる
            startOffset.set(0.0f, 0.0f);
            if (direction == PageTransitionDirectionEnum.Horizontal) {
                endOffset.set(pageRenderable.width() + getHorizontalGap(), 0.0f);
            } else {
                // A vertical backward turn mirrors nextPage with a negative offset.
                endOffset.set(0.0f, (-pageRenderable.height() - getVerticalGap()));
            }
            dragState = Drag.None;
            targetDirection = PageTransitionAnimation.TargetDirection.Backward;
            durationMillis = 333L;
            startAnimation();
            accepted = true;
        }
        return accepted;
    }

    @Override
    public boolean supportsDrag() {
        return true;
    }

}
