/*
 * Writes small book files into a caller's folder for the reading tests and returns each one: a CBZ
 * zip of generated PNG pages plus an empty ComicInfo.xml, an EPUB whose OPF version, extra
 * metadata, spine attributes and chapter text the caller chooses, a short PDF-shaped text file,
 * and numbered filler prose. store() writes one uncompressed zip entry with its size and CRC set
 * in advance, and epub() builds every entry through it. A file of the same name already in the
 * folder is overwritten.
 */
package com.draratro.drbd.reading2.android;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Small books written by the tests: comic archives of PNG pages and EPUB containers.
 */
public final class ReadingTestBooks {

    private ReadingTestBooks() {
    }

    /** A CBZ with pages named page01.png ... of the given size. */
    static File comic(File dir, String name, int pages, int width, int height) throws IOException {
        // FileOutputStream truncates any existing file, so calling again with the same name
        // replaces the book.
        File file = new File(dir, name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try {
            // written out of order: the archive orders pages by name
            for (int i = pages; i >= 1; i--) {
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                // One pixel at (i, i) is set on each page so the pages differ in content; the page
                // count must stay below both width and height, or setRGB throws for an
                // out-of-range pixel.
                image.setRGB(i, i, 0xff0000);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                // Two-digit numbering keeps name order equal to page order up to 99 pages, e.g.
                // page 7 is page07.png and sorts before page10.png.
                zip.putNextEntry(new ZipEntry(String.format("page%02d.png", i)));
                zip.write(png.toByteArray());
                zip.closeEntry();
            }
            // Written after all the pages, as the last entry of the archive.
            zip.putNextEntry(new ZipEntry("ComicInfo.xml"));
            zip.write("<ComicInfo/>".getBytes("UTF-8"));
            zip.closeEntry();
        } finally {
            zip.close();
        }
        return file;
    }

    /**
     * An EPUB whose chapter holds text; entries are stored, not deflated. metadata and spine are
     * the OPF's metadata children and spine attributes.
     */
    public static File epub(File dir, String name, String version, String metadata, String spineAttributes, String text)
            throws IOException {
        File file = new File(dir, name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try {
            // The mimetype entry goes first and uncompressed, as the EPUB container format
            // requires.
            store(zip, "mimetype", "application/epub+zip");
            // The container points readers at OEBPS/content.opf, the package written next.
            store(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            // The version, metadata and spine attributes are pasted in unescaped, so callers pass
            // ready XML: metadata goes after dc:title, and attributes go straight into the spine
            // tag, e.g. page-progression-direction="rtl". The spine has its single chapter marked
            // page-spread-right.
            store(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + version + "\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Test</dc:title>" + metadata
                    + "</metadata><manifest>"
                    + "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "</manifest><spine " + spineAttributes + "><itemref idref=\"ch1\" properties=\"page-spread-right\"/></spine>"
                    + "</package>");
            // The text is not escaped either, so any markup characters in it become markup of the
            // chapter.
            store(zip, "OEBPS/ch1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>" + text
                    + "</p></body></html>");
        } finally {
            zip.close();
        }
        return file;
    }

    /** A PDF of the given pages, each with a line of text. */
    static File pdf(File dir, String name, int pages) throws IOException {
        // Each page is one object whose number equals the page number, holding text(20), which is
        // 831 bytes of prose.
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        for (int i = 1; i <= pages; i++) {
            b.append(i).append(" 0 obj << /Type /Page >> stream\nBT (").append(text(20)).append(") Tj ET\nendstream endobj\n");
        }
        b.append("%%EOF\n");
        File file = new File(dir, name);
        java.nio.file.Files.write(file.toPath(), b.toString().getBytes("UTF-8"));
        return file;
    }

    /** Numbered sentences, enough for a page each 1024 bytes of the book. */
    public static String text(int sentences) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= sentences; i++) {
            b.append("Sentence ").append(i).append(" tells of a walk by the river. ");
        }
        return b.toString();
    }

    /** Puts an entry stored, not deflated, as an EPUB's mimetype must be. */
    public static void store(ZipOutputStream zip, String name, String content) throws IOException {
        byte[] bytes = content.getBytes("UTF-8");
        ZipEntry entry = new ZipEntry(name);
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
        // rejects it; both are computed from the UTF-8 bytes that are then written.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }
}
