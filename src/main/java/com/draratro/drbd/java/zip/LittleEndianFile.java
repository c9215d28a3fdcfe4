package com.draratro.drbd.java.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile's own readInt and writeShort are big-endian; ZIP fields are little-endian,
 * hence these helpers.
 */
final class LittleEndianFile
{
	// Read a 32-bit integer from the file.
	public static int readInt(RandomAccessFile zipfile) throws IOException
    {
		int b0 = zipfile.read();
		int b1 = zipfile.read();
		int b2 = zipfile.read();
		int b3 = zipfile.read();
		// read returns -1 at end of file, so any missing byte makes the OR negative.
		if ((b0 | b1 | b2 | b3) < 0)
			throw new EOFException();
		return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }

    // Write a short value into the RandomAccessFile stream.
	public static void writeShort(int val, RandomAccessFile zipfile) throws IOException
	{
		zipfile.writeByte(val & 0xFF);
		zipfile.writeByte((val >>> 8) & 0xFF);
	}
	
    // Read a short value from the RandomAccessFile stream.
	public static short readShort(RandomAccessFile zipfile) throws IOException
	{
		int b0 = zipfile.read() ;
		// Shifting before the check keeps -1 negative, so end of file is still caught.
		int b1 = zipfile.read() << 8;
		if ((b0 | b1) < 0)
			throw new EOFException();
		// The cast keeps the bit pattern, so 0xFFFF becomes -1; callers mask with 0xFFFF when they
		// need 0..65535.
		return (short) (b0 + b1);
	}
	
	// Write a 32-bit integer into the RandomAccessFile stream.
	public static void writeInt(int val, RandomAccessFile zipfile) throws IOException
	{
		zipfile.writeByte(val & 0xFF);
		zipfile.writeByte((val >>> 8) & 0xFF);
		zipfile.writeByte((val >>> 16) & 0xFF);
		zipfile.writeByte((val >>> 24) & 0xFF);
	}	
}
