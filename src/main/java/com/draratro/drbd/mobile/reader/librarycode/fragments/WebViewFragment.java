/*
 * Hosts a single WebView in a fragment and routes its navigation, errors and history through
 * custom clients. ReaderWebViewClient watches every page load: it hands custom-scheme and mailto
 * links to other handlers, swaps in a local network-error page when the device is offline, and
 * records which URLs back navigation must skip. goBack, the back-key listener and stopLoading then
 * walk the WebView history using those records, while the static currentUrl keeps the last real
 * page across instances. onCreateView must run before the load, reload and stop methods, because
 * they use the WebView it creates. Owners can observe loads through PageLoadHandler and decide
 * certificate errors through SslErrorDialogHandler.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draratro.drbd.android.net.NetworkUtils;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.TutorialHelper;
import com.draratro.drbd.mobile.reader.librarycode.util.HandleSonyReaderUri;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.preferences.NetworkPreferences;

import java.util.HashSet;
import java.util.Set;

public class WebViewFragment extends SonyBaseFragment {
    public static interface PageLoadHandler {
    	
    	public void onPageLoadStart(final String url);
    	public void onPageLoadStop(final String url, boolean success);
    }
    
    public static interface SslErrorDialogHandler {
    	
    	public void showSslErrorDialog(WebView view, SslErrorHandler handler, SslError error); 
    }
    
	static final String TAG = WebViewFragment.class.getSimpleName();
	static final Object mailtoScheme = "mailto";
	
	/**
	 * Static, so one value is shared by every instance and outlives each fragment; it holds the
	 * last real page URL, or the URL that failed while the error page is showing.
	 */
	static String currentUrl = null;
	WebView webView = null;
	/**
	 * Set by SonyUriCallback.gotoLibrary so that the next finished page clears currentUrl instead
	 * of storing it.
	 */
	boolean leaving = false;
	boolean pageVisited = false;  // a page has been visited or reloaded in the WebView
	boolean initialPageFinished = false; // initial page has been fully loaded
	boolean showingErrorPage = false;  // currently showing an offline error page
	
	private SslErrorDialogHandler sslErrorDialogHandler = null;
	
	PageLoadHandler pageLoadHandler = null;
	
	/**
	 * URLs that goBack must skip: the offline error page and pages left within 10 ms of finishing.
	 */
	Set errorUrls = new HashSet();
	
	private class ChromeClient extends WebChromeClient {

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			
			LogAdapter.verbose(TAG, "onCreateWindow: dialog: " + isDialog + ", userGesture: " + isUserGesture + ", resultMsg: " + resultMsg);
			
			Activity activity = getActivity();
			
			if (activity != null) {
				WebView w = new WebView(activity);
				
				w.setVisibility(View.GONE);  // initially GONE
				webView.addView(w);
				w.setWebViewClient(new ExternalLinkWebViewClient(activity));
								
				WebViewTransport transport = (WebViewTransport) WebViewTransport.class.cast(resultMsg.obj);
				
				transport.setWebView(w);
				resultMsg.sendToTarget();
			}
			
			return true;
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// WebView progress runs 0 to 100, and the progress bar range here runs 0 to 10000, so
			// 45 percent becomes 4500.
			if (isVisible()) {
				SherlockFragmentActivity activity = getSherlockActivity();

				if (activity != null) {
					activity.setSupportProgress(newProgress * 100);
				}
			}
		}
	}
	
	private class SonyUriCallback implements HandleSonyReaderUri.Callback {
		
		@Override
		public void done() {
			LogAdapter.verbose(TAG, "Callback.done");
		}

		@Override
		public void gotoLibrary() {
			LogAdapter.verbose(TAG, "Callback.gotoLibrary");
			// Leaving the library finishes the host activity; the leaving flag then makes
			// onPageFinished forget currentUrl.
			final Activity activity = getActivity();
			
    		if (activity != null) {
    			activity.finish();
    		}
    		
			leaving = true;
		}

		@Override
		public void gotoSignIn() {
			LogAdapter.verbose(TAG, "Callback.gotoSignIn");
			ReaderApp.getInstance().restartWithService();
		}

		@Override
		public void loadUrl(final String url) {
			LogAdapter.verbose(TAG, "Callback.loadUrl: " + url);
			webView.loadUrl(url);
		}
	}
	
	private class ExternalLinkWebViewClient extends WebViewClient {
		final Context context;
		
		ExternalLinkWebViewClient(Context context) {
			this.context = context;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogAdapter.verbose(TAG, "shouldOverrideUrlLoading: " + url);
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			webView.removeView(view);
			
			return true;
		}
	}
	
	private static class ResubmitDialogBuilder implements DialogBuilderFragment.DialogBuilder {
		final Message positiveMessage;
		final Message negativeMessage;
		
		/**
		 * showResubmitDialog passes resend as the positive message and dontResend as the negative
		 * one, so Resubmit re-posts the form.
		 */
		ResubmitDialogBuilder(final Message positiveMessage, final Message negativeMessage) {
			this.positiveMessage = positiveMessage;
			this.negativeMessage = negativeMessage;
		}

		@Override
		public Dialog createDialog(Context activity, Bundle params) {
			return new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(StringIds.resubmitDialogTitle)
						.setMessage(StringIds.resubmitDialogMessage)
						.setPositiveButton(StringIds.resubmitButton, new PositiveClickListener())
						.setNegativeButton(StringIds.dontResubmitButton, new NegativeClickListener())
						.create();
		}
		
		private class PositiveClickListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				positiveMessage.sendToTarget();
			}
		}
		
		private class NegativeClickListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the chosen message is sent here.
				negativeMessage.sendToTarget();
			}
		}
	}

	@SuppressLint("NewApi")
	private class ReaderWebViewClient extends WebViewClient {
		/**
		 * Together with lastFinishedUrl, lets shouldOverrideUrlLoading tell whether a new
		 * navigation came right after a page finished; -1 means no pending finish.
		 */
		private long lastPageFinishTime = -1;
		private String lastFinishedUrl = null;
		
		@Override
		public void doUpdateVisitedHistory(WebView view,
										   String url,
										   boolean isReload) {
			LogAdapter.verbose(TAG, "ReaderWebViewClient doUpdateVisitedHistory: " + (isReload ? "reloaded" : "visited") + ": " + url);
			super.doUpdateVisitedHistory(view, url, isReload);
			
			// onPageStarted resets this flag, so it is true only if the current load reached
			// history.
			pageVisited = true;
		}

		@Override
		public void onFormResubmission(final WebView view,
									   final Message dontResend, 
									   final Message resend) {
			LogAdapter.verbose(TAG, "ReaderWebViewClient onFormResubmission: " + view.getUrl());
			
			// The WebView waits for one of the two messages, which the dialog buttons send.
			showResubmitDialog(dontResend, resend);	
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
				
			final SherlockFragmentActivity activity = getSherlockActivity();
			
			if (activity != null) {
				// 10000 is the top of the progress range, so the bar shows complete.
				activity.setSupportProgress(10000);
			}
			
			// Latches once: the first page that both finished and entered history marks the
			// initial load as done, and stopLoading depends on it.
			if (!initialPageFinished && pageVisited) {
				initialPageFinished = true;
			}
			
		    // While the error page is shown, currentUrl keeps the failing URL so reload can retry
		    // it.
		    if (!showingErrorPage) {
		    	if (leaving) {
					currentUrl = null;
					leaving = false;
				}
				else {
					currentUrl = view.getUrl();
				}
			}
		    
		    // Recorded for the timing check in the next shouldOverrideUrlLoading call.
		    lastPageFinishTime = SystemClock.uptimeMillis();
		    lastFinishedUrl = url;
		    
		    if (pageLoadHandler != null) {
		    	pageLoadHandler.onPageLoadStop(url, true);
		    }
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			pageVisited = false;
			if (pageLoadHandler != null) {
		    	pageLoadHandler.onPageLoadStart(url);
		    }
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			LogAdapter.warning(TAG, "ReaderWebViewClient onReceivedError: " + errorCode + ", " + description + ", " + failingUrl);
			if (pageLoadHandler != null) {
		    	pageLoadHandler.onPageLoadStop(failingUrl, false);
		    }
			
			final Activity activity = getActivity();

			if (activity != null) {
				// Errors are only replaced with the local page when there is no network; other
				// errors leave the WebView content as is.
				if (!NetworkUtils.isNetworkConnected(activity)) {
					final String errorPageUrl = TutorialHelper.getLocalizedBaseUrl(activity, StringIds.errorPageBaseUrl) + "/networkError.html";
					showingErrorPage = true;
					final String url = failingUrl;
					
					// Skipping the reload when the error page itself fails keeps the error page
					// from reloading itself in a loop; showingErrorPage is still set.
					if (!errorPageUrl.equals(url)) {
						currentUrl = url;
						webView.stopLoading();
						webView.loadUrl(errorPageUrl);
						
						// Adding the error page lets goBack step over it.
						if (!errorUrls.contains(errorPageUrl)) {
							errorUrls.add(errorPageUrl);
						}
					}
				}
			}
			else {
				LogAdapter.warning(TAG,
					"ReaderWebViewClient onReceivedError: " + errorCode + ", " + description + ", " + failingUrl + ", getActivity() == null");
			}
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			LogAdapter.warning(TAG, "ReaderWebViewClient onReceivedSslError: " + error);
			
			// Certificate decisions go to the owner through the setter; this local copy is read
			// through the getter.
			SslErrorDialogHandler sslErrorDialogHandler = getSslErrorDialogHandler();
			
			if (sslErrorDialogHandler != null) {
				sslErrorDialogHandler.showSslErrorDialog(view, handler, error);
			}
			else {
				// Nobody to ask: refuse the invalid certificate
				handler.cancel();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			final long now = SystemClock.uptimeMillis();
			// a page left within 10 ms of finishing is skipped when going back
			final boolean wasErrorUrl = (lastPageFinishTime > 0 && lastFinishedUrl != null && (now - lastPageFinishTime) < 10);
			
			// Any new navigation leaves the error page, so the flag is cleared before the URL is
			// routed.
			showingErrorPage = false;
			
			if (wasErrorUrl) {
				errorUrls.add(lastFinishedUrl);
			}
			
			LogAdapter.verbose(TAG, "ReaderWebViewClient shouldOverrideUrlLoading: " + (wasErrorUrl ? "-" : " ") + " " + url);
			
			// Clearing the pair means one finished page can match at most one following
			// navigation.
			lastPageFinishTime = -1;
			lastFinishedUrl = null;
			
			if (!TextUtils.isEmpty(url)) {
				final Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				
				// This scheme goes to HandleSonyReaderUri, which calls SonyUriCallback to finish,
				// sign in or load a URL.
				if (scheme.equals("sonyreader")) {
					HandleSonyReaderUri.processUri(new SonyUriCallback(), 
												   getActivity(), 
												   uri);
				}
				else if (scheme.equals(mailtoScheme)) {
					LogAdapter.verbose(TAG, "processMailToUri: starting activity for mailto: link: " + uri.toString());
					
					final Intent mailtoActivityIntent = new Intent(Intent.ACTION_SENDTO, uri);
					getActivity().startActivity(mailtoActivityIntent);
					
					// Reloads the current page after the mail app starts, since the mailto link
					// itself is not loaded in the WebView.
					view.reload();
				}
				else {
					// Other URLs are loaded in this WebView, and returning true stops the WebView
					// from loading them a second time.
					view.loadUrl(url);
				}
				
				return true;
			}
			
			// Empty URLs fall back to the WebView's own handling.
			return false;
		}
	}
	
	/**
	 * Walks history backward from the current entry and jumps to the nearest URL that differs from
	 * the current one and is not in errorUrls. Example: history [A, E, B] at index 2 with E
	 * recorded gives offset 0 - 2 = -2, landing on A. Returns false when no entry qualifies.
	 */
	final boolean goBack() {
		final WebBackForwardList list = webView.copyBackForwardList();		
		int size = list.getSize();
		
		if (size > 0) {
			int ix = list.getCurrentIndex();
			// This local name hides the static field; it is only the current history entry's URL.
			final String currentUrl = list.getItemAtIndex(ix).getUrl();
			
			for (int i = ix - 1; i >= 0; --i) {
				final String url = list.getItemAtIndex(i).getUrl();
				
				if (!url.equals(currentUrl) && !errorUrls.contains(url)) {
					webView.goBackOrForward(i - ix);
					
					LogAdapter.verbose(TAG, "goBack: to index: " + i + ", url: " + url);
					
					return true;
				}
			}
		}
		
		LogAdapter.verbose(TAG, "goBack: can't go back");
	
		return false;
	}
	
	public static void clearHistory() {
		currentUrl = null;
	}
	
	public static String getCurrentUrl() {
		return currentUrl;
	}
	
	/**
	 * Forgets the stored page and removes all WebView cookies.
	 */
	public static void logout(Context context) {
		currentUrl = null;
		
		// Creates the sync manager before the cookie manager is used.
		CookieSyncManager.createInstance(context);
		CookieManager cm = CookieManager.getInstance();
		
		if (cm != null) {
			if (cm.hasCookies()) {
				LogAdapter.verbose(TAG, "removing all cookies");
				cm.removeAllCookie();				
			}
			else {
				LogAdapter.verbose(TAG, "CookieManager has no cookies");
			}
		}
		else {
			LogAdapter.verbose(TAG, "no CookieManager");
		}
	}
	
	protected final void showResubmitDialog(final Message dontResend, final Message resend) {
		// The builder's first argument becomes the positive button's message.
		final DialogBuilderFragment f = DialogBuilderFragment.newInstance(new ResubmitDialogBuilder(resend, dontResend));
		final SherlockFragmentActivity activity = getSherlockActivity();
		// Assumes the fragment is attached; a null activity would fail here.
		final FragmentManager fm = activity.getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		final String tag = "Resubmit";
		// Removing an earlier dialog with the same tag in the same transaction keeps at most one
		// resubmit dialog showing.
		Fragment prev = fm.findFragmentByTag(tag);
        
		if (prev != null) {
            ft.remove(prev);
        }

        f.show(ft, tag);
	}
	
	public PageLoadHandler getPageLoadHandler() {
		return pageLoadHandler;
	}
	public SslErrorDialogHandler getSslErrorDialogHandler() {
		return sslErrorDialogHandler;
	}
	
	public String getUrl() {
		String url = null;
		
		if (webView != null) {
			url = webView.getUrl();
			LogAdapter.verbose(TAG, "getUrl: " + url);
		}
		else {
			LogAdapter.verbose(TAG, "getUrl: no WebView");
		}
		
		return url;
	}
	
	public void loadData(final String data) {
		LogAdapter.verbose(TAG, "loadData: " + data.length() + " chars");
		if (webView != null) {
			// The fixed base URL lets relative links in the given HTML resolve and sets the
			// content's origin.
			webView.loadDataWithBaseURL("http://ebookstore.example", data, "text/html", "UTF-8", null);
		}
	}
	
	public void loadUrl(final String url) {
		LogAdapter.verbose(TAG, "loadUrl: " + url);
		if (webView != null) {
			webView.loadUrl(url);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		LogAdapter.verbose(TAG, "onAttach: to: " + activity.getClass().getSimpleName());
		
		super.onAttach(activity);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		LogAdapter.verbose(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(config);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogAdapter.verbose(TAG, "onCreate: " + savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogAdapter.verbose(TAG, "onCreateView: savedInstanceState: " + savedInstanceState);
		// A new WebView is built on each view creation and its state comes back from
		// savedInstanceState below.
		webView = new WebView(getActivity());
	    webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    webView.setVerticalScrollBarEnabled(false);
	    webView.setHorizontalScrollBarEnabled(false);
	    webView.setWebViewClient(new ReaderWebViewClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setSupportZoom(true);
	    webView.getSettings().setBuiltInZoomControls(true);
	    // Required for ChromeClient.onCreateWindow to be called.
	    webView.getSettings().setSupportMultipleWindows(true);
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.getSettings().setUseWideViewPort(true);
	    
	    LogAdapter.verbose(TAG, "Device Model Name: \""
	    		+ NetworkPreferences.getInstance().getDeviceModel()
	    		+ "\", Device Version: \""
	    		+ NetworkPreferences.getInstance().getAppVersion() + "\"");
	    String userAgent = webView.getSettings().getUserAgentString();
	    // Appends " model/version" to the default agent, for example "Mozilla/5.0 ..." becomes
	    // "Mozilla/5.0 ... Model/1.2".
	    String ua = userAgent + " " + NetworkPreferences.getInstance().getDeviceModel()
	    			 + "/" + NetworkPreferences.getInstance().getAppVersion();
	    LogAdapter.verbose(TAG, "WebView User Agent: \"" + ua + "\"");
	    webView.getSettings().setUserAgentString(ua);
	    
	    webView.setOnKeyListener(new BackKeyListener());
	    webView.setWebChromeClient(new ChromeClient());
		
		if (savedInstanceState != null) {
			// Pairs with webView.saveState in onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		}
		
		return webView;
	}

	@Override
	public void onDestroy() {
		LogAdapter.verbose(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		LogAdapter.verbose(TAG, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LogAdapter.verbose(TAG, "onDetach");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		LogAdapter.verbose(TAG, "onHiddenChanged: is hidden: " + hidden);
		super.onHiddenChanged(hidden);


		final SherlockFragmentActivity activity = getSherlockActivity();

		if (activity != null) {
			// The progress bar is shown only while the fragment is visible, matching the isVisible
			// check in onProgressChanged.
			activity.setSupportProgressBarVisibility(!hidden);
		}
	}

	@Override
	public void onPause() {
		LogAdapter.verbose(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		LogAdapter.verbose(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Needs the WebView from onCreateView; the saved state is restored there.
		webView.saveState(outState);
		LogAdapter.verbose(TAG, "onSaveInstanceState outState: " + outState);
	}

	@Override
	public void onStart() {
		LogAdapter.verbose(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		LogAdapter.verbose(TAG, "onStop");
		super.onStop();
	}
	
	/**
	 * Logging only: it writes the cookie string stored for url, or the reason none is available.
	 */
	public void printCookies(final String url) {
		if (!TextUtils.isEmpty(url)) {
			final CookieManager cm = CookieManager.getInstance();
		    
			if (cm != null) {
				if (cm.hasCookies()) {
					final String cookies = cm.getCookie(url);
					
					if (TextUtils.isEmpty(cookies)) {
						LogAdapter.verbose(TAG, "printCookies: no cookies for " + url);
					}
					else {
						LogAdapter.verbose(TAG, "printCookies: cookie \"" + cookies + "\" for " + url);
					}
				}
				else {
					LogAdapter.verbose(TAG, "printCookies: CookieManager has no cookies for " + url);
				}
			}
			else {
				LogAdapter.verbose(TAG, "printCookies: no CookieManager");
			}
		}	
	}
	
	public void reload() {
		// Reloading the error page would only show it again, so the stored failing URL is loaded
		// instead.
		if (showingErrorPage) {
			webView.loadUrl(currentUrl);
		}
		else {
			webView.reload();
		}
	}
	
	public void setPageLoadHandler(PageLoadHandler handler) {
		pageLoadHandler = handler;
	}
	public void setSslHandler(SslErrorDialogHandler handler) {
		sslErrorDialogHandler = handler;
	}
	
	public void stopLoading() {
		LogAdapter.verbose(TAG, "stopLoading: mInitialPageFinished: " + initialPageFinished + ", mPageVisited: " + pageVisited);
		webView.stopLoading();
		
		// Before the first page finishes, stopping closes the whole activity; afterwards it steps
		// back only if the stopped load had entered history.
		if (initialPageFinished) {
			if (pageVisited && webView.canGoBack()) {
				goBack();				
			}
		}
		else {
			final Activity activity = getActivity();
			
			if (activity != null) {
				activity.finish();
			}
		}
	}
	
	private class BackKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the key-down event is handled, so one press steps back once.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				// Back on the error page closes the activity instead of returning to the failed
				// page.
				if (showingErrorPage) {
					final Activity activity = getActivity();
					
					if (activity != null) {
						activity.finish();
					}
					
					return true;
				}
				else if (goBack()) {
					return true;
				}
			}
			
			// Returning false leaves the key to default handling, which lets the activity handle
			// back when no history entry qualifies.
			return false;
		}
		
	}
	
}
