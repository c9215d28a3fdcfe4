/*
 * Adapts an Android partial wake lock, which keeps the CPU running while the screen may turn off,
 * to the Lock2 acquire and release calls.
 */
package com.draratro.drbd.android.os.power;

import android.os.PowerManager;

import com.draratro.drbd.java.locks.Lock2;

public class WakeLock implements Lock2 {
    private static String TAG = "Reader::WakeLock";
    private PowerManager.WakeLock wakeLock = null;

    public WakeLock(PowerManager pm) {
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            if (wakeLock != null) {
                // With reference counting on, the lock is let go only after as many releases as
                // acquires.
                wakeLock.setReferenceCounted(true);
            }            
        }
    }

    @Override
    public void acquire() {
        wakeLock.acquire();
    }

    @Override
    public void release() {
        wakeLock.release();
    }
}
