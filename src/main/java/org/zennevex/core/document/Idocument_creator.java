/*
 * Declares registration of an Idocument_plugin under a name and creation of an Idocument from a
 * filename.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;

public interface Idocument_creator extends INativeObject {
  //***methods***
  void add_plugin(final String name, final Idocument_plugin plugin);
  Idocument create_document(final String filename);
}
