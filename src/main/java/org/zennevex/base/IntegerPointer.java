/*
 * Wraps an int address the library owns, so delete() throws.
 */
package org.zennevex.base;

/**
 * Address of an int in native memory.
 */
public class IntegerPointer extends NativeObject
{
	public IntegerPointer(InstancePointer p)
	{
		super(p);
	}
}
