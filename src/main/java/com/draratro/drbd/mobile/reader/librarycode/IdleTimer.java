package com.draratro.drbd.mobile.reader.librarycode;

import android.os.CountDownTimer;

/**
 * Timer that notifies the {@link ReaderApp} when 180 seconds have passed.
 */
public final class IdleTimer extends CountDownTimer {

    final ReaderApp app;

    public IdleTimer(ReaderApp application) {
        // 180 * 1000 ms is three minutes. The one-second ticks do nothing, and only onFinish acts.
        super(180 * 1000, 1 * 1000); // millisInFuture, countDownInterval
        this.app = application;
    }

    @Override
    public final void onFinish() {
        app.rescanPending = true;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }

}
