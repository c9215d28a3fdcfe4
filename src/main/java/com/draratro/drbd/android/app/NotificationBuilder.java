/*
 * Builds a platform notification in one call from an icon, a title, a text and a pending intent,
 * stamped with the current time; the class holds no state.
 */
package com.draratro.drbd.android.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Builds notifications.
 * 
 */
public final class NotificationBuilder {
    private NotificationBuilder() {
    }

    /**
     * Builds a notification that shows an icon, a title and a text, and sends the given intent
     * when touched. The text is also the ticker text.
     * 
     * @param context Context
     * @param icon Resource id of the small icon
     * @param text Text of the notification
     * @param title Title of the notification
     * @param intent Intent sent when the notification is touched
     * @return the notification
     */
    @SuppressWarnings("deprecation")
    public static Notification createStandardNotification(Context context, int icon, String text,
            String title, PendingIntent intent) {
        // The Notification.Builder(Context) constructor is deprecated on newer API levels, hence
        // the suppressed warning. setWhen takes the wall-clock time in milliseconds when this
        // method runs, so the shown time is build time, not the time the notification is posted.
        return new Notification.Builder(context)
                .setSmallIcon(icon)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .build();
    }
}
