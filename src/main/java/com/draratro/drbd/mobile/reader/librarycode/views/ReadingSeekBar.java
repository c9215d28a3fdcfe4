package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar that can be drawn and operated in the reverse direction.
 */
public class ReadingSeekBar extends SeekBar {
	private boolean reversed = false;

	public ReadingSeekBar(Context context) {
		super(context);
	}

	public ReadingSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReadingSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/* (non-Javadoc)
	 * @see android.widget.ProgressBar#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		/* When reversed, draw the bar rotated by 180 degrees around its center.
		 */
		if (this.reversed) {
		    canvas.save();
		    // A 180-degree turn about the center flips the bar both ways, so progress fills from
		    // the right. The save and restore keep the rotation from affecting later drawing.
		    canvas.rotate(180, getWidth()/2.0f, getHeight()/2.0f);
		    super.onDraw(canvas);
		    canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.ProgressBar#onTouchEvent(android.view.MotionEvent)
	 */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
	    if (this.reversed) {
	    // Invert the onTouch reference
		float xPos = event.getX();
	    float rhs = getWidth();
	    // The touch is mirrored against getWidth(); with width at 300 and a touch at x 50, the bar
	    // receives x 250.
	    float newX = rhs - xPos;
	    MotionEvent e = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
				event.getAction(), newX, event.getY(), event.getMetaState());
	    handled = super.onTouchEvent(e);
	    } else {
	    handled = super.onTouchEvent(event);
	    }
	    return handled;
	}

    /**
     * Sets whether the seek bar is drawn and operated in reverse.
     * @param isReversed
     */
    public void setReversed(boolean isReversed) {
		// The bar is redrawn only when the direction actually changes.
		if (isReversed != this.reversed) {
	    	this.reversed = isReversed;
	    	this.invalidate();
	    }
    }
}
