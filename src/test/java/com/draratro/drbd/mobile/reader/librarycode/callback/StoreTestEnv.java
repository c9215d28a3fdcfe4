/*
 * Prepares tests that talk to a StoreStub. start() points the shadowed external storage at a fresh
 * temp directory, starts the store and writes a multi_region.xml there, built from the app's asset
 * by store.regionSettings. It then starts the library and drains the main looper. startFor runs
 * before LibraryTestEnv.start so the file is already on the card when the app starts. signIn and
 * run then drive ExternalTaskHandler on a thread of its own and wait for it, so tasks see the same
 * card and store for the rest of the test.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import storestub.StoreStub;

/**
 * The app started as on a device whose card holds a multi_region.xml naming the store stand-in
 * (read when logging is on, as in a debuggable build), started as LibraryTestEnv starts it.
 */
public final class StoreTestEnv {

    /**
     * Credentials handed to StoreStub.start; tests pass this same pair to signIn.
     */
    public static final String ACCOUNT = "reader@example.com";
    public static final String PASSWORD = "secret";

    private StoreTestEnv() {
    }

    public static StoreStub start() throws Exception {
        // A new temp directory serves as the external storage root, so files written by earlier
        // tests are not on this card.
        File card = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile();
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        StoreStub store = startFor(card);
        LibraryTestEnv.start();
        // the reader service's connection is handed over on the main looper
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    /** Starts the store stand-in and writes the card's multi_region.xml that names it. */
    public static StoreStub startFor(File card) throws Exception {
        StoreStub store = StoreStub.start(ACCOUNT, PASSWORD);
        // The asset is read whole and rewritten through regionSettings, so the card's copy names
        // this store and not whatever the asset names.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("multi_region.xml")) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Files.write(new File(card, "multi_region.xml").toPath(),
                    store.regionSettings(xml).getBytes(StandardCharsets.UTF_8));
        }
        return store;
    }

    /** Signs the account in through the sign-in task, as the login screen queues it. */
    public static void signIn(String account, String password) throws Exception {
        DownloadConfig config = new DownloadConfig();
        // DownloadConfig carries the account in its action-token URL field and the password in its
        // download URL field; type 0 is the sign-in task that receives this payload.
        config.setActionTokenUrl(account);
        config.setDownloadUrl(password);
        run(0, config);
    }

    /**
     * Runs a task of the given type on a thread of its own, as the network thread runs it, while
     * the main looper delivers what the task posts.
     */
    public static void run(int type, Object payload) throws Exception {
        final ExternalTask task = new ExternalTask(type);
        task.setPayload(payload);
        // ExternalTaskHandler.execute runs off the main thread, so anything it posts to the main
        // looper waits for the idle() below.
        final Thread worker = new Thread(() -> ExternalTaskHandler.execute(task), "NWTask");
        worker.start();
        // await returns false if the worker is still alive when it stops waiting, and the test
        // then fails instead of hanging.
        if (!LibraryTestEnv.await(() -> !worker.isAlive())) {
            throw new AssertionError("task " + type + " did not end");
        }
        // Delivers what the task posted to the main looper before it finished.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
