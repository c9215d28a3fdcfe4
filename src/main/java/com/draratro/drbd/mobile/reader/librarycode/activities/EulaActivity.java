/*
 * Shows the end user license agreement in a dialog-styled activity with two tabs, one WebView for
 * the agreement text and one for the license page, and records the user's choice in the private
 * "eula" preferences. onCreate sets window features, applies theme and margins through
 * modifyDisplay, then initView builds the tabs, web views and buttons and schedules the
 * locale-specific EULA load. Accept stores true and returns RESULT_OK, decline stores false and
 * returns RESULT_CANCELED. The humanKilled flag and the shared RouterActivity.killedByAndroid flag
 * record whether the activity ended by a user action, and onDestroy reads them. Other code can
 * read or write the stored answer through isEulaAccepted and setEulaAccepted.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.google.analytics.tracking.android.EasyTracker;
import com.draratro.drbd.mobile.reader.librarycode.ArrayRes;
import com.draratro.drbd.mobile.reader.librarycode.DialogMargins;
import com.draratro.drbd.mobile.reader.librarycode.DialogUtils;
import com.draratro.drbd.mobile.reader.librarycode.DimenRes;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ResourceIdConstants;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.util.ExternalBrowserLauncher;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * End User License Agreement Activity
 * 
 * Purpose: to show the End User License Agreement using the web url.
 * 
 */
public class EulaActivity extends Activity implements TabHost.OnTabChangeListener {

    /**
     * Holds the two tabs whose tags, "eula.tab.tag" and "license.tab.tag", onTabChanged compares
     * against.
     */
    private TabHost tabHost = null;
    private WebView eulaWebView = null;
    private WebView licenseWebView = null;
    /**
     * Set enabled from onPageFinished of the EULA web view.
     */
    View acceptButton = null;
    /**
     * Parallel to eulaUrls: the index of the device locale in this list picks the file name at the
     * same index.
     */
    private List<String> localeList = null;
    private String[] eulaUrls = null;
    private FrameLayout frameContainer;
    private LinearLayout webContainer;
    /**
     * Last orientation seen by onConfigurationChanged; it starts at 0, which equals
     * Configuration.ORIENTATION_UNDEFINED, so the first orientation change always reapplies the
     * display settings.
     */
    private int currentOrientation;
    /**
     * Set after the license page's first load so that switching back to that tab does not reload
     * it.
     */
    private boolean licenseLoaded = false;
    /**
     * Set only by the back press and the decline button; while it is false, onDestroy treats the
     * destruction as done by the system.
     */
    boolean humanKilled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogAdapter.verbose("EulaActivity", "onCreate: " + savedInstanceState);

        // Window features must be requested before any content is set, so these calls come before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.eulaActivity);

        // Theme, orientation and margins are set before initView builds the tabs and web views.
        modifyDisplay();

        initView();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the tab that was selected before recreation; onSaveInstanceState stores it
        // under "lastSelectedTab".
        if (savedInstanceState != null) {
            int selected = savedInstanceState.getInt("lastSelectedTab");
            tabHost.setCurrentTab(selected);
        }
        this.eulaWebView.restoreState(savedInstanceState);
        this.licenseWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lastSelectedTab", tabHost.getCurrentTab());
        this.eulaWebView.saveState(outState);
        this.licenseWebView.saveState(outState);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();

        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onDestroy() {
        LogAdapter.verbose("EulaActivity", "onDestroy(): " +
        		"humanKilled?: " + humanKilled +
        		", killedByAndroid: " + RouterActivity.killedByAndroid);

    	// Any destroy that was not preceded by back or decline marks
    	// RouterActivity.killedByAndroid true for other code to read.
    	if (!humanKilled) {
    		RouterActivity.killedByAndroid = true;
    	}

    	super.onDestroy();
        cleanup();
    }

    /**
     * Stops, detaches and destroys each WebView, then nulls its field. Each view is removed from
     * its container before destroy(), and the null checks make a second call do nothing.
     */
    private void cleanup() {
    	if (webContainer != null && licenseWebView != null) {
        	licenseWebView.stopLoading();
    		webContainer.removeView(licenseWebView);
    		licenseWebView.removeAllViews();
    		licenseWebView.clearCache(true);
    		licenseWebView.destroyDrawingCache();
    		licenseWebView.clearHistory();
    		licenseWebView.clearFormData();
    		licenseWebView.clearView();
    		licenseWebView.freeMemory();
    		licenseWebView.destroy();
    	    licenseWebView = null;
    	}

    	if (frameContainer != null && eulaWebView != null) {
    		eulaWebView.stopLoading();
    		frameContainer.removeView(eulaWebView);
    		eulaWebView.removeAllViews();
    		eulaWebView.clearCache(true);
    		eulaWebView.destroyDrawingCache();
    		eulaWebView.clearHistory();
    		eulaWebView.clearFormData();
    		eulaWebView.clearView();
    		eulaWebView.freeMemory();
    		eulaWebView.destroy();
    		eulaWebView = null;
    	}
    }

    @Override
    public void onBackPressed() {
    	// Make sure not killed by android...
    	LogAdapter.verbose("EulaActivity", "onBackPressed()" +
    			", killedByAndroid: " + RouterActivity.killedByAndroid);
    	// Marks the exit as user-initiated before finishing, so onDestroy leaves killedByAndroid
    	// false.
    	humanKilled = true;
    	RouterActivity.killedByAndroid = false;
    	super.onBackPressed();
    }

	/**
	 * Called when the activity is no longer visible to the user
	 */
	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance().activityStop(this);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    /**
     * Initializes the various view screen parts of the the UI widget.
     */
    private void initView() {
        // Reads the locale and file-name arrays that updateViewForLocale matches by index.
        localeList = Arrays.asList(getResources().getStringArray(ArrayRes.eulaLocales));
        eulaUrls = getResources().getStringArray(ArrayRes.eulaFileNames);
        tabHost = (TabHost) findViewById(ViewIds.eulaTabHost);
        tabHost.setup();

        // These tab tags must match the literal that onTabChanged compares.
        TabHost.TabSpec eulaTab = tabHost.newTabSpec("eula.tab.tag")
                .setIndicator(getString(StringIds.eulaTabLabel)).setContent(ViewIds.eulaTab);
        tabHost.addTab(eulaTab);
        TabHost.TabSpec licenseTab = tabHost.newTabSpec("license.tab.tag")
                .setIndicator(getString(StringIds.licenseTabLabel)).setContent(ViewIds.licenseTab);
        tabHost.addTab(licenseTab);

        tabHost.setOnTabChangedListener(this);
        frameContainer = (FrameLayout) findViewById(ViewIds.eulaFrame);
        webContainer = (LinearLayout) findViewById(ViewIds.licenseTab);

        licenseWebView = (WebView) findViewById(ViewIds.licenseWebView);
        licenseWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogAdapter.verbose("EulaActivity", "mLicenseWebView: onPageFinished: " + url);
            }

            // Returning true stops the web view from following the link; the link is opened in an
            // external browser instead.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    LogAdapter.verbose("EulaActivity", "mLicenseWebView: shouldOverrideUrlLoading: " + url);
                    ExternalBrowserLauncher.launchBrowser(EulaActivity.this, url);
                    return true;
            }
        });

        eulaWebView = (WebView) findViewById(ViewIds.eulaWebView);
        eulaWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogAdapter.verbose("EulaActivity", "mEulaWebView: onPageFinished: " + url);
                // The only place in this class that enables the accept button, after the agreement
                // page has loaded.
                acceptButton.setEnabled(true);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogAdapter.verbose("EulaActivity", "mEulaWebView: shouldOverrideUrlLoading: " + url);
                ExternalBrowserLauncher.launchBrowser(EulaActivity.this, url);
                return true;
            }
        });

        acceptButton = findViewById(ViewIds.acceptButton);
        // Both buttons write the same "eula" file and "eula.accepted" key that isEulaAccepted and
        // setEulaAccepted use.
        final SharedPreferences sharedPreferences = getSharedPreferences("eula", MODE_PRIVATE);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("eula.accepted", true);
                // commit() writes synchronously and returns false on failure; the failure is only
                // logged and the activity still returns RESULT_OK.
                if (!editor.commit()) {
                    LogAdapter.warning("EulaActivity", "Cannot save eula.accepted=true to preferences eula");
                }
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(ViewIds.declineButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("eula.accepted", false);
                if (!editor.commit()) {
                    LogAdapter.warning("EulaActivity", "Cannot save eula.accepted=false to preferences eula");
                }
                // Decline also marks the exit as user-initiated, so onDestroy leaves
                // killedByAndroid false.
                setResult(RESULT_CANCELED);
            	humanKilled = true;
            	RouterActivity.killedByAndroid = false;
                finish();
            }
        });
        		
        // Before Jelly Bean the page loads at once. From Jelly Bean on, the load is posted 250 ms
        // later on the handler created here, and any exception it throws is logged rather than
        // propagated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		    updateViewForLocale();
		} else {
	        // Load the EULA page after a short delay.
	        Handler handler = new Handler();
	        Runnable r = new Runnable() {
		        @Override
		            public void run() {
		                try {
		                    updateViewForLocale();
		                } catch(Exception e) {
		                    LogAdapter.errorWithException("EulaActivity", "initView(): WebView directly: Exception - " + e.toString(), e);
		                }
		            }
		        };
		    handler.postDelayed(r, 250);
		}
    }

    /**
     * Get the locale device setting
     * 
     * @return Locale string like: "ja_JP"
     */
    public static String getDeviceLocale() {
    	// Locale.toString() joins language and country with an underscore, for example "ja_JP"; a
    	// locale with no country gives just "ja".
    	String deviceLocale = Locale.getDefault().toString();

        LogAdapter.verbose("EulaActivity", "getDeviceLocale(): " + deviceLocale);
        return deviceLocale;
    }

    final void updateViewForLocale() {
        String deviceLocale = getDeviceLocale();
        // Matching is exact. A device locale of "fr_CA" that is not in the list gives -1, so the
        // first file name at index 0 is used.
        int listPosition = localeList.indexOf(deviceLocale);
        
        if (listPosition == -1) {
            // Not found in the locale list, so fall back to the first entry.
            listPosition = 0;
        }
        eulaWebView.setVisibility(View.VISIBLE);

        // Plain concatenation, so the base URL and directory strings must carry their own
        // separators.
        String fileName = getString(StringIds.documentBaseUrl) + getString(StringIds.eulaDirectory) + eulaUrls[listPosition];
        LogAdapter.verbose("EulaActivity", "updateCountry: locale: " + deviceLocale + ", position: " + listPosition + ", file url: " + fileName);
        eulaWebView.loadUrl(fileName);
    }

    /**
     * Information about tab changes.
     */
    public void onTabChanged(String tabId) {
        // The license page loads only on the first selection of its tab; after that, switching
        // tabs only toggles its visibility.
        if (tabId.equals("license.tab.tag") && licenseWebView != null) {
            if (!licenseLoaded) {
                String fileName = getString(StringIds.documentBaseUrl)
                        + getString(StringIds.licenseFileName);
                licenseWebView.loadUrl(fileName);
                licenseLoaded = true;
            }
            licenseWebView.setVisibility(View.VISIBLE);
        } else {
            licenseWebView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Display orientation change handler.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies theme, orientation lock and margins only when the orientation actually
        // changed.
        if (newConfig.orientation != currentOrientation) {
            currentOrientation = newConfig.orientation;
            modifyDisplay();
        }
    }

    /**
     * Check whether the EULA has been accepted by the user.
     * @param context
     * @return - true if the EULA has been accepted by the user, false otherwise.
     */
    public static boolean isEulaAccepted(Context context) {
    	// Mode 0 is MODE_PRIVATE, the same file that the buttons write; returns false if the key
    	// was never stored.
    	boolean accepted = context.getSharedPreferences("eula", 0)
    			.getBoolean("eula.accepted", false);
    	return accepted;
    }

    /**
     * Set whether the EULA has been accepted by the user.
     * @param context
     * @param accepted - true if the EULA has been accepted by the user, false otherwise.
     * @return - true if the value was set, false otherwise.
     */
    public static boolean setEulaAccepted(Context context, boolean accepted) {
    	SharedPreferences.Editor editor = context.getSharedPreferences("eula", 0).edit();
    	editor.putBoolean("eula.accepted", accepted);
    	// Returns the result of commit(), so false means the value was not persisted.
    	boolean bRet = editor.commit();

    	return bRet;
    }

    @Override
    public void finish() {
    	LogAdapter.verbose("EulaActivity", "finish()" +
    			", killedByAndroid: " + RouterActivity.killedByAndroid);
    	super.finish();
    }

    /**
     * Reads the four margins in pixels from dimension resources and hands them to DialogUtils to
     * apply to this window.
     */
    private void applyMargins() {
        float topMargin = getResources().getDimension(DimenRes.eulaMarginTop);
        float rightMargin = getResources().getDimension(DimenRes.eulaMarginRight);
        float bottomMargin = getResources().getDimension(DimenRes.eulaMarginBottom);
        float leftMargin = getResources().getDimension(DimenRes.eulaMarginLeft);

        DialogMargins margins = new DialogMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        DialogUtils.applyMargins(this, margins);
    }

    private void modifyDisplay(){
        // Small screens get the small-screen theme and are locked to portrait; large screens keep
        // the default theme and orientation.
        if (DialogUtils.isLargeScreen(this) == false) {
            setTheme(ResourceIdConstants.smallScreenTheme);
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }//else: Use default theme and orientation for large resolution.

        applyMargins();
    }
}
