/*
 * Times a span in uptime milliseconds, from construction to the first stop() call, and logs it
 * through Logger.i as the message followed by " time:" and the difference.
 */
package com.draratro.drbd.reading2.android.utils;

import android.os.SystemClock;

public class Benchmark {

    private String tag;
    private String message;
    private long startTime;
    private long endTime;

    public Benchmark (String tag, String message) {
        this.tag = tag;
        this.message = message;
        this.startTime = SystemClock.uptimeMillis();
        this.endTime = 0;
    }

    public void stop () {
        // Zero means not yet stopped, so only the first call records and logs; later calls do
        // nothing.
        if (this.endTime == 0) {
        	this.endTime = SystemClock.uptimeMillis();
        	long diff = endTime - startTime;
        	Logger.i(tag,  message + " time:" + diff);
        }
    }
}
