package com.draratro.drbd.mobile.reader.librarycode;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.draratro.drbd.reader.android.support.LogAdapter;

public final class DialogUtils {

    /**
     * Places the activity window inside the display area, keeping the given margins in pixels between each edge of
     * the window and the corresponding edge of the display area.
     */
    public static void applyMargins(Activity activity, DialogMargins margins) {
        final Window window = activity.getWindow();
        final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        final int displayWidth = displayMetrics.widthPixels;
        final int displayHeight = displayMetrics.heightPixels;

        final WindowManager.LayoutParams displayLayout = window.getAttributes();
        // TOP | LEFT makes x and y offsets from the top-left corner, so the left and top margins
        // map directly to position.
        displayLayout.gravity = Gravity.TOP | Gravity.LEFT;
        displayLayout.x = Math.round(margins.left);
        displayLayout.y = Math.round(margins.top);
        // Width and height fill what the margins leave; e.g. a 1080 px wide display with 40 px
        // left and 60 px right margins gives x 40 and width 980.
        displayLayout.width = displayWidth - Math.round(margins.right) - displayLayout.x;
        displayLayout.height = displayHeight - Math.round(margins.bottom) - displayLayout.y;

        LogAdapter.verbose("DialogUtils", "applyMargins: display layout: " + "width: "
                + displayLayout.width + "  , height: " + displayLayout.height + ", x: "
                + displayLayout.x + ", y: " + displayLayout.y);

        window.setAttributes(displayLayout);
    }

    /**
     * Checks if the smaller display dimension is at least 480 density-independent pixels.
     * 
     * @param activity
     *            activity whose display metrics are checked
     * @see #isLargeScreen(DisplayMetrics)
     */
    public static boolean isLargeScreen(Activity activity) {
        return isLargeScreen(activity.getResources().getDisplayMetrics());
    }

    /**
     * Checks if the smaller display dimension is at least 480 density-independent pixels.
     * 
     * @param displayMetrics
     *            screen display metrics
     */
    public static boolean isLargeScreen(DisplayMetrics displayMetrics) {
        boolean isLargeScreen = false;

        final float density = displayMetrics.density;
        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.heightPixels;
        // The smaller side is used, so the answer does not change with orientation; e.g. 1200x1920
        // px at density 2.0 gives 600, a large screen.
        final float dpi = width > height ? height : width;
        final float scaledWidth = dpi / density;
        if (scaledWidth >= 480) {
            isLargeScreen = true;
        }

        return isLargeScreen;
    }

}
