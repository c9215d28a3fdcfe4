/*
 * Extends Istream with positioning by Ilocation: go to one, locate the current one, or skip using
 * a String and an int count.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;
import org.zennevex.core.io.Istream;

public interface Itext_stream extends INativeObject, Istream {
  //***methods***
  void go(final Ilocation where);
  Ilocation locate();
  @Override
  void release();
  Ilocation skip(final String utf32, final int skip);
}
