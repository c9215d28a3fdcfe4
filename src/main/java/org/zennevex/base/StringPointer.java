/*
 * Wraps a native string address the library owns, so delete() throws.
 */
package org.zennevex.base;

/**
 * Address of a native string in native memory.
 */
public class StringPointer extends NativeObject
{
	public StringPointer(InstancePointer p)
	{
		super(p);
	}
}
