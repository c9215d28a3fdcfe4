/*
 * A posted task carrying one deactivation result and code. When it runs, it calls the listener
 * that its DeactivationNotifier holds at that moment.
 */
package com.draratro.drbd.reader.drm;

import com.draratro.drbd.reader.java.drm.ActivationResult;

final class DeactivationRunnable
    implements Runnable
{
	final DeactivationNotifier owner;
    final ActivationResult status;
    final int code;

    DeactivationRunnable(DeactivationNotifier tc, ActivationResult activationresult, int i)
    {
    	owner = tc;
        status = activationresult;
        code = i;
    }

    @Override
    public final void run()
    {
    	owner.listener.onDeactivateDeviceComplete(status, code);
    }
}
