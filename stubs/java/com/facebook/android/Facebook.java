/*
 * Stand-in for com.facebook.android.Facebook of the old Facebook Android SDK, which no registry
 * serves, and for the Facebook service behind it, which can't be had. Only the members the app
 * calls. authorize asks the user in a plain dialog instead of Facebook's sign-in page: Allow opens
 * a session with a fresh access token and reports onComplete, Cancel (or Back) reports onCancel.
 * request("me/feed", params, "POST") keeps the post on this instance's feed and answers as the Graph
 * API does, {"id":"USER_POST"} or {"error":{"message","type","code"}}. logout ends the session.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    public interface DialogListener {
        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }

    private static final String USER_ID = "1";

    private final String appId;

    private volatile String accessToken = null;

    private final List<Bundle> feed = Collections.synchronizedList(new ArrayList<Bundle>());

    private AlertDialog authDialog = null;

    public Facebook(final String appId) {
        this.appId = appId;
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public void authorize(final Activity activity, final String[] permissions, final int activityCode,
            final DialogListener listener) {
        final StringBuilder scope = new StringBuilder();
        for (final String permission : permissions) {
            scope.append(scope.length() == 0 ? "" : ",").append(permission);
        }
        authDialog = new AlertDialog.Builder(activity)
                .setTitle("Facebook")
                .setMessage("Allow app " + appId + " to " + scope + "?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        authDialog = null;
                        accessToken = UUID.randomUUID().toString();
                        final Bundle values = new Bundle();
                        values.putString("access_token", accessToken);
                        values.putString("expires_in", "0");
                        listener.onComplete(values);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        authDialog = null;
                        listener.onCancel();
                    }
                })
                .create();
        authDialog.show();
    }

    /**
     * The sign-in runs in this stand-in's dialog, never in an activity started for a result, so no
     * result belongs to it.
     */
    public void authorizeCallback(final int requestCode, final int resultCode, final Intent data) {
    }

    public void dismissAuthDialog() {
        if (authDialog != null) {
            authDialog.dismiss();
            authDialog = null;
        }
    }

    public String request(final String graphPath, final Bundle params, final String httpMethod)
            throws FileNotFoundException, MalformedURLException, IOException {
        try {
            if (!isSessionValid()) {
                return error("An active access token must be used to query information about the current user.",
                        "OAuthException", 2500);
            }
            if (!"me/feed".equals(graphPath) || !"POST".equals(httpMethod)) {
                return error("Unknown path components: /" + graphPath, "OAuthException", 2500);
            }
            final String message = params.getString("message");
            if ((message == null || message.length() == 0) && !params.containsKey("link")) {
                return error("(#100) Missing message or attachment", "OAuthException", 100);
            }
            synchronized (feed) {
                feed.add(new Bundle(params));
                return new JSONObject().put("id", USER_ID + "_" + feed.size()).toString();
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
    }

    private static String error(final String message, final String type, final int code) throws JSONException {
        final JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
        return new JSONObject().put("error", error).toString();
    }

    public String logout(final Context context) throws MalformedURLException, IOException {
        accessToken = null;
        return "true";
    }

    /**
     * The posts this session has accepted, oldest first.
     */
    public List<Bundle> getFeed() {
        return feed;
    }
}
