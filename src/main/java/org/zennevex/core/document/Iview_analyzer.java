/*
 * Declares caching of views by count, by percent or asynchronously with an Ilistener. It also
 * offers a completeness test, access to the resulting Iview_cache and layout, and serialization
 * through an IByteVector.
 */
package org.zennevex.core.document;

import org.zennevex.base.IByteVector;
import org.zennevex.base.INativeObject;
import org.zennevex.core.user.Ilistener;

public interface Iview_analyzer extends INativeObject {
  //***methods***
  void cache_asynchronous(final Ilistener listener);
  boolean cache_n(final long number_of_cached_views);
  void cache_percent(final int percent_of_cached_views);
  boolean contains(final Ilocation location);
  boolean deserialize(final IByteVector from);
  Iview_cache get_cache();
  void get_layout(final Ilayout to);
  boolean is_complete();
  void release();
  void serialize(final IByteVector to);
}
