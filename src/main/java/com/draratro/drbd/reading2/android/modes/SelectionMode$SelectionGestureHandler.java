/*
 * Turns touch gestures into text selection actions for the SelectionMode it is built with, reading
 * and writing that mode's package-private fields directly. A press on a start or end handle begins
 * a handle drag, recording the opposite end as the fixed anchor and a finger-to-handle offset. A
 * long press while Idle starts a fresh selection through the mode. Scrolls then move the magnifier
 * and ask the document controller to reselect text. Lifting the finger commits the result and
 * notifies the client. Scroll and up handling depend on the dragging state that onDown and the
 * long press set first.
 */
package com.draratro.drbd.reading2.android.modes;

import android.view.MotionEvent;

import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.model.TouchModel;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

class SelectionMode$SelectionGestureHandler extends GestureHandler {

	private final SelectionMode selectionMode;
	
	SelectionMode$SelectionGestureHandler(SelectionMode selectionMode) {
		this.selectionMode = selectionMode;
	}
	
	@Override
	public boolean onDown(MotionEvent event) {
		// Handles can only be grabbed while the selection overlay is shown; otherwise the press
		// falls through to the Idle reset below.
		if (selectionMode.selectionRenderable.isVisible()) {
			TouchModel model = selectionMode.buildTouchModel(event.getX(), event.getY());
			if (RenderUtils.containsPoint(model.getViewX(), model.getViewY(), selectionMode.selectionRenderable.getStartHandleHitBox())) {
				// For a handle 30 high and 40 wide this gives x = -20 and y = 20 before conversion
				// from viewport to screen units; both are negated afterwards, so the offset
				// opposes these signs.
				float x = -selectionMode.selectionRenderable.getStartHandleRect().width() / 2;
				float y = selectionMode.selectionRenderable.getStartHandleRect().height() * 2 / 3;

				x = - RenderUtils.convertWidth(x, RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
				y = - RenderUtils.convertHeight(y, RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
				
				selectionMode.dragOffset.set(x, y);
				
				// Dragging the start handle keeps the end of the selection fixed, so the end
				// anchor becomes the one passed to selectText on each scroll.
				selectionMode.handleLocation = selectionMode.endLocation;
				selectionMode.handlePage = selectionMode.endPage;
				
				selectionMode.setDraggingState(SelectionMode$DraggingState.StartHandle);
				// With vertical page flow the handle sits the other way, so the vertical offset is
				// mirrored.
				if (!selectionMode.pageFlowLeftToRight) {
					selectionMode.dragOffset.y = -selectionMode.dragOffset.y;
				}
				selectionMode.magnifier.setPosition((int) (model.getScreenX() + selectionMode.dragOffset.x), (int) (model.getScreenY() + selectionMode.dragOffset.y));
				selectionMode.magnifier.setVisible(true);
				selectionMode.magnifier.invalidate();
				
				selectionMode.notifySelectionChanging();
				return true;
			} else if (RenderUtils.containsPoint(model.getViewX(), model.getViewY(), selectionMode.selectionRenderable.getEndHandleHitBox())) {
				// Unlike the start handle, only x is negated after conversion, so the end offset
				// points the other way vertically.
				float x = selectionMode.selectionRenderable.getEndHandleRect().width() / 2;
				float y = selectionMode.selectionRenderable.getEndHandleRect().height() * 2 / 3;
				
				x = - RenderUtils.convertWidth(x, RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
				y = RenderUtils.convertHeight(y, RendererConfig.getViewportRect(), RendererConfig.getScreenRect());
				
				selectionMode.dragOffset.set(x, y);
				
				// Dragging the end handle keeps the start of the selection fixed as the anchor.
				selectionMode.handleLocation = selectionMode.startLocation;
				selectionMode.handlePage = selectionMode.startPage;
				
				selectionMode.setDraggingState(SelectionMode$DraggingState.EndHandle);
				selectionMode.magnifier.setPosition((int) (model.getScreenX() + selectionMode.dragOffset.x), (int) (model.getScreenY() + selectionMode.dragOffset.y));
				selectionMode.magnifier.setVisible(true);
				selectionMode.magnifier.invalidate();
				
				selectionMode.notifySelectionChanging();
				return true;
			} 
		} 
		
		// Any press that misses a handle resets to Idle, which is what lets onLongPress start a
		// new selection afterwards.
		selectionMode.setDraggingState(SelectionMode$DraggingState.Idle);

		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		// A long press during a handle drag or an earlier long press is ignored.
		if (selectionMode.draggingState == SelectionMode$DraggingState.Idle) {
			selectionMode.enterModeThroughLongPress(event.getX(), event.getY());
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { 
		boolean answer = false;
		
		// Only gestures that began on a handle or as a long press move the selection; plain
		// scrolls are left unconsumed.
		if (selectionMode.draggingState != SelectionMode$DraggingState.Idle) {
			final float x1, y1;
			
			x1 = e2.getX();
			y1 = e2.getY();
			
			TouchModel model = selectionMode.buildTouchModel(x1, y1);
			// During a long press the magnifier follows the finger itself; during a handle drag it
			// follows the finger plus the grab offset.
			if (selectionMode.draggingState == SelectionMode$DraggingState.LongPressing) {
				selectionMode.magnifier.setPosition((int) model.getScreenX(), (int) model.getScreenY());
			} else {
				selectionMode.magnifier.setPosition((int) (model.getScreenX() + selectionMode.dragOffset.x), (int) (model.getScreenY() + selectionMode.dragOffset.y));
			}
			selectionMode.magnifier.invalidate();
			
			if (model.getPageModel() != null) {
				IPageModel page = model.getPageModel();
				int screenX, screenY;
				
				// The same offset applied to the magnifier is added to the page point, so the
				// selection edge follows where the handle was grabbed rather than the fingertip.
				screenX = (int) (model.getPageX() + selectionMode.dragOffset.x);
				screenY = (int) (model.getPageY() + selectionMode.dragOffset.y);
				
				// Both handle branches make the same call; which end moves follows from the anchor
				// that onDown stored in handlePage and handleLocation.
				if (selectionMode.draggingState == SelectionMode$DraggingState.StartHandle) {
					selectionMode.readingState.documentController.selectText(
							selectionMode.readingState.documentController.getState().getPagesCurrent(), page,
							screenX, screenY, selectionMode.handlePage, selectionMode.handleLocation);
				} else if (selectionMode.draggingState == SelectionMode$DraggingState.EndHandle) {
					selectionMode.readingState.documentController.selectText(
							selectionMode.readingState.documentController.getState().getPagesCurrent(), page,
							screenX, screenY, selectionMode.handlePage, selectionMode.handleLocation);
				} else if (selectionMode.draggingState == SelectionMode$DraggingState.LongPressing) {
					// When an image is under the finger, the selection is cleared and hidden
					// instead of selecting text.
					if (model.getPageModel().getImage(model.getPageX(), model.getPageY()) != null) {
						selectionMode.selectionInfo = null;
						selectionMode.selectionRenderable.setVisible(false);
						selectionMode.selectionRenderable.invalidate();
					} else {
						// A long press passes no anchor, so the controller picks the selection
						// from the touched point alone; SelectionMode's selectionListener rebuilds
						// selectionInfo when the controller reports the event.
						selectionMode.readingState.documentController.selectText(
								selectionMode.readingState.documentController.getState().getPagesCurrent(), page,
								model.getPageX(), model.getPageY(), null, null);
					}
				}
			}
			answer = true;
		}
		return answer;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		TouchModel model = selectionMode.buildTouchModel(event.getX(), event.getY());
		// Taps on either handle are returned unconsumed so they do not end the mode; any other tap
		// leaves selection mode.
		if (RenderUtils.containsPoint(model.getViewX(), model.getViewY(), selectionMode.selectionRenderable.getStartHandleHitBox()) || 
			RenderUtils.containsPoint(model.getViewX(), model.getViewY(), selectionMode.selectionRenderable.getEndHandleHitBox())) {
			return false;
		} else {
			selectionMode.exitMode();
			
			return true;
		}
	}
	
	@Override
	public boolean onUp(MotionEvent event) {
		// Idle is set before the checks, so the selection listener and exitMode both see a
		// finished gesture.
		if (selectionMode.draggingState == SelectionMode$DraggingState.LongPressing) {
			selectionMode.setDraggingState(SelectionMode$DraggingState.Idle);
			// A missing selection or one that is only whitespace ends the mode instead of showing
			// handles.
			if (selectionMode.selectionInfo == null || selectionMode.selectionInfo.text == null || selectionMode.selectionInfo.text.trim().length() <= 0) {
				selectionMode.exitMode();
			} else {				
				// Update the information at the top level
				selectionMode.startLocation = selectionMode.selectionInfo.startLocation;
				selectionMode.startPage = selectionMode.selectionInfo.startPage;
				
				selectionMode.endLocation = selectionMode.selectionInfo.endLocation;
				selectionMode.endPage = selectionMode.selectionInfo.endPage;

				// Uses the same lock as enterMode and the selection listener when updating the
				// overlay; unlike the listener, this step also makes both handles visible.
				synchronized (selectionMode.selectionRenderable) {
					selectionMode.selectionRenderable.setStartPosition(selectionMode.selectionInfo.startPoint.x, selectionMode.selectionInfo.startPoint.y);
					selectionMode.selectionRenderable.setStartHandleVisible(true);
					selectionMode.selectionRenderable.setEndPosition(selectionMode.selectionInfo.endPoint.x, selectionMode.selectionInfo.endPoint.y);
					selectionMode.selectionRenderable.setEndHandleVisible(true);
					selectionMode.selectionRenderable.setRectangles(selectionMode.selectionInfo.rectangles);
					selectionMode.selectionRenderable.setVisible(true);
				}
				selectionMode.selectionRenderable.invalidate();
				
				// The selection listener skips notifying while a gesture is active, so this is
				// where a long-press selection first reaches the client.
				selectionMode.notifyTextSelected(selectionMode.selectionInfo);
			}
		} else if (selectionMode.draggingState == SelectionMode$DraggingState.StartHandle || selectionMode.draggingState == SelectionMode$DraggingState.EndHandle) {
			// A handle drag reports the final selection here, because the listener's per-update
			// notifications were suppressed while dragging.
			if (selectionMode.selectionInfo.text != null && selectionMode.selectionInfo.text.length() > 0) {
				selectionMode.notifyTextSelected(selectionMode.selectionInfo);
			}
			
			selectionMode.setDraggingState(SelectionMode$DraggingState.Idle);
		}
		
		// Always resets the grab offset and hides the magnifier, so a later long press starts with
		// no leftover offset.
		selectionMode.dragOffset.set(0, 0);
		selectionMode.magnifier.setVisible(false);
		selectionMode.magnifier.invalidate();
		
		return true;
	}

}
