/*
 * The field is mutable so delete() can zero the address in place.
 */
package org.zennevex.base;

/**
 * Address of a native object as the wrappers hand it to their native methods. 0 means no object.
 */
public class InstancePointer
{
	public long a;

	public InstancePointer(long a)
	{
		this.a = a;
	}
}
