/*
 * Everything is built in code in one row: a message that takes the spare width, then the two
 * buttons. The bar and each button have their own visibility, so show() does not reveal a button
 * that was never displayed. The click handlers are fixed at construction and forward to the
 * listener fields, which can be replaced at any time.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;

/**
 * A bar with a message and optional OK and Close buttons. It starts hidden and shows on show().
 * Either button hides it again and then reaches the listener set for it; the set methods return
 * the button's view id, which the listener can compare against.
 */
public class NotificationBar extends LinearLayout {
    private final TextView messageView;
    private final Button okButton;
    private final Button closeButton;
    private View.OnClickListener okListener = null;
    private View.OnClickListener closeListener = null;

    public NotificationBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setVisibility(GONE);

        messageView = new TextView(context);
        // Zero width with weight 1 gives the message all the width the visible buttons leave.
        addView(messageView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        okButton = new Button(context);
        // Unique ids, so a listener shared by both buttons can tell them apart by the id the set
        // methods return.
        okButton.setId(View.generateViewId());
        okButton.setText(StringIds.ok);
        okButton.setVisibility(GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden before the listener runs, so a listener can call show() again to keep the
                // bar up.
                setVisibility(GONE);
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });
        addView(okButton);

        closeButton = new Button(context);
        closeButton.setId(View.generateViewId());
        closeButton.setText(StringIds.close);
        closeButton.setVisibility(GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
                if (closeListener != null) {
                    closeListener.onClick(v);
                }
            }
        });
        addView(closeButton);
    }

    /**
     * Only the button changes; the bar itself stays hidden until show().
     */
    public void displayOkButton(boolean display) {
        okButton.setVisibility(display ? VISIBLE : GONE);
    }

    public void displayCloseButton(boolean display) {
        closeButton.setVisibility(display ? VISIBLE : GONE);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public int setOkClickListener(View.OnClickListener listener) {
        okListener = listener;
        return okButton.getId();
    }

    public int setCloseClickListener(View.OnClickListener listener) {
        closeListener = listener;
        return closeButton.getId();
    }

    public void unsetOkClickListener(View.OnClickListener listener) {
        // Clears only when the same listener is passed, so an earlier caller cannot remove a
        // listener that was set after its own.
        if (okListener == listener) {
            okListener = null;
        }
    }

    public void unsetCloseClickListener(View.OnClickListener listener) {
        if (closeListener == listener) {
            closeListener = null;
        }
    }
}
