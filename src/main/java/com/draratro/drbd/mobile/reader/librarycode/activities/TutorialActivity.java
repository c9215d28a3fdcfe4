/*
 * Shows a tutorial or help page in a WebView inside a dimmed, titleless window, sized to the
 * display minus margins chosen by screen size and orientation. onCreate sets up the window, sizes
 * it, wires the close button and loads a page only when no saved WebView state could be restored.
 * onSaveInstanceState writes that WebView state into the bundle that a later onCreate reads back.
 * The progress bar is created in onCreate, initialized and refreshed on each resume, hidden on
 * pause and destroyed in onDestroy, so it must exist before onResume runs.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.draratro.drbd.mobile.reader.librarycode.DialogMargins;
import com.draratro.drbd.mobile.reader.librarycode.DialogUtils;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.TutorialHelper;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.common.EntitlementsProgressBar;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class TutorialActivity extends SonyObserverActivity {
	public static class Type {

	}

	/**
	 * Margin values are in density-independent units; onCreate multiplies them by the display
	 * density to get pixels.
	 */
	private static final DialogMargins tabletPortraitMargins = new DialogMargins(40.0f, 90.0f, 40.0f, 90.0f);
	private static final DialogMargins tabletLandscapeMargins = new DialogMargins(90.0f, 30.0f, 90.0f, 30.0f);
	/**
	 * Phones use the same 7-unit margin on every side in both orientations, so only tablets change
	 * layout when rotated.
	 */
	private static final DialogMargins phonePortraitMargins = new DialogMargins( 7.0f,  7.0f,  7.0f,  7.0f);
	private static final DialogMargins phoneLandscapeMargins = new DialogMargins( 7.0f,  7.0f,  7.0f,  7.0f);

	private WebView webView = null;
	private EntitlementsProgressBar progressBar = null;

	/**
	 * The intent's data string wins; otherwise the "tutorial.type" extra picks the page. "help",
	 * "home" and "reading" map to their own URLs, while any other value or a missing extra falls
	 * back to the pictorial tutorial. For example, type "faq" loads the pictorial URL.
	 */
	private void initWebView() {
		String url = getIntent().getDataString();
		if (url == null) {
			final String type = getIntent().getStringExtra("tutorial.type");
			if (type != null) {
				if (type.equals("help")) {
					url = TutorialHelper.getHelpUrl(this);
				} else if (type.equals("home")) {
					url = TutorialHelper.getTutorialHomeUrl(this);
				} else if (type.equals("reading")) {
					url = TutorialHelper.getTutorialReadingUrl(this);
				} else {
					url = TutorialHelper.getTutorialPictorialUrl(this);
				}
			} else {
				url = TutorialHelper.getTutorialPictorialUrl(this);
			}
		}
		webView.loadUrl(url);

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		LogAdapter.verbose("TutorialActivity", "onCreate: " + savedInstanceState);
		super.onCreate(savedInstanceState);

		// requestFeature must run before setContentView, or Android throws; FLAG_DIM_BEHIND
		// darkens whatever is shown beneath this window.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setContentView(LayoutIds.tutorial);

		final boolean isTablet = DialogUtils.isLargeScreen(this);
		final int orientation = getResources().getConfiguration().orientation;

		// Portrait selects the portrait margins; any other orientation value, including undefined,
		// selects landscape.
		final DialogMargins margins = isTablet ?
				((orientation == Configuration.ORIENTATION_PORTRAIT) ? tabletPortraitMargins : tabletLandscapeMargins) :
					((orientation == Configuration.ORIENTATION_PORTRAIT) ? phonePortraitMargins : phoneLandscapeMargins);

				final Window w = getWindow();

				// size the dialog window to the display minus the chosen margins
				final DisplayMetrics metrics = getResources().getDisplayMetrics();
				final WindowManager.LayoutParams params = w.getAttributes();
				final int densityDpi = metrics.densityDpi;
				final float density = metrics.density;
				final int widthPixels = metrics.widthPixels;
				final int heightPixels = metrics.heightPixels;
				final boolean isTabletSize = DialogUtils.isLargeScreen(metrics);
				LogAdapter.verbose("DialogUtils", "size: " + (isTabletSize ? "tablet" : "phone") + ", density: " + densityDpi
						+ ", scale: " + density + ", dpi: " + metrics.xdpi + "/" + metrics.ydpi);
				LogAdapter.verbose("DialogUtils", "display pixels: width: " + widthPixels + "  , height: " + heightPixels);
				LogAdapter.verbose("DialogUtils", "display    dip: width: " + widthPixels / density + ", height: " + heightPixels / density);
				LogAdapter.verbose("DialogUtils", "LayoutParams: x: " + params.x + ", " + params.horizontalMargin + ", "
						+ params.horizontalWeight + ", y: " + params.y + ", " + params.verticalMargin + ", "
						+ params.verticalWeight);
				// With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, so
				// they act as the left and top margins.
				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.x = Math.round(margins.left * density);
				params.y = Math.round(margins.top * density);
				// Width and height subtract both margins. For left and right margins of 40 at
				// density 2.0 on a 1600-pixel-wide display, x is 80 and width is 1600 - 80 - 80 =
				// 1440.
				params.width = widthPixels - Math.round(margins.right * density) - params.x;
				params.height = heightPixels - Math.round(margins.bottom * density) - params.y;
				LogAdapter.verbose("DialogUtils", "applyMargins: display layout: width: " + params.width + "  , height: "
						+ params.height + ", x: " + params.x + ", y: " + params.y);
				w.setAttributes(params);
				// The attributes are read back after setAttributes only to log the values the
				// window actually holds.
				final WindowManager.LayoutParams appliedParams = w.getAttributes();
				LogAdapter.verbose("DialogUtils", "applyMargins: LayoutParams: x: " + appliedParams.x + ", "
						+ appliedParams.horizontalMargin + ", " + appliedParams.horizontalWeight + ", " + appliedParams.width
						+ ", y: " + appliedParams.y + ", " + appliedParams.verticalMargin + ", "
						+ appliedParams.verticalWeight + ", " + appliedParams.height);

				// The close button just finishes the activity; any page state is not kept.
				findViewById(ViewIds.close_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						finish();
					}
				});
				webView = (WebView) findViewById(ViewIds.web_view);
				// The saved WebView state is restored; initWebView loads the URL only when none was restored.
				if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
					initWebView();
				}
				// Created after setContentView, because onResume calls initialize and refresh on
				// it.
				progressBar = new EntitlementsProgressBar(this);
	}

	@Override
	protected void onDestroy() {
		LogAdapter.verbose("TutorialActivity", "onDestroy");
		// Nulled after destroy so the destroyed bar is not kept alive by this activity.
		progressBar.destroy();
		progressBar = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LogAdapter.verbose("TutorialActivity", "onPause");
		progressBar.hide();
		super.onPause();
	}

	@Override
	protected void onResume() {
		LogAdapter.verbose("TutorialActivity", "onResume");
		super.onResume();
		progressBar.initialize();
		progressBar.refresh();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView's history into the same bundle that restoreState reads in onCreate.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		LogAdapter.verbose("TutorialActivity", "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		LogAdapter.verbose("TutorialActivity", "onStop");
		super.onStop();
	}
}
