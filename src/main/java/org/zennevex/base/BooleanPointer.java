/*
 * Holds a boolean as one byte, 1 or 0, in a direct buffer whose address becomes the wrapper's
 * native address.
 */
package org.zennevex.base;

import java.nio.ByteBuffer;

/**
 * A boolean in native memory that a native call may set.
 */
public class BooleanPointer extends NativeObject
{
	private final ByteBuffer value = ByteBuffer.allocateDirect(1);

	public BooleanPointer(boolean value)
	{
		super(new InstancePointer(0), false);
		this.value.put(0, (byte) (value ? 1 : 0));
		d.a = BytePointer.address(this.value);
	}
}
