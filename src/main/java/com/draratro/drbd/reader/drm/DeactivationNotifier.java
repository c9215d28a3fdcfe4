/*
 * Holds a DeactivateDeviceListener and an Android Handler, and reports a deactivation result and
 * code by posting a DeactivationRunnable to the handler. The handler must be set before posting.
 * The listener is read only when the runnable executes.
 */
package com.draratro.drbd.reader.drm;

import android.os.Handler;

import com.draratro.drbd.reader.java.drm.ActivationResult;
import com.draratro.drbd.reader.java.drm.DeactivateDeviceListener;

public final class DeactivationNotifier
{
	Handler handler;
    DeactivateDeviceListener listener;

    public final void setHandler(Handler handlerkey)
    {
    	handler = handlerkey;
    }

    public final void setListener(DeactivateDeviceListener deactivatedevicelistener)
    {
    	listener = deactivatedevicelistener;
    }

    public final void postDeactivateComplete(ActivationResult activationresult, int i)
    {
    	handler.post(new DeactivationRunnable(this, activationresult, i));
    }
}
