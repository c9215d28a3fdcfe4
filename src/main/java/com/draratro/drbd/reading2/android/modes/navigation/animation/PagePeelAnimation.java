/*
 * Animates page turns in one of two ways: a peel turn, which bends a captured page image over a
 * curl mesh, or an offset turn, which slides two copies of the book sideways together. The gesture
 * handler, nextPage and previousPage fill in the drag side, the start and current points, and a
 * from/to pair, then request a start. startAnimation builds the turn scene through beginTurn,
 * posts the page change to the document controller, and updateAnimation moves currentPoint through
 * the easing into updatePeelPoint on each frame until finishAnimation tears the scene down.
 * useOffsetTurn is set per turn from centring and viewport equality, and it decides which path
 * every later method takes. During a peel turn, draw captures the pages into two GL textures, and
 * the change listeners clear the captured flags so that the next draw captures again.
 */
package com.draratro.drbd.reading2.android.modes.navigation.animation;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingRenderer;
import com.draratro.drbd.reading2.android.ReadingRenderer$RendererState;
import com.draratro.drbd.reading2.android.ReadingState;
import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.animation.easing.LinearEasingFunction;
import com.draratro.drbd.reading2.android.animation.easing.SineEasingFunction;
import com.draratro.drbd.reading2.android.graphics.GLSurfaceView$RenderableRunnable;
import com.draratro.drbd.reading2.android.graphics.Texture;
import com.draratro.drbd.reading2.android.graphics.TextureManager;
import com.draratro.drbd.reading2.android.interfaces.IChangeListener;
import com.draratro.drbd.reading2.android.interfaces.IEasingFunction;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.model.PageModel;
import com.draratro.drbd.reading2.android.model.PageThemeModel;
import com.draratro.drbd.reading2.android.modes.GestureHandler;
import com.draratro.drbd.reading2.android.renderables.BookRenderable;
import com.draratro.drbd.reading2.android.renderables.PageMeshRenderable;
import com.draratro.drbd.reading2.android.renderables.RenderableGroup;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

/**
 * Fields such as book, group, state, startPoint, currentPoint, fromPoint, toPoint, peelPoint,
 * dragState, dragging, scrolled, animating, locked, transitionActive, duration and startTime are
 * not declared in this class, so they come from the superclass chain.
 */
public class PagePeelAnimation extends PageTransitionAnimation {
	@SuppressWarnings("unused")
    private static final String TAG = PagePeelAnimation.class.getSimpleName();

    private final boolean skipEdgeClamp = false;
    private final boolean allowEdgeClamp = true;
    /**
     * Used as the back-face alpha only in single-page peel turns, where both faces of the mesh
     * show the same texture.
     */
    private final float backAlphaDefault = 0.25f;
    private final float frontAlphaDefault = 1.00f;

    /**
     * The curl surface used only in peel turns; beginTurn gives it its rectangle and textures, and
     * updatePeelPoint bends it on each update.
     */
    private PageMeshRenderable peelMesh;
    /**
     * Replaced by beginTurn at the start of each turn: linear easing for peel turns, sine easing
     * for offset turns.
     */
    private IEasingFunction easing;
    // Unit direction of the peel, from where the drag started towards the peel point
    private final PointF PeelVector = new PointF();
    /**
     * Compared against the magnitude of the fling's velocityX, both to accept a fling that has no
     * drag and to tell a flick back from a release.
     */
    private final int flingThreshold = 200;
    /**
     * While either captured flag is false and a back copy exists, draw captures the pages again on
     * a peel turn; beginTurn sets both flags to true for offset turns so that no capture happens.
     */
    boolean isFrontCaptured = false;
    boolean isBackCaptured = false;
    /**
     * Durations are in milliseconds, matched against SystemClock.uptimeMillis differences in
     * updateAnimation. returnDuration is used for fling settles and is restored after every
     * finish.
     */
    private final long returnDuration = 333;
    private final long turnDuration = 450;
    private BookRenderable frontRenderable;
    private BookRenderable backRenderable;

    /**
     * Reset by startAnimation and incremented once for each interpolated frame.
     */
    private int frameCount = 0;
    /**
     * Set by enterTransition: true when one page is visible or the orientation is vertical. It
     * selects the single-page branches of the peel math and of capture.
     */
    private boolean singlePageMode = false;
    /**
     * Set by draw when it shows the live book for a capture frame during a drag; restoreVisibility
     * reads it to switch the peel scene back on.
     */
    private boolean restoreNeeded = false;
    boolean useOffsetTurn = false;
    Texture backTexture;
    Texture frontTexture;

    /**
     * Every callback ignores input while an animation runs or the transition is locked; onDown
     * returns false in that case so the gesture is not claimed.
     */
    private final GestureHandler gestureListener = new GestureHandler(){
        @Override
        public boolean onDown(MotionEvent e) {
            if (animating || locked) {
                return false;
            }
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (animating || locked) {
                return true;
            }

            // A fling with no horizontal velocity gives no turn direction, so it is rejected.
            if (velocityX == 0) {
                return false;
            }

            //If no drag is active, the fling must be faster than the fling threshold,
            //otherwise the drag is cancelled.

            if (dragging == false || dragState == Drag.None) {
                // With no drag under way, a slow fling is dropped: for example, a velocityX of
                // -150 against a threshold of 200 cancels.
                if (Math.abs(velocityX) < flingThreshold) {
                    cancelDrag();
                    return false;
                }

                //Determine if we're moving forwards or backwards based on an edge condition

                scrolled = true;
                // Marking the gesture as scrolled and dragging sends the dispatch below to the
                // settle calls rather than to nextPage or previousPage. No beginDrag is queued
                // here, so the scene is built later by startAnimation.
                dragging = true;

                //If the book cannot turn in the fling direction, the drag is cancelled.

                if(velocityX < 0) {
                    // A negative velocityX means a leftward swipe, which turns forward from the
                    // right edge.
                    if(state.documentController.canTurnForward() == false) {
                        cancelDrag();
                        return false;
                    }
                    dragState = Drag.FromRight;
                    startPoint.set(book.right(), 0);
                    currentPoint.set(startPoint);
                } else {
                    if(state.documentController.canTurnBackward() == false) {
                        cancelDrag();
                        return false;
                    }
                    dragState = Drag.FromLeft;
                    startPoint.set(book.left(), 0);
                    currentPoint.set(startPoint);
                }
            }

            //When we're here, we're moving forwards or backwards - with the restrictions in place.
            if (dragState == Drag.FromLeft) {
                // Reached when a drag side is set but no scroll has moved it; the fling then plays
                // a full programmatic turn.
                if (!scrolled) {
                    previousPage();
                } else {
                    //Flick vs drag
                    if (velocityX < -flingThreshold) {
                        settleLeftEdge(false, returnDuration);
                    } else {
                        settleLeftEdge(true, returnDuration);
                    }
                }
            } else if (dragState == Drag.FromRight) {
                if (!scrolled) {
                    nextPage();
                } else {
                    // Mirror of the left-edge rule: only a fast flick back to the right (velocityX
                    // above 200) returns the page.
                    if (velocityX > flingThreshold) {
                        settleRightEdge(false, returnDuration);
                    } else {
                        settleRightEdge(true, returnDuration);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            if (animating || locked) {
                return true;
            }

            // Follows the first pointer of the current event, so the active pointer id stays
            // current if fingers change.
            if (e2.getPointerCount() > 0) {
                int newPointer = e2.getPointerId(0);
                if (activePointerId != newPointer) {
                    activePointerId = newPointer;
                }
            }

            float left = book.left();
            float right = book.right();
            float top = book.top();
            float bottom = book.bottom();

            //Make sure we're grabbing the correct corner
            if (scrolled == false) {
                // The first scroll that moves horizontally picks the corner. distanceX is
                // subtracted from currentPoint.x below, so a negative value means the finger moved
                // right, which starts a backward turn from the left edge.
                if (distanceX != 0){
                    // The clamps treat top as the larger y value, so this keeps startPoint.y
                    // between bottom and top.
                    if (startPoint.y > top) {
                        startPoint.y = top;
                    } else if (startPoint.y < bottom) {
                        startPoint.y = bottom;
                    }

                    boolean canGoForward = state.documentController.canTurnForward();
                    boolean canGoBackward = state.documentController.canTurnBackward();
                    if (distanceX < 0) {
                        if (canGoBackward == false) {
                            return false;
                        }

                        // The drag starts on the book's left edge, at the touch-down height
                        // converted from screen to viewport coordinates.
                        startPoint.set(left, RenderUtils.convertYCoordinate(e1.getY(),
                                RendererConfig.getScreenRect(), RendererConfig.getViewportRect()));
                        currentPoint.set(startPoint);

                        boolean fromCentered = state.documentController.getState().getPagesCurrent().hasCentered();
                        boolean toCentered = state.documentController.getState().getPagesPrevious().hasCentered();

                        // An offset turn is used when either page group has a centred page or when
                        // the viewports of the two groups differ; otherwise the peel turn is used.
                        useOffsetTurn = (fromCentered || toCentered)
                                || !haveSameViewports(state.documentController.getState().getPagesCurrent(), state.documentController.getState().getPagesPrevious());

                        // beginDrag marks the drag and queues beginTurn on the renderer thread, so
                        // the scene for the chosen side is built there.
                        beginDrag(Drag.FromLeft);
                    } else {
                        if (canGoForward == false) {
                            return false;
                        }
                        startPoint.set(right, RenderUtils.convertYCoordinate(e1.getY(),
                                RendererConfig.getScreenRect(), RendererConfig.getViewportRect()));
                        currentPoint.set(startPoint);

                        boolean fromCentered = state.documentController.getState().getPagesCurrent().hasCentered();
                        boolean toCentered = state.documentController.getState().getPagesNext().hasCentered();

                        useOffsetTurn = (fromCentered || toCentered)
                                || !haveSameViewports(state.documentController.getState().getPagesCurrent(), state.documentController.getState().getPagesNext());

                        beginDrag(Drag.FromRight);
                    }
                    scrolled = true;
                }
            }

            //Move the current point by the scrolled distance
            currentPoint.x -= RenderUtils.convertWidth(distanceX, RendererConfig.getScreenRect(), RendererConfig.getViewportRect());
            // The y distance is added while the x distance is subtracted, because viewport y grows
            // towards top here, as the clamps below show.
            currentPoint.y += RenderUtils.convertHeight(distanceY, RendererConfig.getScreenRect(), RendererConfig.getViewportRect());

            // Keeps the drag point on the book: with left 0 and right 1000, an x of 1040 becomes
            // 1000.
            if (currentPoint.x < left) {
                currentPoint.x = left;
            } else if (currentPoint.x > right) {
                currentPoint.x = right;
            }

            if (currentPoint.y < bottom) {
                currentPoint.y = bottom;
            } else if (currentPoint.y > top) {
                currentPoint.y = top;
            }

            updatePeelPoint(currentPoint);

            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            if (animating || locked) {
                return false;
            }

            // Only a drag that actually scrolled is settled; a tap or an aborted gesture cancels
            // and ends the transition without a turn.
            if(dragging && dragState != Drag.None && scrolled) {
                //The middle point between the right and left edges
                float bookMiddle = (book.left() + book.right()) / 2.0f;

                fromPoint.set(currentPoint);
                // An offset turn commits once the drag has covered more than 5% of the book width:
                // with a width of 1000, a move of 60 turns and a move of 40 returns.
                if (useOffsetTurn) {
                    if (dragState == Drag.FromLeft) {
                        settleLeftEdge(Math.abs(currentPoint.x - startPoint.x) > book.width() * 0.05,
                                turnDuration);
                    } else if (dragState == Drag.FromRight) {
                        settleRightEdge(Math.abs(currentPoint.x - startPoint.x) > book.width() * 0.05,
                                turnDuration);
                    }
                } else {
                    // A peel turn commits once the point has crossed the book's middle: with left
                    // 0 and right 1000, a right-edge drag released at x 400 turns forward.
                    if (dragState == Drag.FromLeft) {
                        settleLeftEdge(currentPoint.x > bookMiddle, turnDuration);
                    } else if (dragState == Drag.FromRight) {
                        settleRightEdge(currentPoint.x < bookMiddle, turnDuration);
                    }
                }
            } else {
                cancelDrag();
                stopTransition(false);
            }

            return true;
        }
    };

    /**
     * Attached by beginTurn to the back copy's left page, which draw captures into frontTexture; a
     * change there forces that texture to be captured again.
     */
    private IChangeListener leftChangeListener = new IChangeListener() {
        @Override
        public void onChangedEvent() {
            isFrontCaptured = false;
        }
    };

    /**
     * Attached to the back copy's right page, which two-page capture reads into backTexture.
     */
    private IChangeListener rightChangeListener = new IChangeListener() {
        @Override
        public void onChangedEvent() {
            isBackCaptured = false;
        }
    };

    //=========================================================================================
    //Public Methods
    //=========================================================================================
    public PagePeelAnimation(ReadingState state) {
        // Only the filters are set here. The textures are sized and registered on the GL thread,
        // because initialize needs a GL10 handle.
        super(state);

        peelMesh = new PageMeshRenderable();
        easing = new LinearEasingFunction();

        // Front and back textures; they are created and registered on the GL thread.
        frontTexture = new Texture();
        frontTexture.setMagnificationFilter(GL10.GL_LINEAR);
        frontTexture.setMinificationFilter(GL10.GL_LINEAR);

        backTexture = new Texture();
        backTexture.setMagnificationFilter(GL10.GL_LINEAR);
        backTexture.setMinificationFilter(GL10.GL_LINEAR);

        // Both textures are sized to the screen rectangle using the configured buffer format and
        // type, then handed to TextureManager, which destroy later asks to release them.
        this.state.renderer.enqueueRenderable(new GLSurfaceView$RenderableRunnable() {
            @Override
            public void run(GL10 gl) {
                frontTexture.initialize(gl, (int)RendererConfig.getScreenRect().width(),
                        (int)RendererConfig.getScreenRect().height(),
                        RendererConfig.getBufferFormat(), RendererConfig.getBufferType());

                TextureManager.instance().addManagedTexture(frontTexture);

                backTexture.initialize(gl, (int)RendererConfig.getScreenRect().width(),
                        (int)RendererConfig.getScreenRect().height(),
                        RendererConfig.getBufferFormat(), RendererConfig.getBufferType());

                TextureManager.instance().addManagedTexture(backTexture);
            }
        });
    }

    //=========================================================================================
    //Private Methods
    //=========================================================================================
    
    //Updates the peel point from the given drag position.
    private void updatePeelPoint(PointF dragVector) {

    	// An offset turn only shifts the whole group by the horizontal drag distance, so the mesh
    	// is not touched: a start of 1000 and a drag at 700 give an offset of -300.
    	if(useOffsetTurn){
    		group.setOffset(dragVector.x - startPoint.x, 0.0f);
    	} else {
	        // Do not allow dragging beyond the landing page edges
    		if(book.isMaintainingAspectRatio() && singlePageMode){
				if(dragVector.x < book.getContentRect().left) {
					dragVector.x = book.getContentRect().left;
				} else if(dragVector.x > book.getContentRect().right) {
					dragVector.x = book.getContentRect().right;
				}
    		}

	        // Peel within the content rectangle when the aspect ratio is kept
	        RectF rect;
	        // Vertical limits and single-page edge limits come from this rectangle: the content
	        // area when the aspect ratio is kept, the full book otherwise.
	        if (book.isMaintainingAspectRatio()) {
	            rect = book.getContentRect();
	        } else {
	            rect = book.rectangle();
	        }
	        // The peel point starts at the drag point, and the steps below pull it back or push it
	        // forward along PeelVector.
	        this.peelPoint.set(dragVector);

	        float top = rect.top;
	        float bottom = rect.bottom;
	
	        float pageWidth;
	        float flatWidth;
	        // flatWidth is the radius of the curl: a 600-wide page gives about 54.5 in single-page
	        // mode (divided by 11) and 50 as one half of a spread (divided by 12).
	        if (singlePageMode) {
	            pageWidth = book.width();
	            flatWidth = pageWidth / 11.0f;
	        } else {
	            pageWidth = book.getPageRenderableRight().width();
	            flatWidth = pageWidth / 12.0f;
	        }
	       
	        // 1 when peeling towards the left edge, 0 when peeling towards the right edge
	        int direction = ((dragState == Drag.FromRight)
	        		|| (dragState == Drag.FromLeft && singlePageMode) ? 1 : 0);
	        // In single-page mode, a right-to-left page flow swaps the side that the fold limit
	        // below is checked against.
	        if(((ReadingEnums.PageFlowEnum)state.settings.getPageFlowSetting().getValue()) == ReadingEnums.PageFlowEnum.RightToLeft && singlePageMode) {
	        	direction = direction == 1 ? 0 : 1;
	        }

	        // dxL and dxR are the signed distances from the drag point to the viewport's left and
	        // right edges, measured in the direction of the drag.
	        float dxL = 0;
	        float dxR = 0;
	        if (dragState == Drag.FromLeft) {
	            dxL = dragVector.x - RendererConfig.getViewportRect().left;
	            dxR = dragVector.x - RendererConfig.getViewportRect().right;
	        } else if (dragState == Drag.FromRight) {
	            dxL = RendererConfig.getViewportRect().right - dragVector.x;
	            dxR = RendererConfig.getViewportRect().left - dragVector.x;
	        }

	        // The proximity factor scales the vertical pull by the distance to the nearest viewport edge.
	        float proximity = Math.min(Math.abs(dxL), Math.abs(dxR)) / (2 * pageWidth);
	        
	        // In two-page mode the vertical pull is scaled by proximity, which is the distance to
	        // the nearer viewport edge divided by two page widths, so the fold tilts little near
	        // an edge.
	        if (singlePageMode == false) {
	
	            PeelVector.x = this.peelPoint.x - this.startPoint.x;
	            PeelVector.y = (this.peelPoint.y - this.startPoint.y) * proximity;
	
	            // dxy is the drag length. arc is half the circumference of a curl with radius
	            // flatWidth, about 157 for a flatWidth of 50.
	            float dxy = FloatMath.sqrt(PeelVector.x * PeelVector.x + PeelVector.y * PeelVector.y);
	            float arc = (float)Math.PI * flatWidth;
			    
	            // Near the far edge the curl shrinks: with a pageWidth of 600 and a dxy of 1100,
	            // 1200 - 157 is less than 1100, so arc becomes 100 and flatWidth becomes about
	            // 31.8.
	            if (dxy > 2 * pageWidth - arc) {
	                // peel will go off edge. reduce arc instead.
	                arc = Math.max(2 * pageWidth - dxy, 0);
	                flatWidth = arc / (float)Math.PI;
	            }
	            
	            // Past one arc length the fold sits halfway between the start and the drag point
	            // less the rolled arc: with a dxy of 400 and an arc of 157, the point moves back
	            // by 121.5 along the vector.
	            if (dxy >= arc) {
	            	//Mid
	            	float diff = (dxy - arc) / 2.0f;
	            	this.peelPoint.x -= PeelVector.x*diff/dxy;
	            	this.peelPoint.y -= diff*PeelVector.y/dxy;
	            } else {
		            //Edge
	                float foo = FloatMath.sqrt(dxy/arc);
		            float rad = (float)foo * (float)Math.PI;
		            float pullDown = (float)FloatMath.sin(rad) * flatWidth;
		
		            this.peelPoint.x += pullDown*PeelVector.x/dxy;
		            this.peelPoint.y += pullDown*PeelVector.y/dxy;	
	            }

	        } else {
				// Use the start point or its mirror, depending on the drag side and the page flow
				if ((dragState == Drag.FromLeft && book.getPageFlow() == ReadingEnums.PageFlowEnum.RightToLeft)
				|| (dragState == Drag.FromRight && book.getPageFlow() == ReadingEnums.PageFlowEnum.LeftToRight) ) {
				    // The vector is measured from the start point, or, by adding startPoint.x,
				    // from that point mirrored about x = 0, depending on the drag side and the
				    // book's page flow.
				    PeelVector.x = this.peelPoint.x - this.startPoint.x;
				} else {
				    PeelVector.x = this.peelPoint.x + this.startPoint.x;
				}
			
				PeelVector.y = (this.peelPoint.y - this.startPoint.y) * proximity;
			
				// Limit the flat width and the peel point by the distance to the content edges
				if (book.getPageFlow() == ReadingEnums.PageFlowEnum.LeftToRight) {
				    // For left-to-right flow, the curl radius is capped by the distance to the
				    // content's left edge, and the peel point is shifted left by at most that
				    // radius and by no more than its distance to the right edge.
				    flatWidth = Math.max(0, Math.min(Math.abs(this.peelPoint.x - rect.left), flatWidth) );
				    this.peelPoint.x -= Math.min(Math.abs(this.peelPoint.x - rect.right), flatWidth);
				} else {
				    flatWidth = Math.max(0, Math.min(Math.abs(this.peelPoint.x - rect.right), flatWidth) );
				
				    this.peelPoint.x += Math.min(Math.abs(this.peelPoint.x - rect.left), flatWidth);
				}
	        }

	        // Avoids a division by zero
	        if (PeelVector.y != 0) {
				// Do not allow the peel point to move beyond the edge of the page.
				if (direction != 0) {
				    // edgeIntersect is the y at which the fold line through the peel point,
				    // perpendicular to PeelVector, crosses the limit x (the right page's left
				    // edge, or the content's left edge for a single page). If that crossing falls
				    // outside top or bottom, the vector is turned so the fold heads for that
				    // corner, with the y part still scaled by proximity.
				    float rightLimit = (singlePageMode) ? rect.left : book.getPageRenderableRight().rectangle().left;
				    float x = this.peelPoint.x - rightLimit;
				    float edgeIntersect = this.peelPoint.y + x * PeelVector.x / PeelVector.y;
				    if (PeelVector.y < 0 && edgeIntersect < top) {
				        PeelVector.x = this.peelPoint.y - top;
				        PeelVector.y = (rightLimit - this.peelPoint.x) * proximity;
				    } else if (PeelVector.y > 0 && edgeIntersect > bottom) {
				        PeelVector.x = bottom - this.peelPoint.y;
				        PeelVector.y = (this.peelPoint.x - rightLimit) * proximity;
				    }
				} else {
				    // Mirror of the limit above for peels towards the right, tested against the
				    // left page's right edge or the content's right edge.
				    float leftLimit = (singlePageMode) ? rect.right : book.getPageRenderableLeft().rectangle().right;
				    float x = this.peelPoint.x - leftLimit;
				    float edgeIntersect = this.peelPoint.y + x * PeelVector.x / PeelVector.y;
				    if (PeelVector.y < 0 && edgeIntersect < top) {
				        PeelVector.x = top - this.peelPoint.y;
				        PeelVector.y = (this.peelPoint.x - leftLimit) * proximity;
				    } else if (PeelVector.y > 0 && edgeIntersect > bottom) {
				        PeelVector.x = this.peelPoint.y - bottom;
				        PeelVector.y = (leftLimit - this.peelPoint.x) * proximity;
				    }
				}
	        }

	        // normalize the application vector
	        float dxy = FloatMath.sqrt(PeelVector.x * PeelVector.x + PeelVector.y * PeelVector.y);
	        // A zero-length vector cannot be normalised, so the mesh is shown flat and fully
	        // opaque instead.
	        if (dxy != 0) {
	    		float alpha = 1.0f;

            	// Single page and scaled to screen
            	if(singlePageMode && book.isMaintainingAspectRatio()){
            		// scale is the part of the content width left unpeeled, taken after the flow
            		// flip. Below 0.3 the curl fades linearly, so a scale of 0.15 gives an alpha
            		// of 0.5.
            		float contentWidth = rect.width();
	        		float scale = 0.0f;

            		if(dragState == Drag.FromRight){
            			scale = 1.0f - (dragVector.x - rect.left) / contentWidth;
            		}else{
            			scale = (rect.right - dragVector.x) / contentWidth;
            		}

            		if(book.getPageFlow() == ReadingEnums.PageFlowEnum.LeftToRight){
            			scale = 1.0f - scale;
            		}
	
            		if(scale < 0.3f){
	            		alpha = scale / 0.30f; 
	            	}
	            }
	
	            // From here on PeelVector is a unit vector, which is what applyPeelEffect receives
	            // together with the adjusted peel point and radius.
	            PeelVector.x /= dxy;
	            PeelVector.y /= dxy;
	
	            peelMesh.setAlpha(alpha);
	            peelMesh.applyPeelEffect(this.peelPoint, PeelVector, flatWidth);
	        } else {
	            peelMesh.setAlpha(1.0f);
	            peelMesh.resetEffects();
	        }
    	}
        
        // Both paths mark the group for redraw, so a new offset or curl shows on the next frame.
        group.invalidate();
    }

    
    /**
     * Sets the animation target for a left-edge drag. If spill is true, the turn goes backward to
     * the right edge, plus the inset for offset turns so the sliding copy ends fully clear.
     * Otherwise it returns to the left edge with no page change. The target y is startPoint.y, so
     * the point eases back to its starting height.
     */
    private void settleLeftEdge(boolean spill, long duration) {
        float left = book.left();
        float right = book.right();

        fromPoint.set(currentPoint);
        if (spill) {
            targetDirection = TargetDirection.Backward;
            toPoint.x = right;
            if(useOffsetTurn){
            	toPoint.x += edgeInset();
            }
            toPoint.y = startPoint.y;
        } else {
            targetDirection = TargetDirection.None;
            toPoint.x = left;
            toPoint.y = startPoint.y;
        }

        setAnimationDuration(duration);
        requestStart();
    }
    
    /**
     * Builds the on-screen scene for a turn and does nothing if one is already active. It runs on
     * the renderer thread from beginDrag, or from startAnimation when no drag built the scene
     * first.
     */
    private void beginTurn(TargetDirection direction){

 		// Offset turn: the front copy shows the current group and the back copy shows the target
 		// group one book width plus the inset to the side. Shifting the group then slides both
 		// copies together.
 		if(useOffsetTurn){
			if(transitionActive == false){

				this.state.renderer.setState(ReadingRenderer$RendererState.Animating);

	 			// Setting both flags to true keeps draw from capturing textures during an offset
	 			// turn.
	 			isFrontCaptured = true;
	 			isBackCaptured = true;
	 			easing = new SineEasingFunction();

	 			//Create book back & front renderable
	 			frontRenderable = book.createCopy();
	 			backRenderable = book.createCopy();

				if(direction == TargetDirection.Forward){
					frontRenderable.setPageGroupModel(new PageGroupModel(state.documentController.getState().getPagesCurrent()), state.getHandler());
					backRenderable.setPageGroupModel(new PageGroupModel(state.documentController.getState().getPagesNext()), state.getHandler());

					// For a book spanning 0 to 1000 with an inset of 30, the back copy spans 1030
					// to 2030. A forward target of -30 then gives an offset of -1030, which brings
					// it exactly into place.
					float x1 = book.right() + edgeInset();
					float x2 = book.width() + x1;
					backRenderable.setRectangle(x1, book.top(), x2, book.bottom());	
				} else {
					frontRenderable.setPageGroupModel(new PageGroupModel(state.documentController.getState().getPagesCurrent()), state.getHandler());
					backRenderable.setPageGroupModel(new PageGroupModel(state.documentController.getState().getPagesPrevious()), state.getHandler());

					float x2 = book.left() - edgeInset();
					float x1 = x2 - book.width();
					backRenderable.setRectangle(x1, book.top(), x2, book.bottom());
				}


				//Add them to renderable group for temporary use.
				transitionActive = true;
				// The group is rebuilt while holding its monitor: the hidden real book, then the
				// two copies.
				synchronized (group) {
	        		state.renderer.registerRendererListener(rendererListener);
		    		group.clear();
		    		book.setVisible(false);
		    		group.add(book);
		    		group.setOffset(0.0f, 0.0f);
		    		group.add(frontRenderable);
		    		group.add(backRenderable);
		        }
		    	group.invalidate();
	 		}
 		} else {
			if(transitionActive == true){
				return;
			}

			this.state.renderer.setState(ReadingRenderer$RendererState.Animating);

			// Clearing both flags makes the next draw capture the back copy into the peel
			// textures.
			isFrontCaptured = false;
			isBackCaptured = false;
			easing = new LinearEasingFunction();
			
			frontRenderable = book.createCopy();
			backRenderable = book.createCopy();

			// Graphic documents give the mesh no page theme; other documents use the current theme
			// setting.
			if(state.getDocumentConfiguration() == ReadingEnums.DocumentConfiguration.Graphic){
				peelMesh.setPageTheme(null);
			}else{
				peelMesh.setPageTheme((PageThemeModel)state.settings.getPageThemeSetting().getValue());
			}

			peelMesh.resetEffects();

			ReadingEnums.PageFlowEnum pageFlow = (ReadingEnums.PageFlowEnum)state.settings.getPageFlowSetting().getValue();
			ReadingEnums.PagesVisibleEnum pagesVisible = book.getPagesVisible();
			ReadingEnums.PageOrientationEnum pageOrientation = book.getPageOrientation();

 			// Backward spread: the back copy holds the current left page and the previous right
 			// page. Draw captures them as frontTexture (the leaf being lifted) and backTexture
 			// (its mirrored reverse side), while the front copy underneath shows the previous left
 			// page and the current right page.
 			if(direction == TargetDirection.Backward){
				if(pagesVisible == ReadingEnums.PagesVisibleEnum.Two
						&& pageOrientation == ReadingEnums.PageOrientationEnum.Horizontal){
					if(frontRenderable.isMaintainingAspectRatio()){
						peelMesh.setRectangle(frontRenderable.getPageRenderableLeft().getContentRect());
					} else {
						peelMesh.setRectangle(frontRenderable.getPageRenderableLeft().rectangle());
					}

	 				frontRenderable.setPageModelLeft(new PageModel(state.documentController.getState().getPagesPrevious().getLeftPage()), state.getHandler());
	 				frontRenderable.setPageModelRight(new PageModel(state.documentController.getState().getPagesCurrent().getRightPage()), state.getHandler());

	 				backRenderable.setPageModelLeft(new PageModel(state.documentController.getState().getPagesCurrent().getLeftPage()), state.getHandler());
	 				backRenderable.setPageModelRight(new PageModel(state.documentController.getState().getPagesPrevious().getRightPage()), state.getHandler());

					peelMesh.setBackPageAlpha(1.0f);
					peelMesh.setBackPageMirrored(true);
					peelMesh.setFrontPage(frontTexture);
					peelMesh.setBackPage(backTexture);
				} else {
					// Single page or vertical: the whole back copy is captured into frontTexture
					// alone, so both faces of the mesh use it, with the back face at 0.25 alpha
					// and not mirrored. Flow direction decides which group is peeled and which
					// stays underneath.
					if(frontRenderable.isMaintainingAspectRatio()){
						peelMesh.setRectangle(frontRenderable.getPageRenderableRight().getContentRect());
					} else {
						peelMesh.setRectangle(RendererConfig.getViewportRect());
					}

					if(pageFlow  == ReadingEnums.PageFlowEnum.LeftToRight){
		 				frontRenderable.setPageGroupModel(new PageGroupModel(state.documentController.getState().getPagesCurrent()), state.getHandler());
		 				backRenderable.setPageGroupModel(new PageGroupModel(state.documentController.getState().getPagesPrevious()), state.getHandler());
					} else {
		 				frontRenderable.setPageGroupModel(new PageGroupModel(state.documentController.getState().getPagesPrevious()), state.getHandler());
		 				backRenderable.setPageGroupModel(new PageGroupModel(state.documentController.getState().getPagesCurrent()), state.getHandler());
					}

					peelMesh.setBackPageAlpha(backAlphaDefault);
					peelMesh.setBackPageMirrored(false);
					peelMesh.setFrontPage(frontTexture);
					peelMesh.setBackPage(frontTexture);
				}
 			} else if(direction == TargetDirection.Forward){
 				// Forward spread: the back copy holds the next left page and the current right
 				// page. The mesh front is backTexture (the current right page being lifted), its
 				// mirrored back is frontTexture (the next left page), and the front copy shows the
 				// current left page and the next right page.
 				if(pagesVisible == ReadingEnums.PagesVisibleEnum.Two
 						&& pageOrientation == ReadingEnums.PageOrientationEnum.Horizontal){
					if(frontRenderable.isMaintainingAspectRatio()){
						peelMesh.setRectangle(frontRenderable.getPageRenderableRight().getContentRect());
					} else {
						peelMesh.setRectangle(frontRenderable.getPageRenderableRight().rectangle());
					}

	 				frontRenderable.setPageModelLeft(new PageModel(state.documentController.getState().getPagesCurrent().getLeftPage()), state.getHandler());
	 				frontRenderable.setPageModelRight(new PageModel(state.documentController.getState().getPagesNext().getRightPage()), state.getHandler());

	 				backRenderable.setPageModelRight(new PageModel(state.documentController.getState().getPagesCurrent().getRightPage()), state.getHandler());
	 				backRenderable.setPageModelLeft(new PageModel(state.documentController.getState().getPagesNext().getLeftPage()), state.getHandler());

					peelMesh.setBackPageAlpha(1.0f);
					peelMesh.setBackPageMirrored(true);
					peelMesh.setFrontPage(backTexture);
					peelMesh.setBackPage(frontTexture);
				} else {
					if(frontRenderable.isMaintainingAspectRatio()){
						peelMesh.setRectangle(frontRenderable.getPageRenderableRight().getContentRect());
					} else {
						peelMesh.setRectangle(RendererConfig.getViewportRect());
					}

					if(pageFlow  == ReadingEnums.PageFlowEnum.LeftToRight){
		 				frontRenderable.setPageGroupModel(new PageGroupModel(state.documentController.getState().getPagesNext()), state.getHandler());
		 				backRenderable.setPageGroupModel(new PageGroupModel(state.documentController.getState().getPagesCurrent()), state.getHandler());
					} else {
		 				frontRenderable.setPageGroupModel(new PageGroupModel(state.documentController.getState().getPagesCurrent()), state.getHandler());
		 				backRenderable.setPageGroupModel(new PageGroupModel(state.documentController.getState().getPagesNext()), state.getHandler());
					}

					peelMesh.setBackPageAlpha(backAlphaDefault);
					peelMesh.setBackPageMirrored(false);
					peelMesh.setFrontPage(frontTexture);
					peelMesh.setBackPage(frontTexture);
				}
 			}

 			// The listeners go on the back copy because it is the renderable that draw captures.
 			backRenderable.getPageRenderableLeft().setChangeListener(leftChangeListener);
 			backRenderable.getPageRenderableRight().setChangeListener(rightChangeListener);

 			transitionActive = true;
			// Only the hidden book, the front copy and the mesh are added; the back copy is drawn
			// only inside draw, for capture.
			synchronized (group) {
        		state.renderer.registerRendererListener(rendererListener);
	    		group.clear();
	    		group.setOffset(0.0f, 0.0f);
	    		book.setVisible(false);
	    		group.add(book);
	    		group.add(frontRenderable);
	    		group.add(peelMesh);
			}
			group.invalidate();
 		}
    }
    
    /**
     * Mirror of settleLeftEdge: a spill turns forward to the left edge, minus the inset for offset
     * turns; otherwise the point returns to the right edge with no page change. Example: a release
     * at x 300 on a 0-to-1000 book targets x 0.
     */
    private void settleRightEdge(boolean spill, long duration) {
        float left = book.left();
        float right = book.right();

        fromPoint.set(currentPoint);
        if(spill){
            targetDirection = TargetDirection.Forward;
            toPoint.x = left;
            if(useOffsetTurn){
            	toPoint.x -= edgeInset();
            }

            toPoint.y = startPoint.y;
        } else {
            targetDirection = TargetDirection.None;
            toPoint.x = right;
            toPoint.y = startPoint.y;
        }

        setAnimationDuration(duration);
        requestStart();
    }

	// ===========================================================================================================
	// Helper functions
	// ===========================================================================================================
	
	//This function compares the viewports of the current page group to the ones of the page group to turn to.
	static boolean haveSameViewports(IPageGroupModel from, IPageGroupModel to) {
		// Returns true only if all four viewport rects are equal, because each page of the first
		// group is compared with each page of the second. Two identical groups whose lower and
		// higher pages differ from each other therefore count as different.
		RectF fromLower = from.getLowerPage().getViewportSize();
		RectF fromHigher = from.getHigherPage().getViewportSize();
		RectF toLower = to.getLowerPage().getViewportSize();
		RectF toHigher = to.getHigherPage().getViewportSize();
	
		return RenderUtils.areRectsEqual(fromLower, toLower)
			&& RenderUtils.areRectsEqual(fromLower, toHigher)
			&& RenderUtils.areRectsEqual(fromHigher, toLower)
			&& RenderUtils.areRectsEqual(fromHigher, toHigher);
	}

	/**
	 * Three percent of the viewport width, kept positive: a width of 1000 gives 30.
	 */
	static float edgeInset() {
		return Math.abs(RendererConfig.getViewportRect().width() * 0.03f);
	}

	/**
	 * Undoes beginTurn, and only when a scene is active: it stops renderer callbacks, sets the
	 * renderer to idle, shows the real book again, removes the copies and the mesh, and detaches
	 * listeners and models before dropping the copies.
	 */
	private void resetTurnState() {
		if(transitionActive){
			// Deregister renderer
        	state.renderer.unregisterRendererListener(rendererListener);

        	state.renderer.setState(ReadingRenderer$RendererState.Idle);

			isFrontCaptured = false;
			isBackCaptured = false;

			synchronized (group) {
				book.setVisible(true);
				group.setOffset(0.0f, 0.0f);
				group.remove(backRenderable);
				group.remove(frontRenderable);
				group.remove(peelMesh);
			}

			group.invalidate();

			if (backRenderable != null) {			
				backRenderable.getPageRenderableLeft().setChangeListener(null);
				backRenderable.getPageRenderableRight().setChangeListener(null);

				backRenderable.setPageGroupModel(null, null);
				backRenderable = null;
			}

			if (frontRenderable != null) {
				frontRenderable.setPageGroupModel(null, null);
				frontRenderable = null;
			}

        	transitionActive = false;
		}
	}

    // =================== Runnable and Callback interfaces ====================    
    @Override
    protected final void startAnimation(){
    	// animating is set before cancelDrag so that cancelDrag keeps the scene that a drag has
    	// already built. beginTurn then builds the scene only if none is active.
    	if(animating == false){
	    	animating = true;
	    	cancelDrag();
	    	super.startAnimation();
	
	    	beginTurn(targetDirection);
	    	
	    	// The document turn is posted to the handler so the model advances while the animation
	    	// plays; a target of None posts nothing.
	    	if(targetDirection == TargetDirection.Backward){
				state.getHandler().post(new Runnable(){
					@Override
					public void run() {
						state.documentController.turnPage(false);
					}		
				});
			} else if(targetDirection == TargetDirection.Forward){
				state.getHandler().post(new Runnable(){
					@Override
					public void run() {
						state.documentController.turnPage(true);
					}		
				});
			}
	
	    	// The start time and frame count are reset before the first update, so that frame
	    	// draws at a fraction of 0.
	    	startTime = SystemClock.uptimeMillis();
	    	frameCount = 0;
	
	    	updateAnimation();
    	}
    }

    @Override
    protected final void beginDrag(final Drag drag) {
        // Only the first call of a gesture records the side and queues the scene build onto the
        // renderer thread.
        if (dragging == false) {
            dragging = true;
            dragState = drag;

        	state.renderer.enqueue(new Runnable() {
        		@Override
        		public void run(){
	                beginTurn((drag == Drag.FromLeft) ? TargetDirection.Backward : TargetDirection.Forward);
        		}
        	});
        }
    }

    //Captures the pages into the peel textures
    @Override
    protected final void draw(GL10 gl, EnumSet visiblePage) {
        //Only for the peel turn, while the textures are not captured yet
        if (useOffsetTurn == false && (isFrontCaptured == false
                || isBackCaptured == false) && backRenderable != null) {
            // Capture frame: the back copy is drawn into the cleared framebuffer, and regions of
            // it are copied into the textures. During a drag, the live book is shown instead of
            // the peel scene for this frame, and restoreVisibility switches it back later.
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            backRenderable.draw(gl, visiblePage);
            if (dragging) {
            	restoreNeeded = true;
                peelMesh.setVisible(false);
                frontRenderable.setVisible(false);
                book.setVisible(true);
            }

            ReadingEnums.PageOrientationEnum pageOrientation = book.getPageOrientation();
            ReadingEnums.PagesVisibleEnum pagesVisible = (ReadingEnums.PagesVisibleEnum)state.settings.getPagesVisibleSetting().getValue();

            RectF rect = RendererConfig.getScreenRect();
            if (pagesVisible == ReadingEnums.PagesVisibleEnum.One
            		|| pageOrientation == ReadingEnums.PageOrientationEnum.Vertical) {
            	// Single page
            	if(book.isMaintainingAspectRatio()) {
                    // The single centred content page is captured: with a 1080-wide screen and an
                    // 800-wide page, pageX is 540 - 400 = 140.
                    int pageWidth = book.getPageRenderableRight().getContentWidth();
                    int pageHeight = book.getPageRenderableRight().getContentHeight();
                    int pageX = (int)rect.width() / 2 - pageWidth / 2;
                    int pageY = Math.round((rect.height() - pageHeight) / 2.0f);

            		frontTexture.loadFrameBuffer(gl, pageX, pageY, pageWidth, pageHeight);
            	} else {
                	frontTexture.loadFrameBuffer(gl, 0, 0, (int)rect.width(), (int)rect.height());
            	}

                isFrontCaptured = true;
            } else {
            	// Two page
	            if (isFrontCaptured == false) {
	            	// The left half of a spread is captured, ending at the screen centre: with a
	            	// 2000-wide screen and a content width of 1600, pageWidth is 800 and pageX is
	            	// 1000 - 800 = 200.
	            	if(book.isMaintainingAspectRatio()) {
                    	int pageWidth = book.getPageRenderableLeft().getContentWidth() / 2;
	                    int pageHeight = book.getPageRenderableLeft().getContentHeight();
	                    int pageX = (int)rect.width() / 2 - pageWidth;
	                    int pageY = ((int)rect.height() - pageHeight) / 2;

	            		frontTexture.loadFrameBuffer(gl, pageX, pageY, pageWidth, pageHeight);
	            	} else {
		                frontTexture.loadFrameBuffer(gl, 0, 0, (int)rect.width() / 2, (int)rect.height());
	            	}

	                isFrontCaptured = true;
	            }
	
	            // When only the left half needed capturing, the existing back texture is kept.
	            if (isBackCaptured) {
	                return;
	            }

            	// The right half of the spread starts at the screen centre and goes into
            	// backTexture.
            	if(book.isMaintainingAspectRatio()) {
                    int pageWidth = book.getPageRenderableRight().getContentWidth() / 2;
                    int pageHeight = book.getPageRenderableRight().getContentHeight();
                    int pageX = (int)rect.width() / 2;
                    int pageY = ((int)rect.height() - pageHeight) / 2;

            		backTexture.loadFrameBuffer(gl, pageX, pageY, pageWidth, pageHeight);
            	} else {
	                backTexture.loadFrameBuffer(gl, (int)rect.width() / 2, 0, (int)rect.width() / 2, (int)rect.height());
            	}
            }

            // Reached on both the single-page path and the two-page path, so capture stops until a
            // listener clears a flag.
            isBackCaptured = true;
        }
    }

    //If we are animating, then this function is called to update the animation
    @Override
    protected final void updateAnimation(){
    	// The turn ends once more than duration has elapsed. Before that, the eased fraction
    	// places currentPoint between fromPoint and toPoint: with a duration of 450 and 225 ms
    	// elapsed, linear easing gives 0.5, which is the midpoint.
    	if(animating){
	        long currentTime = SystemClock.uptimeMillis();
	        if (currentTime - startTime > duration) {
	            // animation is complete
	            finishAnimation();
	        } else {
	            //Elapsed fraction of the animation in [0, 1]
	            float elapsed = (float)(currentTime - startTime) / (float)duration;
	            
	            //Set the current point
	            elapsed = easing.compute(elapsed);
	            currentPoint.x = fromPoint.x + (toPoint.x - fromPoint.x) * elapsed;
	            currentPoint.y = fromPoint.y + (toPoint.y - fromPoint.y) * elapsed;
	            updatePeelPoint(currentPoint);

	            frameCount++;
	        }
    	}
    }

    //Called to finish up the animation
    @Override
    protected final void finishAnimation(){
    	// turned is read before targetDirection is cleared, so stopTransition learns whether the
    	// page actually changed; the duration goes back to returnDuration for the next settle.
    	if (animating) {
    		boolean turned = targetDirection != TargetDirection.None;
    		resetTurnState();
    		setAnimationDuration(returnDuration);
    	    targetDirection = TargetDirection.None;
    	    dragState = Drag.None;

    	    animating = false;
        	stopTransition(turned);
    	}
    }

    //Called to cancel drag
    @Override
    protected final void cancelDrag(){
        // Resets the scene only when no animation is running, because a running animation still
        // needs the scene.
        if (dragging) {
        	if(animating == false){
        		resetTurnState();
        	}

            dragging = false;
            scrolled = false;
            activePointerId = -1;
        }
    }
    
    @Override
    public void destroy(){    	
    	// The mesh lets go of the textures before TextureManager destroys them.
    	peelMesh.setFrontPage(null);
    	peelMesh.setBackPage(null);

    	TextureManager.instance().destroyTexture(frontTexture);
    	TextureManager.instance().destroyTexture(backTexture);
    }

    @Override
    protected final void restoreVisibility(){
    	// Reverses the drag-time swap made by draw, returning to the mesh and front copy over the
    	// hidden book.
    	if(useOffsetTurn == false){
	    	if(restoreNeeded){
	            peelMesh.setVisible(true);
	            frontRenderable.setVisible(true);
	            book.setVisible(false);
	
	            restoreNeeded = false;
	        }
    	}
    }
    
    @Override
    public void enterTransition(BookRenderable book, RenderableGroup renderGroup) {
    	super.enterTransition(book, renderGroup);

    	// Single-page mode holds when one page is visible or when pages are stacked vertically;
    	// the peel math and capture branch on it.
    	ReadingEnums.PagesVisibleEnum pagesVisible = this.book.getPagesVisible();
    	ReadingEnums.PageOrientationEnum pageOrientation = this.book.getPageOrientation();

    	singlePageMode = (pagesVisible == ReadingEnums.PagesVisibleEnum.One
    			|| pageOrientation == ReadingEnums.PageOrientationEnum.Vertical);
    }

    // =========================================================================================
    // Gesture handling and page turning
    // =========================================================================================

	@Override
	public GestureHandler getGestureHandler() {
		return gestureListener;
	}
    
    @Override
    public boolean nextPage() {
        // A programmatic forward turn runs from the right edge to the left edge, 30 further for
        // offset turns on a 1000-wide viewport. Because dragging is false, the cancelDrag call in
        // startAnimation does nothing.
        if (state.documentController.canTurnForward()) {
            float left = book.left();
            float right = book.right();

        	//Set the start & target points
        	boolean fromCentered = state.documentController.getState().getPagesCurrent().hasCentered();
        	boolean toCentered = state.documentController.getState().getPagesNext().hasCentered();

        	useOffsetTurn = (fromCentered || toCentered)
    				|| !haveSameViewports(state.documentController.getState().getPagesCurrent(), state.documentController.getState().getPagesNext());

        	if(useOffsetTurn){
        		left -= edgeInset();
        	} 

        	startPoint.set(right, 0);
        	fromPoint.set(right, 0);
        	toPoint.set(left, 0);
            
            dragging = false;
            scrolled = false;
            activePointerId = -1;
            dragState = Drag.FromRight;

            //Set new properties
            targetDirection = TargetDirection.Forward;
            setAnimationDuration(turnDuration);
            requestStart();

        	return true;
        }

        return false;
    }

    @Override
    public boolean previousPage() {
        // A programmatic backward turn runs from the left edge to the right edge, plus the inset
        // for offset turns, and is otherwise set up the same way as nextPage.
        if (state.documentController.canTurnBackward()) {
            float left = book.left();
            float right = book.right();

        	//Set the start & target points
        	boolean fromCentered = state.documentController.getState().getPagesCurrent().hasCentered();
        	boolean toCentered = state.documentController.getState().getPagesPrevious().hasCentered();

        	useOffsetTurn = (fromCentered || toCentered)
    				|| !haveSameViewports(state.documentController.getState().getPagesCurrent(), state.documentController.getState().getPagesPrevious());

        	if(useOffsetTurn){
        		right += edgeInset();
        	} 

            startPoint.set(left, 0);
            fromPoint.set(left, 0);
            toPoint.set(right, 0);
            
            dragging = false;
            scrolled = false;
            activePointerId = -1;
            dragState = Drag.FromLeft;

            //Set new properties
            targetDirection = TargetDirection.Backward;
            setAnimationDuration(turnDuration);
            requestStart();

            return true;
        }

        return false;
    }

	@Override
	public boolean supportsDrag() {
		// Drag turns are always offered, through the gesture handler above.
		return true;
	}
}
