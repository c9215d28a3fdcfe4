/*
 * Declares a plugin that creates metadata objects for a given type name.
 */
package org.zennevex.core.metadata;

import org.zennevex.base.INativeObject;

public interface Imetadata_plugin extends INativeObject
{
	public Imetadata create_metadata(java.lang.String metadata_type);
}
