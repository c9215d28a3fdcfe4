/*
 * Builds an Ipictorial for a type string and registers plugins per type.
 */
package org.zennevex.core.pictorial;

public  interface Ipictorial_creator extends org.zennevex.base.INativeObject {
	Ipictorial create_pictorial( String type );
	void add_plugin( String type, Ipictorial_plugin plugin );
}
