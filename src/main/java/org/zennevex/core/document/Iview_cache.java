/*
 * Declares conversion in both directions between an Ilocation and a long value, plus length and
 * layout.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;

public interface Iview_cache extends INativeObject {
  //***methods***
  void get_layout(final Ilayout to);
  long length();
  long locate(final Ilocation location);
  Ilocation locate(final long read);
  void release();
}
