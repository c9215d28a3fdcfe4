/*
 * Tests ZipAppender.append, which writes one entry into an existing zip file in place and returns
 * whether it succeeded. Each test builds a small EPUB-like archive in a temporary folder, appends,
 * then reopens the file with ZipFile to check entry order and contents. A new name goes at the
 * end, and an existing name is removed and rewritten at the end. Replacing the last entry with
 * equal bytes keeps the file size. A last name ending in "P" is handled, and missing or non-zip
 * files are refused and left untouched.
 */
package com.draratro.drbd.java.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.draratro.drbd.reading2.android.ReadingTestBooks;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipAppenderTest {
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An EPUB-like archive: stored mimetype first, then deflated entries. */
    private File epub() throws IOException {
        File file = tmp.newFile("book.epub");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        ReadingTestBooks.store(out, "mimetype", "application/epub+zip");
        put(out, "META-INF/sonyreader.xml", "<old/>");
        put(out, "OEBPS/content.opf", "<package/>");
        // close writes the central directory and end record, without which ZipFile could not open
        // the file.
        out.close();
        return file;
    }

    /**
     * Entries use ZipOutputStream's default deflate method, and each putNextEntry closes the
     * previous entry.
     */
    private static void put(ZipOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(ZipFile zip, String name) throws IOException {
        InputStream in = zip.getInputStream(zip.getEntry(name));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        // Reads in 256-byte chunks until the stream reports no more bytes.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static List<String> names(ZipFile zip) {
        List<String> names = new ArrayList<String>();
        // Entries come in central directory order, which is the order the assertions check.
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            names.add(e.nextElement().getName());
        }
        return names;
    }

    @Test
    public void appendsNewEntry() throws IOException {
        File file = epub();
        // Returns true when the entry was written.
        assertTrue(ZipAppender.append(file.getPath(), "META-INF/extra.xml", "<x/>".getBytes(StandardCharsets.UTF_8)));

        ZipFile zip = new ZipFile(file);
        // The new entry comes last and the existing ones keep their order.
        assertEquals("[mimetype, META-INF/sonyreader.xml, OEBPS/content.opf, META-INF/extra.xml]", names(zip).toString());
        assertEquals("<x/>", read(zip, "META-INF/extra.xml"));
        // An earlier deflated entry still reads back, so appending kept the existing data usable.
        assertEquals("<package/>", read(zip, "OEBPS/content.opf"));
        zip.close();
    }

    /** An entry of the same name is removed and the entries behind it move up. */
    @Test
    public void replacesExistingEntry() throws IOException {
        File file = epub();
        assertTrue(ZipAppender.append(file.getPath(), "META-INF/sonyreader.xml", "<new/>".getBytes(StandardCharsets.UTF_8)));
        // The second replace hits an entry that the first call already moved to the end.
        assertTrue(ZipAppender.append(file.getPath(), "META-INF/sonyreader.xml", "<newer/>".getBytes(StandardCharsets.UTF_8)));

        ZipFile zip = new ZipFile(file);
        // The old position is gone, content.opf moves up, and the replaced entry sits last.
        assertEquals("[mimetype, OEBPS/content.opf, META-INF/sonyreader.xml]", names(zip).toString());
        assertEquals("<newer/>", read(zip, "META-INF/sonyreader.xml"));
        assertEquals("<package/>", read(zip, "OEBPS/content.opf"));
        // mimetype stays first and still reads back.
        assertEquals("application/epub+zip", read(zip, "mimetype"));
        zip.close();
    }

    /** Replacing the last entry leaves none of its old bytes behind. */
    @Test
    public void replacesLastEntryWithoutLeftovers() throws IOException {
        File file = epub();
        byte[] data = "<package/>".getBytes(StandardCharsets.UTF_8);
        assertTrue(ZipAppender.append(file.getPath(), "META-INF/extra.xml", data));
        // Size after the first append is the reference: the second call writes the same name and
        // the same bytes.
        long appended = file.length();
        assertTrue(ZipAppender.append(file.getPath(), "META-INF/extra.xml", data));
        // An equal size means the replaced entry's old bytes were dropped rather than left behind
        // in the file.
        assertEquals(appended, file.length());

        ZipFile zip = new ZipFile(file);
        assertEquals("[mimetype, META-INF/sonyreader.xml, OEBPS/content.opf, META-INF/extra.xml]", names(zip).toString());
        assertEquals("<package/>", read(zip, "META-INF/extra.xml"));
        zip.close();
    }

    /** The last entry's name ends in "P", the first letter of the end record's signature. */
    @Test
    public void appendsAfterNameEndingInSignatureLetter() throws IOException {
        File file = tmp.newFile("images.epub");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        ReadingTestBooks.store(out, "mimetype", "application/epub+zip");
        // This becomes the last entry, and its name ends in "P".
        put(out, "OEBPS/images/COVER.BMP", "BM");
        out.close();
        assertTrue(ZipAppender.append(file.getPath(), "META-INF/sonyreader.xml", "<x/>".getBytes(StandardCharsets.UTF_8)));

        ZipFile zip = new ZipFile(file);
        assertEquals("[mimetype, OEBPS/images/COVER.BMP, META-INF/sonyreader.xml]", names(zip).toString());
        assertEquals("<x/>", read(zip, "META-INF/sonyreader.xml"));
        zip.close();
    }

    @Test
    public void refusesMissingOrNonZipFile() throws IOException {
        byte[] data = "<x/>".getBytes(StandardCharsets.UTF_8);
        // A file that does not exist gives false.
        assertFalse(ZipAppender.append(new File(tmp.getRoot(), "none.epub").getPath(), "a", data));

        File text = tmp.newFile("plain.txt");
        FileOutputStream out = new FileOutputStream(text);
        out.write("not a zip".getBytes(StandardCharsets.US_ASCII));
        out.close();
        // A file that exists but is not a zip also gives false.
        assertFalse(ZipAppender.append(text.getPath(), "a", data));
        // The 9 bytes of "not a zip" are unchanged, so a refused append writes nothing.
        assertEquals(9, text.length());
    }
}
