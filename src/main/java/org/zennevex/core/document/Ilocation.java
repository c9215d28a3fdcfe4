/*
 * Declares cloning, an int comparison against another Ilocation, a double position and release.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;

public interface Ilocation extends INativeObject {
  //***methods***
  Ilocation clone();
  int compare(final Ilocation other);
  double page_position();
  void release();
}
