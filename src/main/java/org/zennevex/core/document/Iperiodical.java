/*
 * Declares access to a root Iperiodical_item and lookup of the item for a given Ilocation.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;

public interface Iperiodical extends INativeObject {
  //***methods***
  Iperiodical_item locate(final Ilocation location);
  void release();
  Iperiodical_item root();
}
