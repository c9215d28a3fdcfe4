/*
 * A ViewPager whose paging by touch can be switched off. While swiping is disabled, both touch
 * hooks return false without calling the parent class, so drags neither change the page nor get
 * consumed. setSwipeAction can flip the flag at any time, and both constructors start with swiping
 * enabled.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.draratro.drbd.reader.android.support.LogAdapter;

public class SonyViewPager extends ViewPager {
	private static final String TAG = SonyViewPager.class.getSimpleName();
	private boolean swipeEnabled;
    public SonyViewPager(Context context) {
        super(context);
		swipeEnabled = true;
    }

    public SonyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    	swipeEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	
		// ignore swipe events while swiping is disabled
    	if (swipeEnabled) {
    		return super.onInterceptTouchEvent(ev);
    	} else {
    		// Returning false leaves the touch stream with the child views instead of the pager.
    		return false;
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	
		// ignore swipe events while swiping is disabled
    	if (swipeEnabled) {
    		return super.onTouchEvent(ev);
    	} else {
    		// Not consuming the event lets it travel back up to the parent views.
    		return false;
    	}
    }
    
    public void setSwipeAction(boolean enable)
    {
    	LogAdapter.verbose(TAG, "allowSwipe( " + enable + " )");
    	swipeEnabled = enable;
    }
}
