/*
 * Runs the text-selection reading mode. Entering copies the book renderable onto the current pages
 * and builds the mode's render list: book, selection overlay, highlight group and magnifier. It
 * also registers a listener with the document controller. A long press either starts a text
 * selection or, near an existing highlight, offers that highlight to the client and makes it
 * blink. Each successful controller selection event is merged across pages by getSelectionInfo and
 * shown. The nested gesture handler drives the drags through the shared package-private fields:
 * dragging state, anchors and dragOffset. enterMode reads readingState, so it must be set before
 * entry.
 */
package com.draratro.drbd.reading2.android.modes;

import com.draratro.drbd.reading2.android.ReadingEnums;
import android.graphics.PointF;
import android.graphics.RectF;

import com.draratro.drbd.reading2.android.ReadingEnums.PageFlowEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PagesVisibleEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.ReadingModeEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.TextOrientationEnum;
import com.draratro.drbd.reading2.android.ReadingState;
import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.animation.AnimationSequence;
import com.draratro.drbd.reading2.android.animation.OpacityAnimation;
import com.draratro.drbd.reading2.android.animation.easing.LinearEasingFunction;
import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.interfaces.ITextSelectionEventListener;
import com.draratro.drbd.reading2.android.interfaces.ITextSelectionListener;
import com.draratro.drbd.reading2.android.model.HighlightAreaModel;
import com.draratro.drbd.reading2.android.model.TextSelectionModel;
import com.draratro.drbd.reading2.android.model.TouchModel;
import com.draratro.drbd.reading2.android.renderables.BookRenderable;
import com.draratro.drbd.reading2.android.renderables.HighlightRenderable;
import com.draratro.drbd.reading2.android.renderables.MagnifierRenderable;
import com.draratro.drbd.reading2.android.renderables.RenderableGroup;
import com.draratro.drbd.reading2.android.renderables.TextSelectionRenderable;
import com.draratro.drbd.reading2.android.renderables.TextSelectionRenderable$SelectionOrientation;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectionMode extends AbstractMode {
	private static final String TAG = SelectionMode.class.getSimpleName();
	/**
	 * Taken from the page flow setting in enterMode; selects horizontal or vertical handle images
	 * and decides whether the start handle's vertical offset is mirrored.
	 */
	boolean pageFlowLeftToRight = true;
	/**
	 * Latest merged selection; cleared when a long press begins or an image is hit, and read by
	 * the gesture handler on finger up.
	 */
	SelectionMode$SelectionInfo selectionInfo;
	
	/**
	 * Returns the client's answer, or false when no client is set.
	 */
	boolean notifyTextSelected(SelectionMode$SelectionInfo sel) {
		boolean returnValue = false;
		
		if (listener2 != null) {
			returnValue = listener2.onTextSelected(sel.text, sel.startHandlePosition, sel.endHandlePosition, sel.startLocation, sel.endLocation);
		}
		
		return returnValue;
	}
	
	final void notifySelectionChanging() {
		if (listener2 != null) {
			listener2.onSelectionChanging();
		}
	}
	
	/**
	 * Written through setDraggingState and read directly by the gesture handler and the selection
	 * listener.
	 */
	SelectionMode$DraggingState draggingState = SelectionMode$DraggingState.Idle;
	
	void setDraggingState(SelectionMode$DraggingState state) {
		if (draggingState != state) {
			draggingState = state;
		}
	}

	/**
	 * Client callbacks; cleared on detach, after which every notification is skipped.
	 */
	private ITextSelectionEventListener listener2;
	
	/**
	 * Holds the renderables of a highlight chosen by long press; cleared and hidden at the start
	 * of each long press.
	 */
	private final RenderableGroup highlightGroup;
	/**
	 * Repeats a 500 ms fade in followed by a 500 ms fade out, giving a one-second blink cycle on
	 * highlightGroup.
	 */
	private final AnimationSequence blinkAnimation; 
	
	public SelectionMode() {
		final OpacityAnimation fadeIn = new OpacityAnimation(new LinearEasingFunction());
		fadeIn.setDuration(500);
		fadeIn.setStartValue(0);
		fadeIn.setEndValue(1);
		final OpacityAnimation fadeOut = new OpacityAnimation(new LinearEasingFunction());
		fadeOut.setDuration(500);
		fadeOut.setStartValue(1);
		fadeOut.setEndValue(0);
		
		blinkAnimation = new AnimationSequence();
		blinkAnimation.setRepeating(true);
		blinkAnimation.append(fadeIn);
		blinkAnimation.append(fadeOut);
		
		highlightGroup = new RenderableGroup();
		magnifier = new MagnifierRenderable();
	}
	
	/**
	 * Ends of the committed selection, updated by the selection listener and by onUp.
	 */
	IPageModel startPage = null;
	ILocationModel startLocation = null;

	IPageModel endPage = null;
	ILocationModel endLocation = null;
	
	/**
	 * Fixed opposite end while a handle is dragged; passed to selectText as the anchor.
	 */
	IPageModel handlePage = null;
	ILocationModel handleLocation = null;
	
	/**
	 * Finger-to-handle offset in screen units; zero except during a handle drag.
	 */
	PointF dragOffset = new PointF();
	
	final TextSelectionRenderable selectionRenderable = new TextSelectionRenderable();
	/**
	 * Its zoom source is set to the whole mode render list in enterMode.
	 */
	final MagnifierRenderable magnifier;

	@Override
	public void detach() {
		super.detach();
		listener2 = null;
	}

	@Override
	public void initialize(ReadingState s) {
		super.initialize(s);
	}

	@Override
	public void enterMode(BookRenderable bookRenderable) {
		// Unbinds a copy left from an earlier entry from its pages before a fresh copy replaces
		// it.
		if (this.bookRenderable != null) {
			this.bookRenderable.setPageGroupModel(null, null);
			this.bookRenderable = null;
		}
		
		pageFlowLeftToRight = readingState.settings.getPageFlowSetting().getValue() == ReadingEnums.PageFlowEnum.LeftToRight;
		
		final Color selectionColor = (Color) readingState.settings.getSelectionColorSetting().getValue();
		// Configures the overlay under the same lock the listener and gesture handler use, and
		// starts it hidden until a selection arrives.
		synchronized (selectionRenderable) {
			if (selectionColor != null) {
				selectionRenderable.setSelectionColor(selectionColor);
			}
			if (pageFlowLeftToRight) {
				selectionRenderable.setOrientation(TextSelectionRenderable$SelectionOrientation.Horizontal);
				selectionRenderable.setStartHandleResource(readingState.resources.getSelectionStartHandleHorizontal());
				selectionRenderable.setEndHandleResource(readingState.resources.getSelectionEndHandleHorizontal());
				magnifier.setImageOverlay(readingState.resources.getSelectionMagnifierHorizontal());
			} else {
				selectionRenderable.setOrientation(TextSelectionRenderable$SelectionOrientation.Vertical);
				selectionRenderable.setStartHandleResource(readingState.resources.getSelectionStartHandleVertical());
				selectionRenderable.setEndHandleResource(readingState.resources.getSelectionEndHandleVertical());
				magnifier.setImageOverlay(readingState.resources.getSelectionMagnifierVertical());
			}
			selectionRenderable.setVisible(false);
		}

		// Works on a copy bound to the current pages, so this mode's book renderable is separate
		// from the one passed in.
		this.bookRenderable = bookRenderable.createCopy();
		this.bookRenderable.setPageGroupModel(readingState.documentController.getState().getPagesCurrent(), readingState.getHandler());
		
		synchronized (modeRenderables) {
			// Rebuilds the render list in a fixed order: book, selection overlay, highlights,
			// magnifier.
			highlightGroup.clear();
			modeRenderables.clear();
			modeRenderables.add(this.bookRenderable);
			modeRenderables.add(selectionRenderable);
			modeRenderables.add(highlightGroup);
			modeRenderables.add(magnifier);

			magnifier.setZoomedRenderable(modeRenderables);
		}
		
		// Events are delivered through the reading state's handler; the listener stays registered
		// until exitMode.
		readingState.documentController.registerListener(selectionListener, readingState.getHandler());
		
		super.enterMode(bookRenderable);
	}

	@Override
	public void exitMode() {
		// Unregisters the selection listener, then tells the client the selection session is over.
		super.exitMode();
		readingState.documentController.unregisterListener(selectionListener);
		if (listener2 != null) {
			listener2.onSelectionComplete();
		}
	}
	
	private ITextSelectionListener selectionListener = new ITextSelectionListener() {
		public void onSelectTextEvent(boolean success) {
			// Failed selection events change nothing; a null merged result, from a page without a
			// content rect, is also ignored.
			if (success) {
				// Make the selection persistent
				SelectionMode$SelectionInfo sel = getSelectionInfo();

				if (sel != null) {
					startLocation = sel.startLocation;
					startPage = sel.startPage;
					
					endLocation = sel.endLocation;
					endPage = sel.endPage;
					
					selectionInfo = sel;
					
					synchronized (selectionRenderable) {
						selectionRenderable.setStartPosition(sel.startPoint.x, sel.startPoint.y);
						selectionRenderable.setEndPosition(sel.endPoint.x, sel.endPoint.y);
						selectionRenderable.setRectangles(sel.rectangles);
						selectionRenderable.setVisible(true);
					}
					selectionRenderable.invalidate();
					
					// If we're not dragging, then notify the client 
					if (draggingState == SelectionMode$DraggingState.Idle) {
						notifyTextSelected(selectionInfo);
					}
				}
			}
		}
	};
	
	/**
	 * Walks the current pages in order and merges each one that has selected text. For example,
	 * pages selecting "foo" and then "bar" give "foo bar": start location and page from the first,
	 * end from the last. Returns null as soon as a selected page has no content rect. With no
	 * selection at all it returns an info with empty text rather than null.
	 */
	final SelectionMode$SelectionInfo getSelectionInfo() {
		SelectionMode$SelectionInfo overallSelection = new SelectionMode$SelectionInfo();
		
		RectF box = null;
		boolean first = true;
		for (IPageModel s : readingState.documentController.getState().getPagesCurrent()) {
			TextSelectionModel selection = s.getTextSelection();
			// The page's selection model is read under its own lock so its text, locations and
			// areas are taken together.
			synchronized (selection) {
				if (selection.getSelectedText() != null && selection.getSelectedText().length() > 0) {
					if (first) {
						overallSelection.orientation = selection.getTextOrientation();
					} else if (selection.getTextOrientation() != overallSelection.orientation) {
						overallSelection.orientation = ReadingEnums.TextOrientationEnum.Mixed;
					}
					
					if (!first) {
						overallSelection.text += " ";
					}
					overallSelection.text += selection.getSelectedText();
					
					if (overallSelection.startLocation == null) {
						overallSelection.startLocation = selection.getStartLocation();
						overallSelection.startPage = s;
					}
					overallSelection.endLocation = selection.getEndLocation();
					overallSelection.endPage = s;
					
					// The content rect maps page coordinates into content coordinates for every
					// value below.
					box = getPageContentRect(s);
					if (box != null) {
						final List<RectF> selectedRects = selection.getSelectedTextAreas();
						for (RectF tempRect : selectedRects) {
							// Convert the document coordinates to content coordinates
							RectF contentRect = new RectF();
							contentRect.left = RenderUtils.convertXCoordinate(tempRect.left, s.getSize(), box);
							contentRect.right = RenderUtils.convertXCoordinate(tempRect.right, s.getSize(), box);
							contentRect.top = RenderUtils.convertYCoordinate(tempRect.top, s.getSize(), box);
							contentRect.bottom = RenderUtils.convertYCoordinate(tempRect.bottom, s.getSize(), box);

							overallSelection.rectangles.add(contentRect);
						}
						
						/**
						 * The handle positions come from the bounding rectangle of all areas:
						 * its top left for the start handle and its bottom right for the end
						 * handle, converted to content and then to screen coordinates.
						 */
						RectF bounding = boundingRect(selectedRects);
						// The MIN_VALUE check lets only the first page with selected areas set
						// handle positions, so both handle positions come from that page's
						// bounding box.
						if (bounding != null && overallSelection.startHandlePosition.x == Float.MIN_VALUE) {
							float x1, y1, x2, y2;
							x1 = RenderUtils.convertXCoordinate(bounding.left, s.getSize(), box);
							y1 = RenderUtils.convertYCoordinate(bounding.top, s.getSize(), box);
							x2 = RenderUtils.convertXCoordinate(x1, RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
							y2 = RenderUtils.convertYCoordinate(y1, RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
							// The start handle is lifted by its screen height above the top left
							// corner, and the end handle is dropped by its hit box height below
							// the bottom right corner.
							overallSelection.startHandlePosition.set(x2, y2 - selectionRenderable.getStartHandleScreenHeight());
							
							x1 = RenderUtils.convertXCoordinate(bounding.right, s.getSize(), box);
							y1 = RenderUtils.convertYCoordinate(bounding.bottom, s.getSize(), box);
							x2 = RenderUtils.convertXCoordinate(x1, RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
							y2 = RenderUtils.convertYCoordinate(y1, RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
							overallSelection.endHandlePosition.set(x2, y2 + selectionRenderable.getEndHandleHitBoxScreenHeight());
						}
						// The start point comes from the first selected page, the end point from the last one
						if (overallSelection.startPoint.x == Float.MIN_VALUE && selection.getStartPoint() != null) {
							float x, y;
							x = RenderUtils.convertXCoordinate(selection.getStartPoint().x, s.getSize(), box); 
							y = RenderUtils.convertYCoordinate(selection.getStartPoint().y, s.getSize(), box); 
							overallSelection.startPoint.set(x, y);
						}

						if (selection.getEndPoint() != null) {
							float x, y;
							x = RenderUtils.convertXCoordinate(selection.getEndPoint().x, s.getSize(), box); 
							y = RenderUtils.convertYCoordinate(selection.getEndPoint().y, s.getSize(), box);
							overallSelection.endPoint.set(x, y);
						}
					} else {
						overallSelection = null;
						break;
					}
					
					first = false;
				}
			}
		}
		
		return overallSelection;
	}
	
	/**
	 * Returns null for a null or empty list, otherwise the union of the rectangles. For example,
	 * (10,20,30,40) and (5,25,50,35) give (5,20,50,40).
	 */
	private static RectF boundingRect(List<RectF> rects) {
		RectF answer = null;
		
		if (rects != null && rects.size() != 0) {
			answer = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);
			for (RectF rect : rects) {
				if (rect.left < answer.left) {
					answer.left = rect.left;
				}
				if (rect.right > answer.right) {
					answer.right = rect.right;
				}
				if (rect.top < answer.top) {
					answer.top = rect.top;
				}
				if (rect.bottom > answer.bottom) {
					answer.bottom = rect.bottom;
				}
			}
		}
		
		return answer;
	}
	
	public boolean enterModeThroughLongPress(float x, float y) {
		boolean answer = false;
		
		// Clears any previous overlay, highlight blink and selection before deciding what the new
		// press means.
		selectionRenderable.setVisible(false);
		selectionRenderable.invalidate();
		highlightGroup.stopAnimation();
		highlightGroup.setAlpha(0);
		highlightGroup.invalidate();

		notifySelectionChanging();
		selectionInfo = null;
		
		TouchModel model = buildTouchModel(x, y);
		if (model.getPageModel() != null) {
			IPageModel page = model.getPageModel();
			// A 16-unit tolerance at the 160 dpi baseline, scaled to the display density, for how
			// close a press must be to count as on a highlight.
			float tolerance = RenderUtils.convertDPI(16f, 160, RendererConfig.getDisplayMetrics().densityDpi);
			
			HighlightAreaModel highlight = page.getNearestHighlight(model.getPageX(), model.getPageY(), tolerance);
			// Away from any highlight, the press starts a long-press text selection whose updates
			// come through onScroll and onUp.
			if (highlight == null) {
				setDraggingState(SelectionMode$DraggingState.LongPressing);
				magnifier.setPosition((int) model.getScreenX(), (int) model.getScreenY());
				magnifier.setVisible(true);
				magnifier.invalidate();
				
				if (model.getPageModel().getImage(model.getPageX(), model.getPageY()) != null) {
					selectionInfo = null;
					selectionRenderable.setVisible(false);
					selectionRenderable.invalidate();
				} else {
					readingState.documentController.selectText(readingState.documentController.getState().getPagesCurrent(), page, model.getPageX(), model.getPageY(), null, null);
				}
				answer = true;
			} else {
				IHighlightModel hl = highlight.getHighlightModel();
	
				boolean hl_answer = false;
				if (listener2 != null) {
					IHighlightModel selectedHighlight = highlight.getHighlightModel();
					// Zero points are kept for the case where neither visible page yields a box
					// for the highlight.
					PointF startPoint = new PointF(), endPoint = new PointF();
					List<RectF> pages = new ArrayList<RectF>(); 
					
					// Each visible page contributes the screen-space bounding box of its part of
					// the highlight; the union of those boxes is what the client receives.
					IPageModel leftPage = bookRenderable.getPageModelLeft();
					if (leftPage != null) {
						HighlightAreaModel hlLeft = leftPage.getHighlight(selectedHighlight);
						if (hlLeft != null) {
							RectF bounding = boundingRect(hlLeft.getTextAreas());
							if (bounding != null) {
								RectF contentRect = getPageContentRect(leftPage);
								
								bounding = RenderUtils.convertRectF(bounding, leftPage.getSize(), contentRect);
								bounding = RenderUtils.convertRectF(bounding, RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
								
								pages.add(bounding);
							}
						}
					}

					IPageModel rightPage = bookRenderable.getPageModelRight();
					if (rightPage != null) {
						HighlightAreaModel hlRight = rightPage.getHighlight(selectedHighlight);
						if (hlRight != null) {
							RectF bounding = boundingRect(hlRight.getTextAreas());
							if (bounding != null) {
								RectF contentRect = getPageContentRect(rightPage);
								
								bounding = RenderUtils.convertRectF(bounding, rightPage.getSize(), contentRect);
								bounding = RenderUtils.convertRectF(bounding, RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
								
								pages.add(bounding);
							}
						}
					}

					RectF bounding = boundingRect(pages);
					if (bounding != null) {
						hl_answer = listener2.onHighlightSelected(new PointF(bounding.left, bounding.top), new PointF(bounding.right, bounding.bottom), selectedHighlight);
					} else {
						hl_answer = listener2.onHighlightSelected(startPoint, endPoint, selectedHighlight);
					}
				} 
				// Only a highlight the client accepts blinks; with no client, or a refusal, answer
				// stays false.
				if (hl_answer) {
					highlightGroup.clear();
					highlightGroup.setAlpha(0);
					// With two pages visible, both halves of a highlight that spans the spread are
					// drawn.
					if (bookRenderable.getPagesVisible() == ReadingEnums.PagesVisibleEnum.Two) {
						addHighlightRenderables(bookRenderable.getPageModelLeft(), hl);
						addHighlightRenderables(bookRenderable.getPageModelRight(), hl);
					} else {
						addHighlightRenderables(page, hl);
					}
					highlightGroup.startAnimation(blinkAnimation);
					highlightGroup.invalidate();
					answer = true;
				}
			}
		}
		
		// No page under the press, or a declined highlight, leaves selection mode at once.
		if (!answer) { 
			exitMode();
		}
		
		return answer;
	}
	
	/**
	 * Adds one renderable per text area of the page's part of the highlight, converted from page
	 * size to the content rect and tinted with the selection color; a null page or id, or a page
	 * without that highlight, adds nothing.
	 */
	private void addHighlightRenderables(IPageModel page, IHighlightModel id) {
		if (page != null && id != null) {
			HighlightAreaModel area = page.getHighlight(id);
			if (area != null) {
				final Color color = (Color) readingState.settings.getSelectionColorSetting().getValue();
				final RectF contentSize = page.getSize();
				final RectF screenSize = getPageContentRect(page);

				for (RectF textArea : area.getTextAreas()) {
					RectF contentRect = RenderUtils.convertRectF(textArea, contentSize, screenSize);
					
					HighlightRenderable renderable = new HighlightRenderable();
					renderable.setRectangle(contentRect);
					renderable.setColor(color);
					
					highlightGroup.add(renderable);
				}
			}
		}
	}

	/**
	 * Replaces any earlier client; passing null turns off all notifications.
	 */
	public void setListener(ITextSelectionEventListener listener) {
		this.listener2 = listener;
	}

	@Override
	public ReadingEnums.ReadingModeEnum getType() {
		return ReadingEnums.ReadingModeEnum.TextSelection;
	}

	/**
	 * Created once per mode and bound to this instance, so gestures always act on this mode's
	 * shared fields.
	 */
	private GestureHandler gestureHandler = new SelectionMode$SelectionGestureHandler(this);

	@Override
	public GestureHandler getGestureHandler() {
		return gestureHandler;
	}

}
