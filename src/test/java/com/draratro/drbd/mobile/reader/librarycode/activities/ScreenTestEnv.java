package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;
import com.draratro.drbd.reader.service.ReaderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app started as for the library tests, with the reader service that ReaderApp binds handed
 * to the bind call, as the manifest's service would be on a device.
 */
final class ScreenTestEnv {

    private ScreenTestEnv() {
    }

    static ReaderApp start() {
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        // Free space on the data partition and on the card, which RouterActivity checks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ReaderService service = Robolectric.setupService(ReaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ReaderService.class), service.onBind(new Intent()));
        return LibraryTestEnv.start();
    }
}
