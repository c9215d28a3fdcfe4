package com.draratro.drbd.android.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import com.draratro.drbd.java.zip.GzipInputStream;

/**
 * {@link HttpEntity} wrapper for decompression of gzip entity.
 * <p>The content can be consumed only once.</p>
 */
final class SingleReadEntity extends HttpEntityWrapper {

    /**
     * Shared by getContent and writeTo, so only the first call to either succeeds. Any later call
     * throws IOException.
     */
    private boolean consumed = false;

    /**
     * @param entity The entity to wrap
     */
    public SingleReadEntity(HttpEntity entity) {
        super(entity);
    }

    /**
     * Get {@link InputStream} which is decompressed data.
     * @see HttpEntity#getContent()
     * @throws IOException
     */
    @Override
    public InputStream getContent() throws IOException {
        if (consumed) {
            throw new IOException();
        }
        consumed = true;
        InputStream gzipcontent = null;
        try {
            gzipcontent = super.getContent();
            return GzipInputStream.open(gzipcontent);
        } catch (IOException e) {
            // The raw stream is closed if opening the gzip stream fails, so it does not stay open.
            if (gzipcontent != null) {
                gzipcontent.close();
            }
            throw e;
        }
    }

    /**
     * Returns -1 since the length of the decompressed data is unknown.
     */
    @Override
    public long getContentLength() {
        // -1 is the HttpEntity value for unknown length; the decompressed size is not known in
        // advance.
        return -1;
    }

    /**
     * Writes the decompressed data to the given {@link OutputStream}.
     * @param outStream Output stream that receives the decompressed data
     * @see HttpEntity#writeTo(OutputStream)
     * @throws IOException
     */
    @Override
    public void writeTo(final OutputStream outStream) throws IOException {
        if (consumed) {
            throw new IOException();
        }
        consumed = true;

        InputStream gzipcontent = super.getContent();
        // Starts as the raw stream so the finally block closes it even if GzipInputStream.open
        // throws.
        InputStream content = gzipcontent;
        try {
            content = GzipInputStream.open(gzipcontent);
            byte[] readBuffer = new byte[4096];
            for (;;) {
                int len = content.read(readBuffer);
                if (-1 == len) {
                    break;
                }
                outStream.write(readBuffer, 0, len);
            }

        } catch (IOException e) {
            throw e;
        } finally {
            if (content != null) {
                content.close();
            }
        }
    }

}
