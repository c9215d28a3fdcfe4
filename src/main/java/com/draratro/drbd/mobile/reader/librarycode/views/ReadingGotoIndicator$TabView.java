/*
 * One tab of the goto indicator: a layout holding a TextView with id android.R.id.content, which
 * remembers its position for click handling.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ReadingGotoIndicator$TabView
      extends LinearLayout {
    private int index;

    public ReadingGotoIndicator$TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getIndex() {
        return index;
    }

    /**
     * Must run after the tab layout is inflated. It centers the content and draws the resource
     * icon above the title at its intrinsic size.
     */
    public void init(String title, int resourceId, int idx) {
        index = idx;
        setGravity(Gravity.CENTER);
        TextView tv = (TextView) findViewById(android.R.id.content);
        tv.setText(title);
        Drawable icon = getContext().getResources().getDrawable(resourceId);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }
}
