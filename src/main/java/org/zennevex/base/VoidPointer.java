/*
 * Wraps an untyped address the library owns, so delete() throws.
 */
package org.zennevex.base;

/**
 * Address of untyped memory in native memory.
 */
public class VoidPointer extends NativeObject
{
	public VoidPointer(InstancePointer p)
	{
		super(p);
	}
}
