/*
 * Checks under Robolectric that NetworkUtils.isAirplaneModeWithoutNetwork needs both conditions:
 * the airplane setting on and no network. A single test changes the global setting and the shadow
 * connectivity manager in turn. It tries the setting on with the default network, then on with all
 * networks cleared, then off with networks still cleared.
 */
package com.draratro.drbd.android.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkUtilsTest {

    /** Airplane mode, read from the global settings on this API level, counts only without any network. */
    @Test
    public void airplaneModeWithoutNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 1);
        // The shadow manager still reports a network here, so the setting alone gives false.
        assertFalse(NetworkUtils.isAirplaneModeWithoutNetwork(context));

        shadowOf(connectivity).clearAllNetworks();
        // Clears both the list of networks and the active network info, so neither way of asking
        // finds one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(NetworkUtils.isAirplaneModeWithoutNetwork(context));

        // No network but the setting off also gives false, showing the setting is required too.
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0);
        assertFalse(NetworkUtils.isAirplaneModeWithoutNetwork(context));
    }
}
