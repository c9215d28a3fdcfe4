package com.draratro.drbd.mobile.reader.librarycode.util;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.ThumbnailService;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.service.ReaderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the library as the app does (mounted card, its services bound, ReaderApp.initForProcess)
 * and makes small book files for the tests of the data layer.
 */
public final class LibraryTestEnv {

    private LibraryTestEnv() {
    }

    public static ReaderApp start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        // The services ReaderApp binds get their binders handed to the bind call directly. The
        // reader service comes first: binding the thumbnail service already starts the app.
        ReaderService readerService = Robolectric.setupService(ReaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ReaderService.class), readerService.onBind(new Intent()));
        ThumbnailService service = Robolectric.setupService(ThumbnailService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ThumbnailService.class), service.onBind(new Intent()));
        app.initForProcess();
        return app;
    }

    public static File readerDir() {
        File dir = new File(StorageUtils.getReaderDir());
        dir.mkdirs();
        return dir;
    }

    /** Writes a minimal EPUB with the given title. */
    public static File writeEpub(File dir, String name, String title) throws IOException {
        File file = new File(dir, name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try {
            byte[] mimetype = "application/epub+zip".getBytes("US-ASCII");
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                    + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            put(zip, "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\""
                    + " version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:title>" + title + "</dc:title><dc:creator>Test Author</dc:creator>"
                    + "<dc:identifier id=\"id\">" + name + "</dc:identifier><dc:language>en</dc:language></metadata>"
                    + "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/></spine></package>");
            put(zip, "c1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                    + "<head><title>" + title + "</title></head><body><p>" + title + "</p></body></html>");
        } finally {
            zip.close();
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    /** Runs the main looper until the condition holds or ten seconds have passed. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
