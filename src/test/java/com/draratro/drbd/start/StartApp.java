package com.draratro.drbd.start;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import storestub.StoreStub;

/**
 * The start command (see the README; left out of `mvn verify`): the app started as Android
 * starts it, from its launcher icon or, with -Dbook=FILE, from a VIEW intent for that file; with
 * -Dstore=true it is pointed at the store stand-in, through the multi_region.xml on its SD card.
 * Prints each screen reached and saves a picture of the last one as target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = AppHost.DEVICE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File dir = new File(System.getProperty("basedir", "."), "target/start");
        AppHost host = new AppHost(new File(dir, "sdcard"));
        if (Boolean.parseBoolean(System.getProperty("store"))) {
            StoreStub store = StoreStub.start("reader@example.com", "reader");
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("multi_region.xml")) {
                String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                Files.write(new File(host.sdCard(), "multi_region.xml").toPath(),
                        store.regionSettings(xml).getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("store stand-in: " + store.webApi());
            if ((RuntimeEnvironment.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                System.out.println("not a debug build: the app does not read multi_region.xml from its card");
            }
        }
        String book = System.getProperty("book", "");
        if (book.isEmpty()) {
            host.launch();
        } else {
            host.open(new File(book));
        }
        User.throughFirstRun(host);
        for (String screen : host.screens()) {
            System.out.println(screen);
        }
        File png = new File(dir, "screen.png");
        host.screenshot(png);
        System.out.println("picture of the last screen: " + png);
    }
}
