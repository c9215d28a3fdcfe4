/*
 * Posts a message, with an optional picture and link, to the user's Facebook feed, and handles
 * sign-in and sign-out, reporting each outcome to a ShareHelper.Listener. Every instance shares
 * one lazily created Facebook object through getFacebook, so a session gained in authorize is the
 * one used by processMessage, isAuthorized and logout. authorize needs the activity given to the
 * constructor to show the login dialog. onDestroy dismisses that dialog and drops the activity.
 * processMessage and logout pass the handler to postListenerOnSuccess/postListenerOnError, while
 * authorize calls the listener directly.
 */
package com.draratro.drbd.mobile.reader.librarycode.share.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.draratro.drbd.mobile.reader.librarycode.share.ShareHelper;
import com.draratro.drbd.mobile.reader.librarycode.share.ShareHelper.Listener;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class FacebookHelper extends ShareHelper {
    private static final String TAG = "FacebookHelper";

    /**
     * Static, so its session state outlives any single helper; it is created on the first
     * getFacebook call and never replaced.
     */
    private static Facebook facebook = null;

    /**
     * Hosts the authorize dialog and is passed to logout. onDestroy sets it to null, after which
     * authorize calls onCancel unless a session is already valid.
     */
    private Activity activity = null;

    public FacebookHelper(final String postMessage, final Activity activity) {
        super(postMessage);
        this.activity = activity;
    }

    /**
     * The first call builds the Facebook object with the app id, and every later call returns that
     * same object.
     */
    public static Facebook getFacebook() {
        if (facebook == null) {
            facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        }
        return facebook;
    }

    // This implementation only supports message, picture and link.
    private static class FacebookPostFields {
        /**
         * These strings are the request parameter names sent with the POST to "me/feed".
         */
        public static final String Message = "message";
        public static final String Picture = "picture";
        public static final String Link = "link";
    }

    @Override
    protected final void processMessage(final Bundle data, final Listener listener, final Handler handler) {
        // Only three keys are copied from data. "message" is always put, as null when data lacks
        // it, since Bundle.getString returns null for a missing key.
        final Bundle params = new Bundle();
        params.putString(FacebookPostFields.Message, data.getString("message"));

        // The picture and the link are added only when their keys exist, so a missing key is left
        // out of the request rather than sent empty.
        if (data.containsKey("imageUrl"))
            params.putString(FacebookPostFields.Picture, data.getString("imageUrl"));

        if (data.containsKey("link"))
            params.putString(FacebookPostFields.Link, data.getString("link"));

        try {
            LogAdapter.verbose(TAG, "postMessage: posting to me/feed: " + params);
            // The request runs on the calling thread and returns the raw response text that is
            // parsed below.
            final String response = getFacebook().request("me/feed", params, "POST");
            LogAdapter.verbose(TAG, "postMessage: request response: " + response);
            // Like the other outcomes, this posts to the listener through the handler.
            if (TextUtils.isEmpty(response)) {
                postListenerOnError(listener, handler, 10, "empty response");
                return;
            }

            // A response that is not valid JSON throws here and ends in the final catch, which
            // reports code 10.
            final JSONObject json = new JSONObject(response);
            /*
             * On success, the JSON object holds an "id".
             */
            if (json.has("id")) {
                LogAdapter.verbose(TAG, "postMessage: request succeeded: id=\"" + json.getString("id") + "\"");
                postListenerOnSuccess(listener, handler);
            } else {
                /*
                 * On failure, the JSON object holds an "error" object with
                 * "message", "type" and "code". Without it, the raw response
                 * is reported.
                 */
                String message = response;
                // These defaults describe a response with neither "id" nor "error": the whole
                // response text is reported with code 10.
                String type = null;
                int code = 0;
                int subcode = 0;
                int errorCode = 10;
                if (json.has("error")) {

                    // getString and getInt throw if "message", "type" or "code" is missing, so an
                    // incomplete error object falls to the final catch with code 10 and its own
                    // exception message.
                    final JSONObject error = json.getJSONObject("error");
                    message = error.getString("message");
                    type = error.getString("type");
                    code = error.getInt("code");
                    if (error.has("error_subcode"))
                        subcode = error.getInt("error_subcode");
                    // Maps the response code to a listener code. 200 and 190 give 3, 506 gives 6,
                    // and anything else gives 10. For example,
                    // {"error":{"message":"m","type":"t","code":506}} ends in onError(6, "m").
                    switch (code) {
                    case 200:
                        // Permissions error -- must subscribe again?
                        errorCode = 3;
                        break;

                    // logout gets no listener, so the listener gets only the error callback below
                    // for this response.
                    case 190:
                        // Expired access token.
                        logout(null, handler);
                        errorCode = 3;
                        break;

                    case 506:
                        errorCode = 6;
                        break;

                    default:
                        errorCode = 10;
                        break;
                    }
                }

                // A nonzero subcode is appended after a slash, so code 190 with subcode 5 logs
                // "190/5: ", and code 190 alone logs "190: ".
                LogAdapter.warning(TAG, "postMessage: request error response: " + code + (subcode != 0 ? "/" + subcode : "") + ": "
                        + message + " (" + type + ")");

                postListenerOnError(listener, handler, errorCode, message);
            }
        } catch (final FileNotFoundException e) {
            LogAdapter.errorWithException(TAG, "postMessage: request failed with FileNotFoundException", e);
            postListenerOnError(listener, handler, 10, e.getMessage());
        } catch (final MalformedURLException e) {
            LogAdapter.errorWithException(TAG, "postMessage: request failed with MalformedURLException", e);
            postListenerOnError(listener, handler, 10, e.getMessage());
        } catch (final IOException e) {
            LogAdapter.errorWithException(TAG, "postMessage: request failed with IOException", e);
            // An unresolvable host is the only I/O failure reported with code 1.
            postListenerOnError(listener, handler,
                    e instanceof UnknownHostException ? 1 : 10, e.getMessage());
        } catch (final Exception e) {
            // Catches everything else, including JSON parsing errors and missing error fields.
            LogAdapter.errorWithException(TAG, "postMessage: request failed with Exception", e);
            postListenerOnError(listener, handler, 10, e.getMessage());
        }
    }

    @Override
    public void authorize(final Listener listener) {
        final Facebook facebook = getFacebook();
        if (facebook.isSessionValid()) {
            LogAdapter.verbose(TAG, "authorize: authorized");
            listener.onSuccess();
        } else if (activity == null)
            listener.onCancel();
        else {
            LogAdapter.verbose(TAG, "authorize: not authorized");
            try {
                facebook.authorize(activity, new String[] { "publish_stream" }, 4444,
                        new Facebook.DialogListener() {
                            @Override
                            public void onCancel() {
                                LogAdapter.verbose(TAG, "authorize: canceled");
                                // Every callback checks isCanceled first, so a helper canceled
                                // while the dialog was open reports nothing to the listener.
                                if (isCanceled())
                                    LogAdapter.verbose(TAG, "authorize: helper canceled");
                                else
                                    listener.onCancel();
                            }

                            @Override
                            public void onComplete(final Bundle values) {
                                LogAdapter.verbose(TAG, "authorize: complete: " + values);
                                // Success is reported only when the shared session has become
                                // valid after the dialog completes.
                                if (isCanceled())
                                    LogAdapter.verbose(TAG, "authorize: helper canceled");
                                else if (facebook.isSessionValid()) {
                                    LogAdapter.verbose(TAG, "authorize: valid session");
                                    listener.onSuccess();
                                }
                            }

                            @Override
                            public void onError(final DialogError e) {
                                // Dialog errors are reported with code 1. Errors from Facebook and
                                // exceptions thrown by authorize itself are reported with code 10.
                                LogAdapter.errorWithException(TAG, "authorize: DialogError", e);
                                if (isCanceled())
                                    LogAdapter.verbose(TAG, "authorize: helper canceled");
                                else
                                    listener.onError(1, e.getMessage());
                            }

                            @Override
                            public void onFacebookError(final FacebookError e) {
                                LogAdapter.errorWithException(TAG, "authorize: FacebookError", e);
                                if (isCanceled())
                                    LogAdapter.verbose(TAG, "authorize: helper canceled");
                                else {
                                    LogAdapter.verbose(TAG, "authorize: Facebook error: code: " + e.getErrorCode() + ", type: "
                                            + e.getErrorType());
                                    listener.onError(10, e.getMessage());
                                }
                            }
                        });
            } catch (final Exception e) {
                LogAdapter.errorWithException(TAG, "authorize: Exception from facebook.authorize", e);
                if (isCanceled())
                    LogAdapter.verbose(TAG, "authorize: helper canceled");
                else
                    listener.onError(10, e.getMessage());
            }
        }
    }

    @Override
    public boolean isAuthorized() {
        // Reads the shared object, so once any helper has signed in, every helper reports true
        // until the session ends.
        return getFacebook().isSessionValid();
    }

    @Override
    public void logout(final Listener listener, final Handler handler) {
        try {
            // Success is reported whatever text logout returns. Only the two caught exception
            // types lead to an error report.
            final String response = getFacebook().logout(activity);
            LogAdapter.verbose(TAG, "logout returned response: " + response);
            postListenerOnSuccess(listener, handler);
        } catch (final MalformedURLException e) {
            LogAdapter.verbose(TAG, "logout failed with MalformedURLException: " + e);
            postListenerOnError(listener, handler, 10, e.getMessage());
        } catch (final IOException e) {
            LogAdapter.verbose(TAG, "logout failed with IOException: " + e);
            postListenerOnError(listener, handler, 10, e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        LogAdapter.verbose(TAG, "onDestroy");
        // Dismisses any login dialog still open on the shared object before the activity reference
        // is dropped.
        getFacebook().dismissAuthDialog();
        activity = null;
    }
}
