/*
 * Keeps one shared set of screen parameters. On creation and on each onConfigurationChanged, it
 * reads the default display's metrics and passes the pixel width and a density to
 * ScreenConfiguration and ScreenLayout, then has ScreenDimensions refresh itself. The density
 * passed on is always 1.0, and the dpi values only feed a logged consistency check.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * Provides the DisplayMetrics for the current configuration; they are updated
 * by calling onConfigurationChanged()
 */
public class ScreenMetrics {
    private static ScreenMetrics instance = null;

    private static final String TAG = ScreenMetrics.class.getSimpleName();

    private int widthPx;

    private float density;

    private DisplayMetrics metrics = new DisplayMetrics();

    private Display display;

    private ScreenConfiguration screenConfiguration;

    private ScreenLayout screenLayout;

    private ScreenDimensions screenDimensions;
    
	/**
	 * The three helpers are built before updateMetrics runs, because it writes into each of them.
	 */
	private ScreenMetrics(final Context ctx) {
		final WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		this.display = wm.getDefaultDisplay();
		this.screenConfiguration = new ScreenConfiguration(ctx);
		this.screenLayout = new ScreenLayout(ctx);
		this.screenDimensions = new ScreenDimensions(ctx);
		this.updateMetrics();
	}

    /**
     * Synchronized on the class so only one instance is built. The context matters only on the
     * first call; later contexts are ignored.
     */
    public static ScreenMetrics getInstance(Context ctx) {
        synchronized (ScreenMetrics.class) {
            if (ScreenMetrics.instance == null) {
                ScreenMetrics.instance = new ScreenMetrics(ctx);
            }
            return instance;
        }
    }

    /**
     * Updates DisplayMetrics for the currently active configuration
     */
    private void updateMetrics() {
        this.display.getMetrics(this.metrics);

        this.widthPx = this.metrics.widthPixels;
        // Fixed at 1.0 on every update; the display's own density is not used.
        this.density = 1.0f;

        // The Y/X dpi ratio only produces a warning. For example, ydpi 320 and xdpi 300 give
        // 1.067, which is outside 0.95 to 1.05 and is logged. A zero xdpi is logged instead of
        // being divided by.
        if (this.metrics.xdpi != 0) {
            final float ratio = this.metrics.ydpi / this.metrics.xdpi;
            final boolean densityInconsistent = ratio < 0.95 || ratio > 1.05;
            if (densityInconsistent) {
            	final String msg = "Ignored Y/X density ratio deviates a lot from " +
            			"anticipated value of 1. Value: " + ratio;
                LogAdapter.warning(ScreenMetrics.TAG,
                        msg);
            }
        } else {
        	final String msg = "Ignored Y/X density ratio. xdpi Value is 0.";
            LogAdapter.warning(ScreenMetrics.TAG, msg);
        }

        // Width and density go to the first two helpers, while ScreenDimensions is told to refresh
        // with no arguments.
        this.screenConfiguration.setScreenParameters(this.widthPx, this.density);
        this.screenLayout.setCurrentScreenParameters(this.widthPx, this.density);
        this.screenDimensions.readCurrentScreenParameters2();
    }

    /**
     * Updates the DisplayMetrics after a configuration change
     */
    public void onConfigurationChanged() {
        LogAdapter.verbose(ScreenMetrics.TAG, "onConfigurationChanged");
        this.updateMetrics();
    }

    // Getters
    public ScreenConfiguration getScreenConfiguration() {
        return this.screenConfiguration;
    }

    public ScreenLayout getScreenLayout() {
        return this.screenLayout;
    }

    public ScreenDimensions getScreenDimensions() {
        return this.screenDimensions;
    }
}
