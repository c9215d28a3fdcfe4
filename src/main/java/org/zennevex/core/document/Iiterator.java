/*
 * Declares stepping by a long count, reading the current Ilocation and measuring distance to
 * another Iiterator.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;

public interface Iiterator extends INativeObject {
  //***methods***
  long distance(final Iiterator from);
  Ilocation locate();
  void next(final long by);
  void release();
}
