package com.draratro.drbd.start;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.EulaActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.LoginActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.RegionSettingsDialogActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.TutorialActivity;

/**
 * The user's taps on the screens that stand before the library on a first start: the EULA is
 * accepted, the region offered is kept, signing in is left for later, the tutorial is closed.
 */
public final class User {

    private User() {
    }

    public static Activity throughFirstRun(AppHost host) {
        for (int i = 0; i < 8; i++) {
            Activity top = host.top();
            if (top instanceof EulaActivity) {
                host.click(top.findViewById(ViewIds.acceptButton));
            } else if (top instanceof RegionSettingsDialogActivity) {
                host.click(top.findViewById(ViewIds.okButton));
            } else if (top instanceof LoginActivity) {
                host.click(withText(top, top.getString(StringIds.login_skip)));
            } else if (top instanceof TutorialActivity) {
                host.click(top.findViewById(ViewIds.close_button));
            } else {
                break;
            }
        }
        return host.top();
    }

    /** The shown view of the activity whose text is the given one. */
    static View withText(Activity activity, String text) {
        for (View v : AppHost.views(activity.getWindow().getDecorView())) {
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        throw new AssertionError("no \"" + text + "\" on " + AppHost.describe(activity));
    }
}
