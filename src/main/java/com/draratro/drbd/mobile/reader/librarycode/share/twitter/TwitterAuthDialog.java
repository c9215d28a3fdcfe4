package com.draratro.drbd.mobile.reader.librarycode.share.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * Shows the login page in a WebView inside a full-screen translucent dialog. Each exit path
 * dismisses the dialog before calling the listener.
 */
public class TwitterAuthDialog extends Dialog {
    private String url = null;

    Listener listener = null;

    public TwitterAuthDialog(final Context context, final String url, final Listener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.url = url;
        this.listener = listener;
    }

    public interface Listener {
        public void callback(Uri uri);

        public void cancel();

        public void error();
    }

    // Catches the callback URL in shouldOverrideUrlLoading to finish the
    // authorization.
    class TwitterAuthWebViewClient extends WebViewClient {
        final TwitterAuthDialog dialog;

        public TwitterAuthWebViewClient(final TwitterAuthDialog dialog) {
            super();
            this.dialog = dialog;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            LogAdapter.verbose(TAG, "onPageFinished: url: " + url);
            super.onPageFinished(view, url);
            view.setVisibility(View.VISIBLE); // Show the page once it is loaded.
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            LogAdapter.verbose(TAG, "onReceivedError: errorCode: " + errorCode + ", description: " + description + ", failingUrl: "
                    + failingUrl);

            super.onReceivedError(view, errorCode, description, failingUrl);
            // dismiss() does not fire the cancel listener, so only error() is reported for a
            // failed load.
            dialog.dismiss();
            dialog.listener.error();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            LogAdapter.verbose(TAG, "shouldOverrideUrlLoading: url: " + url);

            final Uri uri = Uri.parse(url);

            // Try the correct URI only first.
            if (uri.getScheme().equals(TwitterConstants.TwitterScheme) && uri.getHost().equals(TwitterConstants.TwitterCallbackHost)) {
                dialog.dismiss();
                dialog.listener.callback(uri);
                return true;
            }

            // Any other URL is a step of the sign-in itself (the login form, a redirect): returning
            // false leaves the load to the WebView and the dialog stays open.
            return false;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogAdapter.verbose(TAG, "onCreate");

        // Must run before addContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /*
         * Create a web view, wrap it in a LinearLayout and wrap this
         * LinearLayout in a FrameLayout.
         */
        final WebView webview = new WebView(getContext());
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setWebViewClient(new TwitterAuthWebViewClient(this));

        /*
         * Turn JavaScript on in the WebView.
         */
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(url);

        webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Keep the page hidden until it is loaded. See
        // TwitterAuthWebViewClient.onPageFinished.
        webview.setVisibility(View.INVISIBLE);

        final LinearLayout webviewLayout = new LinearLayout(getContext());
        // Padding is in raw pixels, not dp, so the margin looks smaller on denser screens.
        webviewLayout.setPadding(20, 20, 20, 20);
        webviewLayout.addView(webview);

        final FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.addView(webviewLayout);

        addContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Fires only on a real cancel, such as Back with no page history left. The dismiss() calls
        // in the client do not trigger it.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                LogAdapter.verbose(TAG, "onCancel");
                listener.cancel();
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                LogAdapter.verbose(TAG, "onShow");
            }
        });

        // Clean up any resources associated with the web view.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                LogAdapter.verbose(TAG, "onDismiss");
                // Detaching the client stops late page events from reaching the listener after the
                // dialog is gone.
                webview.setWebViewClient(null);
            }
        });

        // Let the Back key go back in the page history while there is one.
        webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                LogAdapter.verbose(TAG, "onKey: " + event);
                // Matching only ACTION_DOWN means one press goes back one page, not two.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webview.canGoBack()) {
                    webview.goBack();
                    return true;
                }
                return false;
            }
        });
    }

    private static final String TAG = "TwitterAuthDialog";
}
