package org.zennevex.core.pictorial;

/**
 * String-keyed map of Ipictorial_plugin values, with size queries, lookup, insertion, erasure and
 * a per-key count.
 */
public  interface Ipictorial_creator$Iplugins_t extends org.zennevex.base.INativeObject, org.zennevex.std.Imap {
	boolean empty();
	int size();
	int max_size();
	void clear();
	Ipictorial_plugin get( String key );


	int count( String key );

	int erase( String key );

	void insert( String key, Ipictorial_plugin val );
}
