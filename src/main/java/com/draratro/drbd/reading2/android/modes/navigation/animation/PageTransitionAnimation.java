package com.draratro.drbd.reading2.android.modes.navigation.animation;

import android.graphics.PointF;
import android.os.Handler;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingRenderer$RendererState;
import com.draratro.drbd.reading2.android.ReadingState;
import com.draratro.drbd.reading2.android.Utility;
import com.draratro.drbd.reading2.android.interfaces.IPageTransitionListener;
import com.draratro.drbd.reading2.android.interfaces.IRendererListener;
import com.draratro.drbd.reading2.android.modes.GestureHandler;
import com.draratro.drbd.reading2.android.renderables.BookRenderable;
import com.draratro.drbd.reading2.android.renderables.RenderableGroup;
import com.draratro.drbd.reading2.android.utils.EventListener;
import com.draratro.drbd.reading2.android.utils.Logger;

import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

/**
 * Abstract class that contains a page transition animation.
 *
 */
public abstract class PageTransitionAnimation {

    private static final String TAG = PageTransitionAnimation.class.getSimpleName();

    protected boolean transitionActive = false;
    

    // reference to rendering group that is animated
    protected BookRenderable book;
    /**
     * Created once and kept for the object's lifetime; enterTransition clears and refills it
     * rather than replacing it.
     */
    protected final RenderableGroup group;

    
    // Reference to the reading state
    protected ReadingState state;

    protected final PointF dragOrigin = new PointF();
    
    // Direction of the transition
    protected ReadingEnums.PageTransitionDirectionEnum direction = ReadingEnums.PageTransitionDirectionEnum.Horizontal;  

    // Controls transition state
    protected boolean transitionStarted = false;
    protected boolean dragging = false;
    protected Drag dragState = Drag.None;
    /**
     * -1 means no pointer is tracked.
     */
    protected int activePointerId = -1;    
    protected final PointF startPoint = new PointF();
    protected final PointF lastPoint = new PointF();
    protected final PointF currentPoint = new PointF();      

    protected boolean animating = false;
    protected boolean transitionPending = false;    
    protected final PointF peelPoint = new PointF();
    protected final PointF anchorPoint = new PointF();
    // start and end values of the running animation
    protected final PointF fromPoint = new PointF();
    protected final PointF toPoint = new PointF();
    // set while no gesture may start a transition
    protected boolean locked = false;
    // set once a drag has moved
    protected boolean scrolled = false;

    protected long startTime;
    /**
     * Default is 333 ms. Change it through setAnimationDuration.
     */
    protected long duration = 333; // ms
    protected TargetDirection targetDirection = TargetDirection.None;


    // Listener for transition animation events
    private EventListener eventListener = null;
    
    
    /**
     * Renderer listener that draws the transition and updates the animation
     */
    protected IRendererListener rendererListener = new IRendererListener() {

        @Override
        public void onBeforeDrawFrame(GL10 gl, EnumSet pageFlipState) {
            // The frame is drawn from the current state first. Only then is the animation
            // advanced, so each change shows on the next frame.
            draw(gl, pageFlipState);

            if (animating) {
                updateAnimation();
            }
        }

        @Override
        public void onAfterDrawFrame(GL10 gl, EnumSet pageFlipState) {
            // Runs after every frame, whether or not an animation is in progress.
            restoreVisibility();
        }
    };


    public PageTransitionAnimation(ReadingState state) {
        this.state = state;
        group = new RenderableGroup();
    }


    /**
     * Draws the transition. 
     * The default implementation does nothing. Subclasses should override it.
     */
    protected void draw(GL10 gl, EnumSet pageFlipState) {
    }
    

    /**
     * Updates internal variables for next period of animation.
     * This method is called before each frame is drawn if the animation is ongoing.
     * The default implementation does nothing. Subclasses should override it. 
     */
    protected void updateAnimation() {
    }
    


    /**
     * Restores the state of visibility of the pages
     */
    protected void restoreVisibility() {
    }
    
    
    /**
     * Starts the animation. This is called from the renderer queue if no animation is running.
     * The default implementation does nothing. Subclasses should override it.
     */
    protected void startAnimation() {       
    }

    

    /**
     * Performs all required actions at the end of a drag.
     * The default implementation does nothing.
     */
    protected void cancelDrag(){
    }
    
    
    /**
     * Initializes state for start of drag sequence.
     * The default implementation does nothing although subclasses may want to override it
     */
    protected void beginDrag(Drag dragDirection) {
    }
    
    
    /**
     * Ends the transition and raises the stop event.
     */
    protected final void stopTransition(boolean success) {
        notifyStopEvent(!success);
    }
    
    
    
    
    /**
     * Finishes up an animation.
     * The default implementation simply raises the animation stop event.
     * Subclasses may override it. 
     */
    protected void finishAnimation() {
        // This always reports false, whether the animation ran through or not.
        notifyStopEvent(false);
    }

    
    
    /**
     * Destroys this object. 
     * This default implementation removes the event listener.
     */
    public void destroy() {
        // Clearing the listener means no start or stop events are raised after destroy.
        setListener(null, null);
    }
    

    /**
     * Copies the given book renderable into the transition group and adds that group to the given group.
     */
    public void enterTransition(BookRenderable source, RenderableGroup renderGroup) {
        // Detach the previous copy from its page model before it is replaced.
        if (book != null) {
            book.setPageGroupModel(null, null);
        }
        // The animation works on a copy, so the source renderable is left untouched.
        book = source.createCopy();
        
        // The copy follows the current pages and posts through the reading state's handler.
        book.setPageGroupModel(state.documentController.getState().getPagesCurrent(), state.getHandler());

        // The group holds only the latest copy.
        group.clear();
        group.add(book);

        renderGroup.add(group);        
    }
    
    
    public void exitTransition() {
        // This resets the renderer and the active flag only. The transition group stays in
        // whatever group it was added to.
        state.renderer.setState(ReadingRenderer$RendererState.Idle);
        transitionActive = false;
    }
    

    /**
     * Requests an animation to start on the renderer thread.
     * The animation is started only if no animation is running at that time.
     */
    protected final void requestStart() {
        // Set before queueing, so it reads true until the renderer thread runs the request.
        transitionPending = true;

        state.renderer.enqueue(new Runnable() {
            public void run() {
                // Checked on the renderer thread. If an animation is already running, the request
                // is dropped and transitionPending stays true.
                if (! animating) 
                {
                    startAnimation();
                    transitionPending = false;
                }
            }
        });
    }


    /**
     * Returns the duration time of this animation in milliseconds
     * @return the animation duration
     */
    public long getAnimationDuration() {
        return duration;
    }


    public abstract GestureHandler getGestureHandler();
    
    
    /**
     * Returns if this animation is currently animating.
     * @return True if animating
     */
    public boolean isAnimating() {
        return animating;
    }


    /**
     * Checks whether the dragging is ongoing.
     * @return True if dragging, false otherwise.
     */
    public boolean isDragging() {
        return dragging;
    }
    
    
    public boolean nextPage() {
        return false;
    }


    public boolean previousPage() {
        return false;
    }

    /**
     * Sets the duration of the animation in milliseconds.
     * @param duration Duration of the animation in ms
     */
    public void setAnimationDuration(long duration) {
        this.duration = duration;
    }
    
    
    /**
     * Sets the listener to receive animation events.
     * @param listener Listener to call when the animation event is raised.
     * @param handler Handler to use to call the event
     */
    public synchronized void setListener(IPageTransitionListener listener, Handler handler) {
        // A null listener clears the field, and the handler is then ignored.
        if (listener == null) {
            eventListener = null;
        } else {
            eventListener = new EventListener(listener, handler);            
        } 
    }
    
    /**
     * Checks whether a subclass supports drag.
     * @return false if the subclass doesn't support drag, true otherwise.
     */
    public boolean supportsDrag() {
        return false;
    }
    
    

    /**
     * Notifies the start event.
     * If the handler is specified, the event is posted by it.
     * If the handler is null, the event is called directly on the calling thread.
     */
    protected final synchronized void notifyStartEvent() {
        // Synchronized with setListener, so the listener cannot be replaced while an event is
        // being dispatched.
        if (eventListener != null) {
            try {
                Handler handler = eventListener.getHandler();
                // Captured in a final local, so a posted event still reaches this listener even if
                // it is cleared before the post runs.
                final IPageTransitionListener listener = (IPageTransitionListener) eventListener.getListener();
                
                // With no handler, the callback runs on the calling thread, which may be the
                // renderer thread.
                if (handler == null) {
                    listener.onStartEvent();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStartEvent();
                        }
                    });
                }
            } catch (Exception e) {
                // Only failures raised before or during dispatch are logged here. An exception
                // thrown inside a posted runnable is not caught here.
                Logger.e(TAG, Utility.stack2string(e));
            }
        }
    }
    
    
    /**
     * Notifies the stop event.
     * 
     * If the handler is specified, the event is posted by it.
     * If the handler is null, the event is called directly on the calling thread.
     */
    protected final synchronized void notifyStopEvent(final boolean cancelled) {
        // Same dispatch rules as notifyStartEvent.
        if (eventListener != null) {
            try {
                Handler handler = eventListener.getHandler();
                final IPageTransitionListener listener = (IPageTransitionListener) eventListener.getListener();
                
                if (handler == null) {
                    listener.onStopEvent(cancelled);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStopEvent(cancelled);
                        }
                    });
                }
            } catch (Exception e) {
                Logger.e(TAG, Utility.stack2string(e));
            }
        }
    }


    /**
     * Represents current drag state.
     *
     */
    public enum Drag {
        FromLeft,
        FromRight,
        FromTop,
        FromBottom,
        /**
         * No drag in progress. This is also the initial value.
         */
        None
    }


    /**
     * Represents which direction to stop the animation towards.
     *
     */
    public enum TargetDirection {
        Forward,        // forward 
        Backward,       // backward
        /**
         * The initial value, used until a direction is chosen.
         */
        None            // not assigned
    }
}
