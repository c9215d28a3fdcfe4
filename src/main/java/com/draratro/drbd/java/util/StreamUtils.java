/*
 * Reads an entire InputStream into memory, either as text decoded from UTF-8 or as raw bytes. The
 * two methods differ in ownership: readString closes any non-null stream it is given, while
 * readBytes leaves closing to the caller.
 */
package com.draratro.drbd.java.util;

import com.draratro.drbd.java.nio.charset.Charsets;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * <p>Utilities of Stream</p>
 * 
 */
public final class StreamUtils {
    /**
     * Gets string from input stream.
     * A stream is closed before return.
     *   
     * @param inputStream Stream contains character data
     * @return string string get from stream
     */
    public static String readString(InputStream inputStream)
        throws
            IOException {
        String buffer = null;
        // A null stream yields an empty string rather than an exception.
        if (inputStream != null) {
            Writer writer = new StringWriter();

            char[] cbuf = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF8));
                int n;
                while ((n = reader.read(cbuf)) != -1) {
                    writer.write(cbuf, 0, n);
                }
            }
            finally {
                // Runs even when reading fails, so the stream is closed on every path.
                inputStream.close();
            }
            buffer = writer.toString();
        }
        else {
            buffer = "";
        }

        return buffer;
    }

    public static byte[] readBytes(InputStream inputStream)
        throws
            IOException {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();

        try {
            int nSize = 8192;
            byte[] buffer = new byte[nSize];

            // Copies in 8192-byte chunks until read returns -1, and inputStream must be non-null.
            for (int n = inputStream.read(buffer); -1 != (n); n = inputStream.read(buffer)) {
                bytestream.write(buffer, 0, n);
            }
        }
        finally {
            // Closing a ByteArrayOutputStream leaves its contents readable, so toByteArray still
            // works afterward.
            bytestream.close();
        }

        return bytestream.toByteArray();
    }
}
