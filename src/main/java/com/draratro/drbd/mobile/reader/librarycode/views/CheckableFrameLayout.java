/*
 * Frame layout that keeps a checked flag and shows it through its background: opaque grey when
 * checked, none when unchecked.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.draratro.drbd.android.app.ViewProperties;

/**
 * A FrameLayout that implements Checkable interface.
 * 
 * Check state is represented by the background color of the view.
 * 
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {

    private boolean checked;

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // The flag is stored before the background changes, and each call with true builds a new
        // ColorDrawable. Because toggle goes through here, the flag and the background stay in
        // step.
        this.checked = checked;
        ViewProperties.setBackground(this, checked ? new ColorDrawable(0xFF666666) : null);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
