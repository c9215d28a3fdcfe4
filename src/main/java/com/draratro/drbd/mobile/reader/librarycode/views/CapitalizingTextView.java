/*
 * Shows all text upper-cased by rewriting it in the setText overload that takes a buffer type.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that capitalizes its content.
 */
public class CapitalizingTextView extends TextView {

    public CapitalizingTextView(Context context) {
        super(context);
    }

    public CapitalizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CapitalizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null becomes an empty string. Other text is converted with toString, which loses any
        // spans, and is upper-cased in the default locale.
        if (text == null) {
            super.setText("", type);
        } else {
            super.setText(text.toString().toUpperCase(), type);
        }
    }
}
