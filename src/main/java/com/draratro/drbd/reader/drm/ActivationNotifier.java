/*
 * Holds an activation alias and id together with a listener and an Android Handler, and delivers
 * activation results to that listener on the handler's thread by posting an ActivationRunnable.
 * setHandler must be called before postActivateComplete, because the handler is used at post time.
 * The listener is read only when the runnable runs, so it must be set by then.
 */
package com.draratro.drbd.reader.drm;

import android.os.Handler;

import com.draratro.drbd.reader.java.drm.ActivateDeviceListener;
import com.draratro.drbd.reader.java.drm.ActivationResult;

public final class ActivationNotifier
{
    String activationAlias;
    String activationId;
    ActivateDeviceListener activationListener;
    /**
     * The Handler whose thread receives activation callbacks.
     */
    Handler activationKey;

    public final String getActivationId()
    {
        return activationId;
    }

    public final void setHandler(Handler handler)
    {
        activationKey = handler;
    }

    public final void setActivationListener(ActivateDeviceListener llistener)
    {
        activationListener = llistener;
    }

    public final void postActivateComplete(ActivationResult activationresult, int i)
    {
        // Only the result and code are captured now; the runnable reads activationListener later,
        // so whichever listener is set when it runs is the one called.
        activationKey.post(new ActivationRunnable(this, activationresult, i));
    }

    public final void setActivationId(String s)
    {
        activationId = s;
    }

    public final String getActivationAlias()
    {
        return activationAlias;
    }

    public final void setActivationAlias(String s)
    {
        activationAlias = s;
    }
}
