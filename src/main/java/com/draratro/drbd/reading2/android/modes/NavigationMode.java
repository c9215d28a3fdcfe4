package com.draratro.drbd.reading2.android.modes;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingState;
import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.interfaces.IPageTransitionListener;
import com.draratro.drbd.reading2.android.modes.navigation.animation.PageTransitionAnimation;
import com.draratro.drbd.reading2.android.modes.navigation.animation.PageTransitionAnimationFactory;
import com.draratro.drbd.reading2.android.renderables.BookRenderable;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;

/**
 * Navigation mode are used to enter the page via a page transition animation.
 * 
 */
public class NavigationMode extends AbstractMode {
    private static final String TAG = NavigationMode.class.getSimpleName();

    private ReadingEnums.PageTransitionEnum transitionType;
    private PageTransitionAnimation transitionAnimation;

    /**
     * Every stop, cancelled or not, ends navigation.
     */
    private IPageTransitionListener transitionListener = new IPageTransitionListener() {
        @Override
        public void onStartEvent() {
        }

        @Override
        public void onStopEvent(boolean cancelled) {
            // leave this mode once the transition has stopped
            exitMode();
        }
    };

    /**
     * Does nothing when the type is unchanged. The field starts null, so the first call always
     * builds an animation. The old animation is destroyed before its replacement is created.
     */
    private void applyTransitionType(ReadingEnums.PageTransitionEnum transitionType) {
        PageTransitionAnimation animation;

        if (transitionType == this.transitionType)
            return;

        if (this.transitionAnimation != null) {
            this.transitionAnimation.destroy();
            this.transitionAnimation = null;
        }

        this.transitionType = transitionType;

        animation = PageTransitionAnimationFactory.create(transitionType, this.readingState);
        // Stop events arrive through the reading state's handler, so readingState must be set
        // first; initialize calls super before this.
        animation.setListener(this.transitionListener, this.readingState.getHandler());

        this.transitionAnimation = animation;
    }

    @Override
    public void detach() {
        super.detach();
        if (this.transitionAnimation != null)
            this.transitionAnimation.destroy();
    }

    /**
     * Enter an animation of mode change.
     * 
     * @param bookRenderable the book's renderable.
     */
    @Override
    public void enterMode(final BookRenderable bookRenderable) {
        // The renderable and the cleared group must be in place before enterTransition fills
        // modeRenderables. The mode is marked active last.
        this.bookRenderable = bookRenderable;
        this.modeRenderables.clear();
        this.transitionAnimation.enterTransition(this.bookRenderable, this.modeRenderables);
        super.enterMode(bookRenderable);
    }

    /**
     * Enter navigation through drag.
     * 
     * @param e1 The start point of the drag.
     * @param e2 The end point of the drag.
     * @param distanceX The distance along X axis that has been scrolled since
     *            the last call to onScroll. This is NOT the distance between
     *            e1 and e2.
     * @param distanceY The distance along Y axis that has been scrolled since
     *            the last call to onScroll. This is NOT the distance between
     *            e1 and e2.
     * 
     * @return true if this event is consumed.
     */
    public boolean enterThroughDrag(
            MotionEvent e1, 
            MotionEvent e2, 
            float distanceX, 
            float distanceY) {
        boolean consumed = false;
        // Null events are left unconsumed without exiting the mode, unlike the other failure
        // paths.
        if (e1 == null || e2 == null) {
            consumed = false;
        }
        else if (this.transitionAnimation.supportsDrag() && this.transitionAnimation.getGestureHandler().onDown(e1)) {
            consumed = true;
        }
        else {
            // exit if no proper animation can be performed.
            exitMode();
        }
        return consumed;
    }

    /**
     * Enter navigation through Fling.
     * 
     * @param e1 The move start MotionEvent.
     * @param e2 The move end MotionEvent.
     * @param velocityX The velocity of this fling measured in pixels per
     *            second along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per
     *            second along the y axis.
     * 
     * @return true if this event is consumed.
     */
    public boolean enterThroughFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        boolean consumed = false;
        if (e1 == null || e2 == null) {
            consumed = false;
        }
        else {
            // Thresholds: horizontal speed above 200 px/s, vertical drift under 300 px, horizontal
            // travel over 50 px. For example, x moving from 400 to 300 travels 100, which turns to
            // the next page. Moving from 300 to 400 turns to the previous page.
            if (Math.abs(velocityX) > 200) {
                if (Math.abs(e1.getY() - e2.getY()) < 300) {
                    // horizontal fling -> page turning.
                    if (e1.getX() - e2.getX() > 50) {
                        consumed = this.transitionAnimation.nextPage();
                    } else if (e2.getX() - e1.getX() > 50) {
                        consumed = this.transitionAnimation.previousPage();
                    }

                }
            }
            // not consumed, simply exit this mode.
            if (!consumed) {
                exitMode();
            }
        }
        return consumed;
    }

    /**
     * Enter navigation through SingleTapConfirmed.
     * 
     * @param e The down motion event of the tap
     *
     * @return true if this event is consumed.
     */
    public boolean enterThroughSingleTapConfirmed(MotionEvent e) {
        boolean consumed = false;
        if (e == null) {
           consumed = false;
        }
        else {
            ReadingEnums.PageTransitionDirectionEnum pageTransitionDirection = 
                    (ReadingEnums.PageTransitionDirectionEnum)
                    this.readingState.settings.getPageTransitionDirectionSetting().getValue();
            // Any other direction value leaves consumed false, so the mode exits.
            if (pageTransitionDirection == ReadingEnums.PageTransitionDirectionEnum.Horizontal) {

                // For example, a width of 1080 gives midX = 540. A tap exactly at 540 turns to the
                // next page.
                float midX = RendererConfig.getScreenRect().width() / 2f;

                if (e.getX() < midX) {
                    consumed = this.transitionAnimation.previousPage();
                } else if (e.getX() >= midX) {
                    consumed = this.transitionAnimation.nextPage();
                }

            } else if (pageTransitionDirection == ReadingEnums.PageTransitionDirectionEnum.Vertical) {

                float midY = RendererConfig.getScreenRect().height() / 2f;

                if (e.getY() < midY) {
                    consumed = this.transitionAnimation.previousPage();
                } else if (e.getY() >= midY) {
                    consumed = this.transitionAnimation.nextPage();
                }
            }
            // not consumed, simply exit this mode.
            if (!consumed) {
                exitMode();
            }
        }
        return consumed;
    }

    
    /**
     * Exit this mode.
     */
    @Override
    public void exitMode() {
        // Runs first, so with no handler the exit listener fires before exitTransition.
        super.exitMode();
        this.transitionAnimation.exitTransition();
    }
    
    /**
     * Get the gesture handler for the current mode.
     * 
     * @return the GestureHandler for this mode.
     */
    @Override
    public GestureHandler getGestureHandler() {
        return this.transitionAnimation.getGestureHandler();
    }

    
    /**
     * Get mode type.
     */
    @Override
    public ReadingEnums.ReadingModeEnum getType() {
        return ReadingEnums.ReadingModeEnum.Navigation;
    }
    
    /**
     * initialize reading mode layer.
     */
    @Override
    public void initialize(ReadingState state) {
        super.initialize(state);

        // Every initialize call registers another listener. Later setting changes swap the
        // animation through applyTransitionType.
        state.settings.getPageTransitionSetting().registerListener(new SettingListener() {
            @Override
            public void onValueChanged(Setting setting, boolean immediate) {
                applyTransitionType((ReadingEnums.PageTransitionEnum) setting.getValue());
            }
        });

        // Starts with None whatever the setting currently holds. Only later changes arrive through
        // the listener.
        applyTransitionType(ReadingEnums.PageTransitionEnum.None);
    }

    /**
     * Consume and process hardware key input.
     * 
     * @param keyCode keyCode of the hardware key.
     * @param event Key event of the hardware key.
     * @return true if event is handled by the controls.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys' down events are consumed so that onKeyUp handles them.
        return ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP));
    }

    /**
     * Process a hardware key input.
     * 
     * @param keyCode keyCode of the hardware key.
     * @param event Key event of the hardware key.
     * @return true if event is handled by navigation.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = true;
        // Volume down turns back and volume up turns forward. A turn that fails exits the mode,
        // but the key still counts as consumed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!this.transitionAnimation.previousPage()) {
                exitMode();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (!this.transitionAnimation.nextPage()) {
                exitMode();
            }
        } else {
            consumed = false;
        }
        return consumed;
    }
}
