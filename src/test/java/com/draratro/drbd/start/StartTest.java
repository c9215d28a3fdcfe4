package com.draratro.drbd.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.EulaActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReadingActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.WebStoreActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookColumns;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import storestub.StoreStub;

/**
 * The app started from its launcher icon, as Android starts it, reaches the library; the EULA
 * is asked for on the first start only, and not again when a new process starts on its data.
 * Other apps' intents reach it as Android sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = AppHost.DEVICE)
public class StartTest {

    private static File card(String name) {
        return new File(System.getProperty("basedir", "."), "target/start-test/" + name);
    }

    @Test
    public void firstStartAsksForTheEulaAndTheNextOneDoesNot() throws Exception {
        AppHost host = new AppHost(card("sdcard"));

        Activity eula = host.launch();
        assertTrue(AppHost.describe(eula), eula instanceof EulaActivity);
        View accept = eula.findViewById(ViewIds.acceptButton);
        host.click(accept);
        assertTrue(EulaActivity.isEulaAccepted(eula));
        assertTrue(host.screens().toString(), User.throughFirstRun(host) instanceof HomeActivity);

        host.closeTask();
        assertTrue("the start in a new process", host.inNewProcess(NextStart.class));
    }

    /** The start in a new process, on the data that the first one left. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = AppHost.DEVICE)
    public static class NextStart {

        @Test
        public void reachesTheLibraryWithoutTheEula() throws Exception {
            AppHost host = AppHost.again(card("sdcard"));
            host.launch();
            String screens = host.screens().toString();
            assertFalse(screens, screens.contains(EulaActivity.class.getName()));
            assertEquals(screens, HomeActivity.class, User.throughFirstRun(host).getClass());
        }
    }

    @Test
    public void firstStartBringsInTheBooksOfAnOlderLibraryCopyOnTheCard() throws Exception {
        AppHost host = new AppHost(card("oldcard"));
        File reader = new File(host.sdCard(), "Reader");
        reader.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(reader, "books.db"), null);
        // The columns of today's books table and the covers that older versions kept in it.
        List<String> columns = new ArrayList<String>(Arrays.asList(BookColumns.columnNames));
        columns.remove(BookColumns._ID);
        db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TextUtils.join(", ", columns) + ", frontcover BLOB)");
        String[] titles = { "Card Book One", "Card Book Two", "Card Book Three" };
        for (int i = 0; i < titles.length; i++) {
            LibraryTestEnv.writeEpub(reader, "book" + i + ".epub", "book" + i);
            db.execSQL("INSERT INTO books (title, author, created, modified, extstorage, content_owner,"
                    + " frontcover) VALUES (?, 'Card Author', 1, 1, ?, 'content_owner_external', '')",
                    new Object[] { titles[i], "Reader/book" + i + ".epub" });
        }
        db.setVersion(20);
        db.close();

        host.launch();
        Activity home = User.throughFirstRun(host);
        assertTrue(host.screens().toString(), home instanceof HomeActivity);
        List<String> library = new ArrayList<String>();
        for (Book book : BookDbOperation.getInstance().getAll()) {
            library.add(book.getTitle());
        }
        assertTrue(library.toString(), library.containsAll(Arrays.asList(titles)));
    }

    /** A book with DRM rights opened from another app is refused as not playable and does not open. */
    @Test
    public void aDrmBookFromAnotherAppIsRefused() throws Exception {
        File dir = new File(System.getProperty("basedir", "."), "target/start-test");
        AppHost host = new AppHost(new File(dir, "sdcard"));
        host.launch();
        User.throughFirstRun(host);
        host.closeTask();
        File book = LibraryTestEnv.writeEpub(dir, "locked.epub", "Locked");
        try (FileSystem zip = FileSystems.newFileSystem(book.toPath(), (ClassLoader) null)) {
            Files.write(zip.getPath("META-INF/rights.xml"), "<rights/>".getBytes("UTF-8"));
        }

        host.open(book);

        String screens = host.screens().toString();
        assertTrue(screens, screens.contains("toast: " + RuntimeEnvironment.getApplication().getString(StringIds.book_not_playable)));
        assertFalse(screens, screens.contains(ReadingActivity.class.getName()));
    }

    /** A store address sent with the BROWSER action opens that page in the store screen. */
    @Test
    public void aBrowserIntentOpensTheStorePage() throws Exception {
        AppHost host = new AppHost(new File(System.getProperty("basedir", "."), "target/start-test/sdcard"));
        StoreStub store = StoreStub.start("reader@example.com", "secret");
        try {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("multi_region.xml")) {
                String xml = store.regionSettings(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                Files.write(new File(host.sdCard(), "multi_region.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
            }
            String page = "https://" + store.webApi().replace("/webapi/", "/store/book/") + store.addCatalogTitle("Offered", "C. Author");
            host.launch();
            User.throughFirstRun(host);
            host.closeTask();

            Activity shown = host.send(new Intent("com.draratro.drbd.reader.BROWSER", Uri.parse(page)));
            assertTrue(host.screens().toString(), shown instanceof WebStoreActivity);
            assertTrue(AppHost.describe(shown), AppHost.describe(shown).contains("[page " + page + "]"));
        } finally {
            StoreStub.stop();
        }
    }
}
