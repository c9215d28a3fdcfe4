/*
 * Sets a view's background drawable through whichever platform method the running API level
 * provides.
 */
package com.draratro.drbd.android.app;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * View properties set in the way the running API level provides.
 * 
 */
@TargetApi(16)
public final class ViewProperties {
    private ViewProperties() {
    }

    /**
     * Sets the background of a view; null removes it.
     */
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background) {
        // setBackground exists only from API 16 on, and older releases have only
        // setBackgroundDrawable, so this check picks the call at run time. @TargetApi keeps lint
        // quiet about the newer branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        }
        else {
            view.setBackgroundDrawable(background);
        }
    }
}
