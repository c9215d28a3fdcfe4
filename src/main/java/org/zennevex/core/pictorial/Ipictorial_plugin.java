/*
 * Plugin contract: builds an Ipictorial for a given type string.
 */
package org.zennevex.core.pictorial;

public  interface Ipictorial_plugin extends org.zennevex.base.INativeObject {
	Ipictorial create_pictorial( String type );
}
