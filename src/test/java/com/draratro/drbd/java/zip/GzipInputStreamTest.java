/*
 * Tests GzipInputStream.open, which reads a gzip header, inflates the body and checks the trailer.
 * gzip builds the input with the JDK writer. readByBytes reads through the single-byte read() up
 * to end of stream, so the trailer check runs. One test inserts a file name field into the header.
 * The other feeds a non-gzip stream and then a corrupted CRC.
 */
package com.draratro.drbd.java.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class GzipInputStreamTest {

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return bytes.toByteArray();
    }

    private static String readByBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A header with a file name field, read one byte at a time up to the checked trailer. */
    @Test
    public void readsGzipWithNameField() throws IOException {
        byte[] data = gzip("hello feed");
        ByteArrayOutputStream named = new ByteArrayOutputStream();
        // The fixed gzip header is 10 bytes, and the zero-terminated name is placed right after
        // it, before the deflate data.
        named.write(data, 0, 10);
        named.write("feed.xml\0".getBytes(StandardCharsets.US_ASCII));
        named.write(data, 10, data.length - 10);
        byte[] bytes = named.toByteArray();
        // Byte 3 holds the header flags, which the JDK writer leaves at 0, so setting 8 alone
        // announces the inserted name.
        bytes[3] = 8; // FNAME

        InputStream in = GzipInputStream.open(new ByteArrayInputStream(bytes));
        assertEquals("hello feed", readByBytes(in));
        // A further read after end of stream keeps returning -1.
        assertEquals(-1, in.read());
    }

    @Test
    public void rejectsBadMagicAndCrc() throws IOException {
        try {
            // The first bytes are not the gzip magic, and the input is longer than the 10-byte
            // header, so open must fail on the content rather than on too few bytes.
            GzipInputStream.open(new ByteArrayInputStream("<feed/>0123456789".getBytes(StandardCharsets.US_ASCII)));
            fail();
        } catch (IOException expected) {
        }

        byte[] data = gzip("hello feed");
        // The trailer holds CRC-32 then the length, 4 little-endian bytes each. data.length - 8 is
        // the CRC's lowest byte, and the xor flips one bit of it.
        data[data.length - 8] ^= 1; // CRC-32 of the trailer
        try {
            // The failure comes while reading, once the trailer is reached, not from open.
            readByBytes(GzipInputStream.open(new ByteArrayInputStream(data)));
            fail();
        } catch (IOException expected) {
            // Checking the message keeps this case from passing on some other IOException.
            assertEquals("CRC mismatch", expected.getMessage());
        }
    }
}
