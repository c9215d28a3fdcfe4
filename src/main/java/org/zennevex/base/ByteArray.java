/*
 * Links a Java byte array to native code in two ways. pin copies the array into a fresh direct
 * buffer and returns its address for native code to write. unpin copies that buffer back into the
 * array and drops it, so the array shows native writes only after unpin. The static methods copy
 * whole contents between Java arrays and native byte vectors.
 */
package org.zennevex.base;

import java.nio.ByteBuffer;

/**
 * A Java byte array that native code can fill while it is pinned, and the copies between byte
 * arrays and native byte vectors.
 */
public class ByteArray
{
	private final byte[] array;
	private ByteBuffer pinned;

	public ByteArray(int length)
	{
		array = new byte[length];
	}

	public int length()
	{
		return array.length;
	}

	public byte[] getByteArray()
	{
		return array;
	}

	/**
	 * Gives native memory holding the array's bytes; what native code writes there reaches the
	 * array at unpin().
	 */
	public BytePointer pin()
	{
		// Each pin allocates a new buffer, and put leaves the position at the end, which is why
		// unpin rewinds before copying back.
		pinned = ByteBuffer.allocateDirect(array.length);
		pinned.put(array);
		return new BytePointer(pinned);
	}

	public void unpin()
	{
		pinned.rewind();
		pinned.get(array);
		// The BytePointer returned by pin keeps its own reference to the buffer.
		pinned = null;
	}

	private static native byte[] _byteArray__base_ByteVectorR(long vector);

	private static native long _byteVector__cp(byte[] bytes);

	/**
	 * Copies the bytes of a native vector.
	 */
	public static byte[] byteArray(IByteVector vector)
	{
		return _byteArray__base_ByteVectorR(vector.getInstancePointer().a);
	}

	/**
	 * A new native vector holding a copy of bytes. It is freed with Delete.byteVector.
	 */
	public static ByteVector byteVector(byte[] bytes)
	{
		return new ByteVector(new InstancePointer(_byteVector__cp(bytes)));
	}
}
