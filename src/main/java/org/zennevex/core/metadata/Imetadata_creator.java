/*
 * Declares a factory that creates metadata objects by type name and accepts plugins registered per
 * type.
 */
package org.zennevex.core.metadata;

import org.zennevex.base.INativeObject;

public interface Imetadata_creator extends INativeObject
{
	public Imetadata create_metadata(java.lang.String metadata_type);
	public void add_plugin(java.lang.String metadata_type, Imetadata_plugin plugin);
}
