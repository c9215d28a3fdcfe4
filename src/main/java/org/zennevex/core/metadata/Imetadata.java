/*
 * Declares a native-backed metadata reader. Parameters are set and read as strings, a stream is
 * opened, and the elements found are counted and fetched by position or by tag name and position.
 */
package org.zennevex.core.metadata;

import org.zennevex.base.INativeObject;

public interface Imetadata extends INativeObject
{
	public void set_parameter(java.lang.String parameter_name, java.lang.String parameter);
	public java.lang.String get_parameter(java.lang.String parameter);
	public boolean open(org.zennevex.core.io.Istream stream);
	public long count_elements();
	public long count_elements(java.lang.String tag_name);
	public Ielement get_element(long index);
	public Ielement get_element(java.lang.String tag_name, long index);
	public void release();
}
