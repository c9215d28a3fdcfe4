/*
 * Wraps a long address the library owns, so delete() throws.
 */
package org.zennevex.base;

/**
 * Address of a long in native memory.
 */
public class LongPointer extends NativeObject
{
	public LongPointer(InstancePointer p)
	{
		super(p);
	}
}
