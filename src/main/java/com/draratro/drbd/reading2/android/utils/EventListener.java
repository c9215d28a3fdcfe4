/*
 * Pairs a listener object with the Handler meant to deliver its events, storing both as given and
 * returning them unchanged.
 */
package com.draratro.drbd.reading2.android.utils;

import android.os.Handler;

public class EventListener {

    private Object listener = null;
    private Handler handler = null;

    public EventListener(Object listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public Object getListener() {
        return this.listener;
    }
}
