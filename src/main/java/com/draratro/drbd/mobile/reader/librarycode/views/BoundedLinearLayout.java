/*
 * Lays out children like a LinearLayout but never offers them more width or height than two caps.
 * The caps start at Integer.MAX_VALUE, which means no limit. They are set from layout attributes
 * at inflation or through the setters, and onMeasure lowers the parent's specs to the caps before
 * the normal LinearLayout measuring runs.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.draratro.drbd.mobile.reader.librarycode.StyleableAttrs;

/**
 * A LinearLayout whose measured width and height are capped at a maximum.
 */
public class BoundedLinearLayout extends LinearLayout {
    private int maxHeight = Integer.MAX_VALUE;
    private int maxWidth = Integer.MAX_VALUE;

    public BoundedLinearLayout(Context context) {
        super(context);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * Index 0 of the styled array is read as the width cap and index 1 as the height cap. An
     * absent attribute keeps Integer.MAX_VALUE, and the array is recycled once read.
     */
    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.boundedLinearLayout);
            if (a != null) {
                maxWidth = a.getDimensionPixelSize(0, Integer.MAX_VALUE);
                maxHeight = a.getDimensionPixelSize(1, Integer.MAX_VALUE);
                a.recycle();
            }
        }
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the size is lowered and the mode is kept. With a cap of 500, a parent offering
        // AT_MOST 800 becomes AT_MOST 500, and EXACTLY 800 becomes EXACTLY 500.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (maxWidth < width) {
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, widthMode);
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight < height) {
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, heightMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The new cap is read the next time onMeasure runs.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        invalidate();
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        invalidate();
    }
}
