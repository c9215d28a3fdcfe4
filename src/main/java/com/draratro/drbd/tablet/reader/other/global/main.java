/*
 * Entry activity that decides whether to go on to the router activity. On API 17 and above it asks
 * UserManager for the serial number of the user running the app. A serial above zero shows an
 * alert with a single OK button, and that button finishes the activity through
 * FinishOnClickListener. A serial of zero, or an older API level, calls launchRouter, which starts
 * the router in a new task and then finishes this activity.
 */
package com.draratro.drbd.tablet.reader.other.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.UserManager;

public class main extends Activity {
    /**
     * This function is used to launch the router activity.
     */
    private void launchRouter() {
        Intent routerIntent = new Intent();
        routerIntent.setClassName("com.draratro.drbd.tablet.reader.other.global", "com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity");
        routerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(routerIntent);
        finish();
    }

    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // getSerialNumberForUser and Process.myUserHandle exist only from API 17, so older devices
        // skip the check and launch the router directly.
        if (Build.VERSION.SDK_INT >= 17) {
            if (((UserManager) getSystemService(Context.USER_SERVICE)).getSerialNumberForUser(Process.myUserHandle()) > 0) {
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.STR_ATTENTION).setMessage(R.string.STR_MSG_OWNER_USER_REQUIRED).setPositiveButton("OK", new FinishOnClickListener(this)).show();
            } else {
                launchRouter();
            }
        } else {
            launchRouter();
        }
    }
}
