/*
 * Declares one factory method returning an Idocument for a filename.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;

public interface Idocument_plugin extends INativeObject {
  //***methods***
  Idocument create_document(final String filename);
}
