/*
 * Places the text selection bar between two points and shows it. X centres the bar on the points'
 * midpoint and is clamped to the reading view's right edge and then to 0. Y puts the bar 4 px
 * above p1, or 4 px below p2 when above would be negative, or centres it vertically when below
 * would overflow.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.graphics.PointF;
import android.view.View;

class ReadingActivity$TextSelectionHandler$4 implements Runnable {
		final ReadingActivity$TextSelectionHandler handler;
		final PointF p1;
		final PointF p2;

		ReadingActivity$TextSelectionHandler$4(final ReadingActivity$TextSelectionHandler handler, final PointF p1,
				final PointF p2) {
			this.handler = handler;
			this.p1 = p1;
			this.p2 = p2;
		}

		public void run() {
			float barWidth = handler.activity.textSelectionBar.getWidth() + 4;
			float barHeight = handler.activity.textSelectionBar.getHeight();

			// compute X
			float positionX = (p1.x + p2.x)/2 - (barWidth/2);
			float positionY;
			// check if the text bar is going to appear off panel
			if(positionX + barWidth> handler.activity.readingView.getRight()){
			    positionX = (handler.activity.readingView.getRight() - barWidth);
			}
			if(positionX<0) positionX = 0;
			
			// compute Y
		    positionY =  (int)(p1.y) - barHeight - 4f;
		    // check if the text bar is going to appear off panel
	        if(positionY<0){
	            // For example, p1.y 30 with height 40 gives -14, so Y moves to p2.y + 4. With p2.y
	            // at 700 and the view spanning 0 to 720, 744 overflows and Y becomes 340.
	            positionY = p2.y + 4f;
	            if((positionY+barHeight)>handler.activity.readingView.getBottom()){
	                positionY = (handler.activity.readingView.getBottom()+handler.activity.readingView.getTop())/2 - (barHeight/2);
	            }
	        }
		    
			// The bar is positioned through the container's left and top padding, truncated to
			// whole pixels.
			handler.activity.textSelectionBarContainer.setPadding((int)positionX, (int)positionY, 0, 0);
			handler.activity.textSelectionBarContainer.setVisibility(View.VISIBLE);
            // setState has no show branch for TextSelection, so the visibility set just above is
            // what displays the bar.
            handler.activity.stateManager.setState(ReadingActivity$OverlayState.TextSelection, ReadingActivity$ActionBarState.Gone);
		}
	}
