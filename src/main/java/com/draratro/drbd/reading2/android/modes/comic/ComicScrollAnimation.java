package com.draratro.drbd.reading2.android.modes.comic;

import android.os.SystemClock;

import com.draratro.drbd.reading2.android.ReadingRenderer;
import com.draratro.drbd.reading2.android.ReadingRenderer$RendererState;
import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.animation.easing.SineEasingFunction;
import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;
import com.draratro.drbd.reading2.android.interfaces.IRendererListener;
import com.draratro.drbd.reading2.android.modes.zoom.IZoomController;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class is responsible for handling the animation stuff for comics. Its
 * two main tasks are (1) to animate scrolling when the user performs a "fling"
 * (throws the image in a certain direction), and (2) to animate a slide from a
 * start position to a target position.
 * 
 * The fling animation is an inertially damped movement with a timing which
 * lasts longer at higher initial velocities. The slide animation on the other
 * hand uses a smooth interpolation of position and always accomplishes
 * the slide in the same time.
 */
public class ComicScrollAnimation {
    /** Set to true as soon as an animation is running */
    boolean animating;

    /** The time of the animation */
    long duration;

    /** An optional callback for animation end */
    Runnable endCallback;

    /** The final scroll position (X-axis) */
    float endX;

    /** The final scroll position (Y-axis) */
    float endY;

    /** This easing function is used for interpolating the slide animation */
    IEasingFunction easing;

    /** Reference to the zoom controller */
    IZoomController zoomController;

    /** Reference to the renderer */
    ReadingRenderer renderer;

    /** The starting point of the animation (X-axis) */
    float startX;

    /** The starting point of the animation (Y-axis) */
    float startY;

    /** The start time of the animation */
    long startTime;

    /** The scroll type (will be fling or slide) */
    ScrollType scrollType;

    /**
     * The listener for rendering frames. It performs the animation work.
     */
    IRendererListener rendererListener = new IRendererListener() {

        @Override
        public void onAfterDrawFrame(GL10 gl, EnumSet options) {
        }

        @Override
        public void onBeforeDrawFrame(GL10 gl, EnumSet options) {
            if (animating) {
                // Elapsed milliseconds since the enqueued start task ran; uptimeMillis is
                // monotonic, so this never goes negative.
                long currTime = SystemClock.uptimeMillis() - startTime;

                /*
                 * Check whether the animation has reached its final state. End
                 * it and possibly spawn the end callback in case the animation
                 * duration was exceeded
                 */
                if (currTime > duration) {
                    // The last frame applies the stored end position directly, so the result does
                    // not depend on how close the previous frame's interpolation came to it.
                    if (scrollType == ScrollType.Fling) {
                        zoomController.setOffset(endX, endY, false);
                    } else if (scrollType == ScrollType.Slide) {
                        zoomController.setOffset(endX, endY, true);
                    }
                    // Clearing animating before the callback runs lets the callback call start()
                    // again, because start() ignores calls while animating is true.
                    renderer.unregisterRendererListener(rendererListener);
                    animating = false;
                    renderer.setState(ReadingRenderer$RendererState.Idle);
                    if (endCallback != null) {
                        endCallback.run();
                    }
                } else {
                    // Perform the animation for the current point in time
                    double time = (double) currTime / (double) duration;
                    if (scrollType == ScrollType.Fling) {
                        // Ease-out quartic: x = 1 - (1 - t)^4, e.g. t = 0.5 gives 0.9375. Its
                        // slope at t = 0 is 4, which is why setupFling divides speed by 4.
                        double x = 1 - Math.pow(1 - time, 4);
                        float curPosX = computeFlingX(x);
                        float curPosY = computeFlingY(x);
                        zoomController.setOffset(curPosX, curPosY, false);
                    } else if (scrollType == ScrollType.Slide) {
                        // Slides follow the sine easing curve, while flings use the fixed quartic
                        // above.
                        float t = easing.compute((float) time);
                        float posX = startX + t * (endX - startX);
                        float posY = startY + t * (endY - startY);
                        zoomController.setOffset(posX, posY, true);
                    }
                }
            }
        }

    };

    /**
     * unitX and unitY form the unit direction of the fling; speed is the total travel distance,
     * not a velocity.
     */
    private double unitY;

    private double speed;

    private double unitX;

    /**
     * Instantiates a new comic scroll animation.
     * 
     * @param zoomController
     *            The {@link IZoomController} whose offset is changed during
     *            the animation
     * @param renderer
     *            The {@link ReadingRenderer} in order to register the rendering
     *            listener
     */
    public ComicScrollAnimation(IZoomController zoomController,
            ReadingRenderer renderer) {
        this.zoomController = zoomController;
        this.renderer = renderer;
        this.easing = new SineEasingFunction();
    }

    /** Computes the future X position of the image frame for a flinged object */
    final float computeFlingX(double time) {
        // speed is converted from screen width to viewport units, then scaled by the eased
        // progress and the X direction.
        return (float) (startX + RenderUtils.convertWidth((float) speed,
                RendererConfig.getScreenRect(), RendererConfig
                        .getViewportRect())
                * time * unitX);
    }

    /** Computes the future Y position of the image frame for a flinged object */
    final float computeFlingY(double time) {
        // Y uses -speed, so the Y displacement has the opposite sign to screenSpeedY.
        return (float) (startY + RenderUtils.convertHeight((float) -speed,
                RendererConfig.getScreenRect(), RendererConfig
                        .getViewportRect())
                * time * unitY);
    }

    /**
     * Aborts the currently running animation. This method will do nothing for a
     * "slide" animation since they shouldn't be aborted
     */
    public void abort() {
        // Only flings can be aborted. The offset stays where the last frame put it, and no end
        // callback runs.
        if (animating && scrollType != ScrollType.Slide) {
            animating = false;
            renderer.setState(ReadingRenderer$RendererState.Idle);
            renderer.unregisterRendererListener(rendererListener);
        }
    }

    /**
     * Returns the final scroll position (X axis)
     * 
     * @return The final scroll position
     */
    public float getEndX() {
        return endX;
    }

    /**
     * Returns the final scroll position (Y axis)
     * 
     * @return The final scroll position
     */
    public float getEndY() {
        return endY;
    }

    /**
     * Returns the current starting position (X axis)
     * 
     * @return The starting position
     */
    public float getStartX() {
        return startX;
    }

    /**
     * Returns the current starting position (Y axis)
     * 
     * @return The starting position
     */
    public float getStartY() {
        return startY;
    }

    /**
     * Returns true while an animation is running
     * 
     * @return true if animating, false otherwise
     */
    public boolean isAnimating() {
        return animating;
    }

    /**
     * This should be called prior to {@link #start()} in order to have the fling
     * animation configured
     * 
     * @param surfaceSpeedX
     *            The X start position of the fling
     * @param surfaceSpeedY
     *            The Y start position of the fling
     * @param screenSpeedX
     *            The X speed of the fling
     * @param screenSpeedY
     *            The Y speed of the fling
     */
    public void setupFling(float surfaceSpeedX, float surfaceSpeedY, float screenSpeedX, float screenSpeedY) {
        this.scrollType = ScrollType.Fling;

        // scaledSpeed is the magnitude of the screen velocity; the unit vector below divides by
        // it.
        double scaledSpeed = Math.hypot(screenSpeedX, screenSpeedY);

        unitY = screenSpeedY / scaledSpeed;
        unitX = screenSpeedX / scaledSpeed;

        startX = surfaceSpeedX;
        startY = surfaceSpeedY;

        /*
         * The duration grows with the cube root of the fling speed
         */
        duration = (int) Math.round(50 * Math.pow(Math.abs(scaledSpeed), 1 / (double) 3));

        // Travel distance. At t = 0 the quartic's rate is 4/duration per ms, so dividing by 4 and
        // by 1000 makes the starting rate scaledSpeed per second. Example: speed 1000 gives
        // duration round(50 * 10) = 500 ms and 1000 * 500 / 4 / 1000 = 125 units of travel.
        speed = scaledSpeed * duration / 4 / 1000;

        /*
         * Now compute the end points based on where the image will be after the
         * animation has finished
         */
        endX = computeFlingX(1);
        endY = computeFlingY(1);

        // Flings have no end callback; this clears one left over from an earlier slide.
        endCallback = null;
    }

    /**
     * This should be called prior to {@link #start()} in order to have the move
     * animation configured
     * 
     * @param sourceX
     *            The start X position
     * @param sourceY
     *            The start Y position
     * @param targetX
     *            The end X position
     * @param targetY
     *            The end Y position
     * @param endCallback
     *            A callback which should be notified of the end of the slide
     *            animation
     */
    public void setupSlide(float sourceX, float sourceY, float targetX, float targetY,
            Runnable endCallback) {
        this.scrollType = ScrollType.Slide;
        startX = sourceX;
        startY = sourceY;
        endX = targetX;
        endY = targetY;
        // Slides always take 333 ms, whatever the distance.
        this.duration = 333; // transition time in ms.
        this.endCallback = endCallback;
    }

    /**
     * Starts the animation. It is configured using either the {@link #setupFling(float, float, float, float)} or the
     * {@link #setupSlide(float, float, float, float, Runnable)} method prior to calling {@link #start()}.
     */
    public void start() {
        // A start() call while animating is ignored.
        if (!animating) {

            // Without a duration there is nothing to animate; jump straight
            // to the end position
            if (duration == 0) {
                // Only a fling with speed below about 1e-6 rounds to a duration of 0; slides
                // always have 333 ms.
                zoomController.setOffset(endX, endY, true);
            } else {
                renderer.setState(ReadingRenderer$RendererState.Animating);
                // animating, the listener and startTime are set together inside the enqueued task,
                // so frame timing counts from when that task runs.
                renderer.enqueue(new Runnable() {
                    public void run() {
                        animating = true;
                        renderer.registerRendererListener(rendererListener);
                        startTime = SystemClock.uptimeMillis();
                        renderer.requestRender();
                    }
                });
            }
        }
    }

    /** Enumeration describing the different scroll types supported by this class */
    enum ScrollType {
        Fling, Slide
    }
}
