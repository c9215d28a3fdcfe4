/*
 * Posts a status with an optional link and cover image, and runs the OAuth sign-in that has to
 * come first. authorize() fetches a request token on a worker thread, then showAuthDialog() opens
 * the dialog on the calling thread. The dialog's callback trades the verifier for an access token,
 * again off that thread, and stores it. processMessage() reads the stored token back and posts
 * with it. The stored key pair is the shared state: isAuthorized() tests it, while logout(),
 * removeCredentials() and a 401 reply clear it. onDestroy() drops the activity and the dialog,
 * which stops any sign-in still waiting.
 */
package com.draratro.drbd.mobile.reader.librarycode.share.twitter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.share.ShareHelper;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.io.ByteArrayInputStream;
import java.net.UnknownHostException;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Tweets through twitter4j. The access token is kept in the share preferences, so a user signs in
 * once; authorization goes through TwitterAuthDialog, which catches the callback URL.
 */
public class TwitterHelper extends ShareHelper {
    private static final String TAG = "TwitterHelper";

    /**
     * Passed with the request token, so Twitter ends sign-in by redirecting to this scheme and
     * host.
     */
    private static final String CallbackUrl = TwitterConstants.TwitterScheme + "://" + TwitterConstants.TwitterCallbackHost;

    /**
     * Preference keys of the token and its secret; isAuthorized() needs both to be present.
     */
    private static final String AccessTokenKey = "twitter.access.token";

    private static final String AccessTokenSecretKey = "twitter.access.token.secret";

    // What Twitter counts for a media attachment and for a link wrapped in t.co, against the 140
    // characters.
    private static final int ImageSize = 23;

    private static final int LinkSize = 22;

    /**
     * Set to null by onDestroy(); authorize() and showAuthDialog() then stop instead of opening a
     * dialog on a finished activity.
     */
    private Activity activity = null;

    private final SharedPreferences prefs;

    /**
     * Non-null only while the sign-in dialog is open; each of its outcomes, and onDestroy(), set
     * it back to null.
     */
    private TwitterAuthDialog authDialog = null;

    public TwitterHelper(final String postMessage, final Activity activity, final SharedPreferences prefs) {
        super(postMessage);
        this.activity = activity;
        this.prefs = prefs;
    }

    /**
     * Forgets the stored access token, so the next post authorizes again.
     */
    public static void removeCredentials(final SharedPreferences prefs) {
        // Both keys are removed in one commit, and isAuthorized() needs both, so afterwards it
        // reports false.
        final Editor editor = prefs.edit();
        editor.remove(AccessTokenKey);
        editor.remove(AccessTokenSecretKey);
        editor.commit();
    }

    public int getImageSize() {
        return ImageSize;
    }

    public int getLinkSize() {
        return LinkSize;
    }

    /**
     * Each call builds a fresh client with only the app's consumer key; a flow then adds the
     * user's access token or uses the client for the request token.
     */
    private static Twitter newTwitter() {
        final Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(TwitterConstants.TwitterApiKey, TwitterConstants.TwitterApiSecret);
        return twitter;
    }

    /**
     * Maps a failure to the codes ShareActivity shows: 1 for an unknown host, 3 for rejected
     * credentials (which are then removed), 6 for a duplicate status and 10 for anything else.
     */
    private int errorCode(final TwitterException e) {
        // Checked first, so a failed host lookup maps to 1 whatever status the exception also
        // carries.
        if (e.isCausedByNetworkIssue() && e.getCause() instanceof UnknownHostException) {
            return 1;
        }
        // HTTP 401 means the stored token is refused; dropping it makes isAuthorized() false, so
        // the next share signs in again.
        if (e.getStatusCode() == 401) {
            removeCredentials(prefs);
            return 3;
        }
        if (e.getErrorCode() == 187) {
            return 6;
        }
        return 10;
    }

    @Override
    protected final void processMessage(final Bundle data, final Listener listener, final Handler handler) {
        // The link goes after the message, as in the plain text share.
        String text = data.getString("message");
        // Example: a message M with a link L gives the text "M L"; with no link the message is
        // posted alone.
        if (data.containsKey("link")) {
            text = text + " " + data.getString("link");
        }
        final StatusUpdate update = new StatusUpdate(text);
        // The image bytes are streamed from memory under a fixed file name; no file is written.
        if (data.containsKey("image")) {
            update.setMedia("cover.jpg", new ByteArrayInputStream(data.getByteArray("image")));
        }

        try {
            final Twitter twitter = newTwitter();
            // The token comes from the keys authorize() stores; processMessage() does not check
            // isAuthorized() itself.
            twitter.setOAuthAccessToken(new AccessToken(prefs.getString(AccessTokenKey, null),
                    prefs.getString(AccessTokenSecretKey, null)));
            LogAdapter.verbose(TAG, "postMessage: updating status: " + text);
            final Status status = twitter.updateStatus(update);
            LogAdapter.verbose(TAG, "postMessage: update succeeded: id=" + status.getId());
            postListenerOnSuccess(listener, handler);
        } catch (final TwitterException e) {
            LogAdapter.errorWithException(TAG, "postMessage: update failed with TwitterException", e);
            postListenerOnError(listener, handler, errorCode(e), e.getMessage());
        } catch (final Exception e) {
            // Any other failure, such as a runtime error while building the request, reports the
            // generic code 10.
            LogAdapter.errorWithException(TAG, "postMessage: update failed with Exception", e);
            postListenerOnError(listener, handler, 10, e.getMessage());
        }
    }

    /**
     * Runs on the UI thread. The token requests run on a worker thread; the dialog and the
     * listener calls come back through a Handler of the calling thread.
     */
    @Override
    public void authorize(final Listener listener) {
        // A stored token finishes at once on the calling thread, with no network call.
        if (isAuthorized()) {
            LogAdapter.verbose(TAG, "authorize: authorized");
            listener.onSuccess();
        } else if (activity == null)
            listener.onCancel();
        else {
            LogAdapter.verbose(TAG, "authorize: not authorized");
            // Created on the calling thread, so the posts below run the dialog and the listener
            // calls there; that thread must have a Looper, such as the UI thread.
            final Handler handler = new Handler();
            final Twitter twitter = newTwitter();
            // Network calls may not run on the UI thread, so the request token is fetched on a
            // plain thread that ends after one post.
            new Thread() {
                @Override
                public void run() {
                    try {
                        final RequestToken requestToken = twitter.getOAuthRequestToken(CallbackUrl);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAuthDialog(twitter, requestToken, listener, handler);
                            }
                        });
                    } catch (final TwitterException e) {
                        LogAdapter.errorWithException(TAG, "authorize: request token failed", e);
                        // errorCode() may clear the credentials here too, from the worker thread.
                        postListenerOnError(listener, handler, errorCode(e), e.getMessage());
                    }
                }
            }.start();
        }
    }

    private void showAuthDialog(final Twitter twitter, final RequestToken requestToken, final Listener listener,
            final Handler handler) {
        // The request token can take a while; if the helper was canceled or onDestroy() ran
        // meanwhile, the dialog is skipped and the listener is not called.
        if (isCanceled() || activity == null) {
            LogAdapter.verbose(TAG, "authorize: helper canceled");
            return;
        }
        authDialog = new TwitterAuthDialog(activity, requestToken.getAuthorizationURL(), new TwitterAuthDialog.Listener() {
            @Override
            public void callback(final Uri uri) {
                // The redirect ends the dialog's part, so the field is cleared before the network
                // step starts.
                authDialog = null;
                final String verifier = uri.getQueryParameter("oauth_verifier");
                LogAdapter.verbose(TAG, "authorize: callback: " + uri);
                // Twitter sends "denied" instead of a verifier when the user refuses.
                if (TextUtils.isEmpty(verifier)) {
                    // This is the listener's own cancel() below, so a refusal reports onCancel
                    // just like a closed dialog.
                    cancel();
                    return;
                }
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Uses the same client and request token that produced the
                            // authorization URL; the verifier is only valid with that token.
                            final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                            final Editor editor = prefs.edit();
                            editor.putString(AccessTokenKey, accessToken.getToken());
                            editor.putString(AccessTokenSecretKey, accessToken.getTokenSecret());
                            // Written before success is posted, so the listener already sees
                            // isAuthorized() as true.
                            editor.commit();
                            LogAdapter.verbose(TAG, "authorize: authorized as " + accessToken.getScreenName());
                            postListenerOnSuccess(listener, handler);
                        } catch (final TwitterException e) {
                            LogAdapter.errorWithException(TAG, "authorize: access token failed", e);
                            postListenerOnError(listener, handler, errorCode(e), e.getMessage());
                        }
                    }
                }.start();
            }

            @Override
            public void cancel() {
                authDialog = null;
                LogAdapter.verbose(TAG, "authorize: canceled");
                // Once the helper is canceled, the listener is not told again.
                if (isCanceled())
                    LogAdapter.verbose(TAG, "authorize: helper canceled");
                else
                    listener.onCancel();
            }

            @Override
            public void error() {
                authDialog = null;
                LogAdapter.verbose(TAG, "authorize: error");
                // A failure of the dialog itself reports error code 1, the same as an unknown
                // host.
                postListenerOnError(listener, null, 1, null);
            }
        });
        authDialog.show();
    }

    @Override
    public boolean isAuthorized() {
        // Both halves must be present; a token without its secret counts as signed out.
        return prefs.getString(AccessTokenKey, null) != null && prefs.getString(AccessTokenSecretKey, null) != null;
    }

    /**
     * OAuth tokens have no logout of their own: forgetting them ends the session.
     */
    @Override
    public void logout(final Listener listener, final Handler handler) {
        removeCredentials(prefs);
        postListenerOnSuccess(listener, handler);
    }

    @Override
    public void onDestroy() {
        LogAdapter.verbose(TAG, "onDestroy");
        // Dismissing here keeps the dialog from outliving its activity; the cleared activity also
        // stops a request token that arrives later from opening another one.
        if (authDialog != null) {
            authDialog.dismiss();
            authDialog = null;
        }
        activity = null;
    }
}
