/*
 * Shared helpers for Robolectric tests of the library. start marks storage and registers the bound
 * services before ReaderApp.initForProcess runs. readerDir and writeEpub put book files where
 * scans and the folder watcher look. await drives the main looper until a condition holds, and
 * touch presses a view for a chosen time. booksShowing, listItem and find locate activities and
 * views for assertions. State is static and kept only in readerService.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.ThumbnailService;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.service.ReaderService;
import com.draratro.drbd.reading2.android.ReadingTestBooks;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the library as the app does (mounted card with free space, its services bound,
 * ReaderApp.initForProcess) and makes small book files and finds views for the tests.
 */
public final class LibraryTestEnv {

    /**
     * Set by start and returned by readerService(); it is null until start has run.
     */
    private static ReaderService readerService;

    private LibraryTestEnv() {
    }

    public static ReaderApp start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Free space on the data partition and on the card, which RouterActivity and the downloads check.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // Each partition is registered with 100000 blocks, 50000 of them free and 50000 available,
        // so both report half their space as available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // The cast holds only in tests whose @Config names ReaderApp as the application, as all
        // tests here do.
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        // The services ReaderApp binds get their binders handed to the bind call directly, each to
        // the calls for its own service. The reader service comes first: binding the thumbnail
        // service already starts the app.
        readerService = Robolectric.setupService(ReaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ReaderService.class),
                new ComponentName(app, ReaderService.class), readerService.onBind(new Intent()));
        ThumbnailService service = Robolectric.setupService(ThumbnailService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ThumbnailService.class),
                new ComponentName(app, ThumbnailService.class), service.onBind(new Intent()));
        // Runs only after storage and both bindings are in place, so the app starts against them.
        app.initForProcess();
        return app;
    }

    /** The reader service that start() set up and handed to ReaderApp's bind call. */
    public static ReaderService readerService() {
        return readerService;
    }

    public static File readerDir() {
        File dir = new File(StorageUtils.getReaderDir());
        // mkdirs does nothing when the directory already exists, so repeated calls return the same
        // directory.
        dir.mkdirs();
        return dir;
    }

    /** Writes a minimal EPUB with the given title. */
    public static File writeEpub(File dir, String name, String title) throws IOException {
        File file = new File(dir, name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try {
            // The EPUB container format requires mimetype as the first entry, so it is written
            // before anything else and through its own helper instead of put.
            ReadingTestBooks.store(zip, "mimetype", "application/epub+zip");
            // container.xml names content.opf as the package file, which is written next.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                    + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            // title and name are inserted as they are, so they must not hold XML special
            // characters such as < or &; name also serves as the book's unique identifier.
            put(zip, "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\""
                    + " version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:title>" + title + "</dc:title><dc:creator>Test Author</dc:creator>"
                    + "<dc:identifier id=\"id\">" + name + "</dc:identifier><dc:language>en</dc:language></metadata>"
                    + "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/></spine></package>");
            put(zip, "c1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                    + "<head><title>" + title + "</title></head><body><p>" + title + "</p></body></html>");
        } finally {
            // Closing writes the archive's central directory; without it the file would not be a
            // readable zip.
            zip.close();
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // Entries are encoded as UTF-8, the encoding XML assumes when a declaration names none.
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    /**
     * Runs the main looper, its clock moving on with the time waited, until the condition holds or
     * twenty seconds have passed.
     */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        // Each round advances the looper's clock by 50 ms and sleeps 50 ms of real time, so at
        // most about 200 rounds fit into the twenty seconds, which also gives work on other
        // threads time to finish.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            // The condition is checked only after idling, so one already true still returns after
            // a single 50 ms step.
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The user's finger on the view for the given time: a tap, or past half a second a long press. */
    public static void touch(View view, long ms) throws InterruptedException {
        // Both events carry the same down time and the UP is stamped ms later, so a touch of 600
        // reads as a 600 ms press to anything comparing event times; the point 1,1 is relative to
        // the view.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(ms);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, MotionEvent.ACTION_UP, 1, 1, 0));
        // Idles the main looper so clicks or long-press work posted by the touch has run before
        // touch returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The Books section of the library, opened as its home tile opens it, once it shows the book
     * with the given title.
     */
    public static Activity booksShowing(final String title) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SonyViewPagerActivity.class);
        intent.putExtra("LibView State", 7);
        intent.putExtra("Item Details", 12);
        intent.putExtra("LibView Section", 17);
        intent.putExtra("Focused Frag", 3);
        final Activity library = Robolectric.buildActivity(SonyViewPagerActivity.class, intent).setup().get();
        // Throws instead of returning false so the missing title shows in the failure message.
        if (!await(() -> listItem(library.getWindow().getDecorView(), title) != null)) {
            throw new AssertionError("the library does not show " + title);
        }
        return library;
    }

    /** The shown item of a list or grid under view that holds the given text, or null. */
    public static View listItem(View view, String text) {
        // Only a shown TextView with exactly this text counts. From it the walk climbs parents
        // until the next parent is an AdapterView, so the view returned is the row itself. For a
        // title inside a row layout inside a ListView, that is the row layout.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            while (view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            // A matching text outside any list gives null here, and the search goes on with the
            // remaining siblings.
            return view.getParent() instanceof AdapterView ? view : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = listItem(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the given type in the tree under view, depth first, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The root is checked first, so a view already of the wanted type is returned as is.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
