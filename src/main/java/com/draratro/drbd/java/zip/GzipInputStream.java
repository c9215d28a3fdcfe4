package com.draratro.drbd.java.zip;

import com.draratro.drbd.java.nio.Memory;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * This class provides an input stream filter for reading compressed data
 * in the Gzip file format.
 */
public final class GzipInputStream extends InflaterInputStream
{
	/**
	 * Size of the compressed-input buffer handed to the inflater; open always uses it.
	 */
	private static int DEFAULT_BUFFER_SIZE = 512;
    private CRC32 crc;
    private boolean closed;

    /**
     * Private so the header is only ever parsed through create, which ends the inflater when the
     * header is rejected.
     */
    private GzipInputStream(InputStream in, Inflater inflater, int size) throws IOException
    {
        // The header is read straight from in, not through the inflater, which never sees the
        // header bytes.
        super(in, inflater, size);
        crc = new CRC32();
        closed = false;

        // Read and check the fixed 10-byte gzip header.
        // It starts with the magic bytes 1f 8b, read here as a little-endian short.
        byte[] header = new byte[10];
        readFully(header, 0, header.length);
        
        // The bytes 1f 8b read little-endian give 0x8b1f, which is negative as a short, so the
        // constant must be cast to short or it could never match.
        short magic = Memory.peekShort(header, 0, ByteOrder.LITTLE_ENDIAN);
        if (magic != (short) 0x8b1f)
        {
            throw new IOException(String.format("unknown format (magic number %x)", magic));
        }
        
        /*
        Offset	Length (bytes)	Description
        -----------------------------------
        0	1	ID1 (IDentification 1)
        1	1	ID2 (IDentification 2)
        2	1	CM (Compression Method)
        3	1	FLG (FLaGs)
        4	4	MTIME (Modification TIME)
        8	1	XFL (eXtra FLags)
        9	1	OS (Operating System)
        Optional fields follow, depending on FLG:

Bit	Flag	Description
1	FHCRC	if set, a CRC16 for the gzip header is present, immediately before compressed data begins. Only least significant two bytes of the CRC32 for the header part.
2	FEXTRA	if set, an extra field (2-byte length, then data) is present before the compressed data begins.
3	FNAME	if set, a null-terminated original file name is present before the compressed data begins.
4	FCOMMENT	if set, a null-terminated file comment is present before the compressed data begins.
		 */
        
        int flags = header[3] & 0xFF;
        // When FHCRC is set, every header byte read before the CRC16 feeds crc, including the
        // optional fields below.
        boolean hcrc = (flags & FHCRC) != 0;
        if (hcrc)
        {
            crc.update(header, 0, header.length);
        }
        if ((flags & FEXTRA) != 0)
        {
            readFully(header, 0, 2);
            if (hcrc)
            {
                crc.update(header, 0, 2);
            }
            // Masked to 0..65535 so an extra field longer than 32767 bytes doesn't come out
            // negative.
            int length = Memory.peekShort(header, 0, ByteOrder.LITTLE_ENDIAN) & 0xFFFF;
            while (length > 0)
            {
                // The inflater's input buffer serves as scratch space, since nothing has been
                // inflated yet; short reads are allowed and counted off.
                int len = (length > buf.length ? buf.length : length);
                len = in.read(buf, 0, len);
                if (len == -1)
                {
                    throw new EOFException();
                }
                if (hcrc)
                {
                    crc.update(buf, 0, len);
                }
                length -= len;
            }
        }
        /*--------------------------------
         * skip orig filename and comment      
         ---------------------------------*/
        
        if ((flags & FNAME) != 0)
        {
        	skipZeroTerminated(hcrc);
        }
        if ((flags & FCOMMENT) != 0)
        {
            skipZeroTerminated(hcrc);
        }
        if (hcrc)
        {
            readFully(header, 0, 2);
            short crc16 = Memory.peekShort(header, 0, ByteOrder.LITTLE_ENDIAN);
            // Only the low 16 bits of the CRC32 are stored, hence the short cast on both sides.
            if ((short) crc.getValue() != crc16)
            {
                throw new IOException("CRC mismatch");
            }
            // Reset so that crc from here on covers only the uncompressed data, which is checked
            // against the trailer.
            crc.reset();
        }
    }

    /**
     * Creates a new input stream with the default buffer size.
     * @param in the input stream
     *
     * @exception  IOException if an I/O error has occurred or the gzip
     *             header is invalid
     */
     public static GzipInputStream open(InputStream in) throws IOException
    {
        return create(in, DEFAULT_BUFFER_SIZE);
    }
        
    /*
     * Creates a new input stream with the specified buffer size.
     * @param in the input stream
     * @param size the input buffer size
     *
     * @exception  IOException if an I/O error has occurred or the gzip
     *             header is invalid
     * @exception  IllegalArgumentException if {@code size} is less than
     *             or equal to 0
     */
    private static GzipInputStream create(InputStream in, int size) throws IOException
    {
        // nowrap is true because the inflater gets raw deflate data: this class parses the gzip
        // header and trailer itself.
        Inflater inflater = new Inflater(true);
        try
        {
            return new GzipInputStream(in, inflater, size);
        }
        catch (IOException e)
        {
            // The inflater is created here, so it is ended here when construction fails; no stream
            // owns it yet.
            inflater.end();
            throw e;
        }
    }
    
    /**
     * Consumes bytes up to and including the zero terminator; end of stream before the terminator
     * throws EOFException.
     */
    private void skipZeroTerminated(boolean hcrc) throws IOException
    {
    	int n;
        do
        {
            n = in.read();
            	if (hcrc && n > 0)
            	{
            		// update crc only with actual characters
            		crc.update(n);
            	}
        }
        while (n > 0);
        
        if(n == -1)
        	throw new EOFException();
        
        // The terminating zero is part of the header, so it goes into the header CRC as well.
        if(hcrc)
        	crc.update(n);
    }
    
    /**
     * Unlike InputStream.read, this returns only after exactly length bytes, or throws
     * EOFException.
     */
    private void readFully(byte[] buffer, int offset, int length) throws IOException
    {
        while (length > 0)
        {
            int read = in.read(buffer, offset, length);
            if (read == -1)
            {
                throw new EOFException();
            }
            length -= read;
            offset += read;
        }
    }
    
    /**
     * Closes this input stream and releases any system resources associated
     * with the stream.
     * @exception  IOException if an I/O error has occurred
     */
    @Override
    public final void close() throws IOException
    {
        closed = true;
        try
        {
            super.close();
        }
        finally
        {
            inf.end();
        }
    }

    /**
     * Reads uncompressed data into an array of bytes. At the end of the
     * compressed data the gzip trailer (CRC-32 and size) is read and checked.
     * @param buf the buffer into which the data is read
     * @param off the start offset in the destination array {@code buf}
     * @param len the maximum number of bytes read
     * @exception IOException if an I/O error has occurred or the compressed
     *                        input data is corrupt
     */
    @Override
    public final int read(byte[] buf, int off, int len) throws IOException
    {
        // After the inflater has returned -1, closed is true, so later calls return -1 without
        // reading or checking the trailer again. (available() is 0 as soon as the inflater has
        // finished, before the trailer is checked.)
        if (closed)
        {
            // No more inflated data is available: signal eof.
            return -1;
        }
        int n;
        try
        {
            n = super.read(buf, off, len);
        }
        catch (Throwable e)
        {
            closed = true;
            throw e;
        }
        // Here closed means the end of the compressed data was reached, not that close() was
        // called.
        closed = (n == -1);
        if (n != -1)
        {
            crc.update(buf, off, n);
        }
        // They might be reading one byte at a time, so we need to detect eof
        // before reading the CRC.
        if (closed)
        {
            // The inflater may already have pulled trailer bytes into buf; the unused bytes are
            // the last remaining bytes of the filled part of buf.
            int remaining = inf.getRemaining();
            byte[] trailer = new byte[8];
            // For example, with 3 bytes remaining, 3 trailer bytes are copied from buf and the
            // other 5 are read from in.
            int trailerBytesInBuf = (remaining > trailer.length ? trailer.length : remaining);
            System.arraycopy(this.buf, this.len - remaining, trailer, 0, trailerBytesInBuf);
            readFully(trailer, trailerBytesInBuf, trailer.length - trailerBytesInBuf);
            if (Memory.peekInt(trailer, 0, ByteOrder.LITTLE_ENDIAN) != (int) crc.getValue())
            {
                throw new IOException("CRC mismatch");
            }
            // The trailer's second field is the uncompressed length as a 32-bit little-endian
            // value.
            if (Memory.peekInt(trailer, 4, ByteOrder.LITTLE_ENDIAN) != inf.getTotalOut())
            {
                throw new IOException("Size mismatch");
            }
        }
        return n;
    }

    // GZIP header flags.
    private final static int FHCRC = 2;		//header crc16
    /**
     * These bits are tested against header[3], the FLG byte.
     */
    private final static int FEXTRA = 4;	//extra field
    private final static int FNAME = 8;		//name field
    private final static int FCOMMENT = 16;	//comment
    // There are other reserved flag bits, but this is all we care about...
}
