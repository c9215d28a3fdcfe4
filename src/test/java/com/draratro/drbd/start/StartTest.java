package com.draratro.drbd.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.EulaActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app started from its launcher icon, as Android starts it, reaches the library; the EULA
 * is asked for on the first start only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = AppHost.DEVICE)
public class StartTest {

    @Test
    public void firstStartAsksForTheEulaAndTheNextOneDoesNot() throws Exception {
        AppHost host = new AppHost(new File(System.getProperty("basedir", "."), "target/start-test/sdcard"));

        Activity eula = host.launch();
        assertTrue(AppHost.describe(eula), eula instanceof EulaActivity);
        View accept = eula.findViewById(ViewIds.acceptButton);
        host.click(accept);
        assertTrue(EulaActivity.isEulaAccepted(eula));
        assertTrue(host.screens().toString(), User.throughFirstRun(host) instanceof HomeActivity);

        host.closeTask();
        int before = host.screens().size();
        host.launch();
        String second = host.screens().subList(before, host.screens().size()).toString();
        assertFalse(second, second.contains(EulaActivity.class.getName()));
        assertEquals(second, HomeActivity.class, User.throughFirstRun(host).getClass());
    }
}
