/*
 * Wraps either an address handed over and owned by the native library, or the address of a direct
 * buffer whose memory Java owns.
 */
package org.zennevex.base;

import java.nio.Buffer;

/**
 * Address of bytes in native memory, either given by the native library or the memory of a
 * direct buffer held here.
 */
public class BytePointer extends NativeObject
{
	private Buffer buffer;

	public BytePointer(InstancePointer p)
	{
		super(p);
	}

	/**
	 * Points at the memory of a direct buffer, which stays reachable as long as this pointer.
	 */
	public BytePointer(Buffer buffer)
	{
		super(new InstancePointer(address(buffer)), false);
		// The buffer is kept only so its memory is not collected while this pointer is in use.
		this.buffer = buffer;
	}

	static native long address(Buffer buffer);
}
