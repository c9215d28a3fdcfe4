package com.draratro.drbd.mobile.reader.librarycode.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;
import com.draratro.drbd.reader.service.ReaderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the library for the screens' tests: as LibraryTestEnv does, and with the reader service
 * that ReaderApp binds handed to the bind call, as a device runs it in its own process.
 */
public final class ScreenTestEnv {

    private ScreenTestEnv() {
    }

    public static ReaderApp start() {
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        ReaderService service = Robolectric.setupService(ReaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ReaderService.class), service.onBind(new Intent()));
        return LibraryTestEnv.start();
    }
}
