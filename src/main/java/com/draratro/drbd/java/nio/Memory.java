package com.draratro.drbd.java.nio;

import java.nio.ByteOrder;

public class Memory {

	/**
	 * Read an int value from the byte buffer starting from the specified position
	 * @param buf
	 * @param pos index on the buf array
	 * @param byteOrder
	 */
	public static int peekInt(final byte[] buf, int pos, ByteOrder byteOrder) {
		// Needs four bytes from pos. Any order other than BIG_ENDIAN is read as little-endian.
		int val = 0;
		
		if (byteOrder == ByteOrder.BIG_ENDIAN) {
			// Masking with 0xff stops negative bytes from sign-extending. Bytes 01 02 03 04 give
			// 0x01020304 here and 0x04030201 otherwise.
			val = 
				((buf[pos++] & 0xff) << 24) |
				((buf[pos++] & 0xff) << 16) |
				((buf[pos++] & 0xff) << 8) |
				((buf[pos++] & 0xff) << 0);
		} else {
			val = 
				((buf[pos++] & 0xff) << 0) |
				((buf[pos++] & 0xff) << 8) |
				((buf[pos++] & 0xff) << 16) |
				((buf[pos++] & 0xff) << 24);
		}
		
		return val;
	}

	/**
	 * Read a long value from the byte buffer starting from the specified position
	 * @param buf
	 * @param pos index on the buf array
	 * @param byteOrder
	 */
	public static long peekLong(final byte[] buf, int pos, ByteOrder byteOrder) {
		// Needs eight bytes from pos. Each half is built as an int.
		long hi, lo;
		
		if (byteOrder == ByteOrder.BIG_ENDIAN) {
			hi = 
					((buf[pos++] & 0xff) << 24) |
					((buf[pos++] & 0xff) << 16) |
					((buf[pos++] & 0xff) << 8) |
					((buf[pos++] & 0xff) << 0);

			lo = 
					((buf[pos++] & 0xff) << 24) |
					((buf[pos++] & 0xff) << 16) |
					((buf[pos++] & 0xff) << 8) |
					((buf[pos++] & 0xff) << 0);		 
		} else {
			lo = 
					((buf[pos++] & 0xff) << 0) |
					((buf[pos++] & 0xff) << 8) |
					((buf[pos++] & 0xff) << 16) |
					((buf[pos++] & 0xff) << 24);

			hi = 
					((buf[pos++] & 0xff) << 0) |
					((buf[pos++] & 0xff) << 8) |
					((buf[pos++] & 0xff) << 16) |
					((buf[pos++] & 0xff) << 24);
		}
		
		// lo is masked because a negative int widens with ones in its upper 32 bits. hi needs no
		// mask, since the shift discards those bits.
		long val = (hi << 32) | (lo & 0xFFFFFFFFL);
		
		return val; 
	}

	/**
	 * Read a short value from the byte buffer starting from the specified position
	 * @param buf
	 * @param pos index on the buf array
	 * @param byteOrder
	 */
	public static short peekShort(final byte[] buf, int pos, ByteOrder byteOrder) {
		short val = 0;
		
		if (byteOrder == ByteOrder.BIG_ENDIAN) {
			// The high byte is left unmasked because the cast to short keeps only the low 16 bits.
			val = (short) ((buf[pos] << 8) | (buf[++pos] & 0xff));
		} else {
			val = (short) ((buf[pos + 1] << 8) | (buf[pos] & 0xff));
		}
		
		return val;
	}
}
