/*
 * Declares a native-backed metadata element with the same name, value and attribute lookups as an
 * attribute, by position or by name and position.
 */
package org.zennevex.core.metadata;

import org.zennevex.base.INativeObject;

public interface Ielement extends INativeObject
{
	public long count_attributes();
	public long count_attributes(java.lang.String name);
	public Iattribute get_attribute(long index);
	public Iattribute get_attribute(java.lang.String name, long index);
	public void release();
	public void value(org.zennevex.core.data.Iproperty result);
	public java.lang.String name();
}
