/*
 * Runnable that expands the activity's search menu item when it is run from the message queue.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

/**
 * Retries the expansion of the search action view from the message queue.
 */
class ReadingActivity$StateManager$9 implements Runnable {
    final ReadingActivity$StateManager stateManager;

    ReadingActivity$StateManager$9(ReadingActivity$StateManager stateManager) {
        this.stateManager = stateManager;
    }

    @Override
    public void run() {
        // Nothing is expanded while searchMenuItem is null, so the retry then has no effect.
        if (stateManager.activity.searchMenuItem != null) {
            stateManager.activity.searchMenuItem.expandActionView();
        }
    }
}
