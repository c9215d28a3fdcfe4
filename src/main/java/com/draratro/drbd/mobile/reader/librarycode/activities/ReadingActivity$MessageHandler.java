/*
 * Delivers main-thread messages to the reading activity by their what code. It can be detached on
 * destroy, after which queued or late messages are dropped.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Handler;
import android.os.Message;

import com.draratro.drbd.mobile.reader.librarycode.callback.ReadingPosition;

/**
 * Handler of the reading screen, on the main thread. Message 0 carries a reading position from the
 * network (ReadingPositionSync, and the retries of processNetworkLocation); message 1 tells that the
 * book's annotations changed in the database (BookmarkSync).
 */
class ReadingActivity$MessageHandler extends Handler {
    private ReadingActivity activity;

    ReadingActivity$MessageHandler(ReadingActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Called from onDestroy: pending messages and runnables are dropped and later ones are ignored.
     */
    final void destroy() {
        // A null token removes every pending message and runnable of this handler.
        removeCallbacksAndMessages(null);
        this.activity = null;
    }

    @Override
    public void handleMessage(Message message) {
        // The field is read once into a local; after destroy it is null and the message is
        // ignored.
        ReadingActivity readingActivity = this.activity;
        if (readingActivity == null) {
            return;
        }
        switch (message.what) {
            case 0:
                // obj must be a ReadingPosition, or the cast throws.
                readingActivity.processNetworkLocation((ReadingPosition) message.obj);
                break;
            case 1:
                readingActivity.populateMarkupFromDatabase();
                break;
            default:
                // Codes other than 0 and 1 go to the base Handler.
                super.handleMessage(message);
                break;
        }
    }
}
