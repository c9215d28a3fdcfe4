/*
 * A posted task that carries one activation result and code. When it runs on the handler's thread,
 * it passes them to the activation listener that its ActivationNotifier holds at that moment.
 */
package com.draratro.drbd.reader.drm;

import com.draratro.drbd.reader.java.drm.ActivationResult;

final class ActivationRunnable
    implements Runnable
{
	final ActivationNotifier owner;
    final ActivationResult status;
    final int code;

    ActivationRunnable(ActivationNotifier ac, ActivationResult activationresult, int i)
    {
    	owner = ac;
        status = activationresult;
        code = i;
    }

    @Override
    public final void run()
    {
    	owner.activationListener.onActivateDeviceComplete(status, code);
    }
}
