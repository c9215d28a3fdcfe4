/*
 * Declares read access where rectangles and kind strings are written into caller-supplied vectors,
 * a property chosen by key and index into a caller-supplied Iproperty, and the location and url
 * are returned directly.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;
import org.zennevex.base.IStringVector;
import org.zennevex.core.data.IRectangleVector;
import org.zennevex.core.data.Iproperty;

public interface Ielement extends INativeObject {
  //***methods***
  void area(final IRectangleVector to);
  long count_properties(final String key);
  Ilocation get_location();
  void get_property(final Iproperty to, final String key, final long n);
  void kind(final IStringVector to);
  void release();
  String url();
}
