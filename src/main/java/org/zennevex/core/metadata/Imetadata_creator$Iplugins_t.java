/*
 * Declares a string-keyed map of metadata plugins held in a native container, with the usual
 * insert, lookup, erase, count, size and clear operations.
 */
package org.zennevex.core.metadata;

import org.zennevex.base.INativeObject;
import org.zennevex.std.Imap;

public interface Imetadata_creator$Iplugins_t extends INativeObject, Imap
{
	public void clear();
	public int count(java.lang.String k);
	public boolean empty();
	public int erase(java.lang.String k);
	public Imetadata_plugin get(java.lang.String k);
	public void insert(java.lang.String k, Imetadata_plugin v);
	public int max_size();
	public int size();
}
