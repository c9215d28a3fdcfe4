/*
 * Declares what the object returned by Idocument.make_navigator offers. It exposes begin, end and
 * current locations, page steps guarded by the has checks, jumps through go, and state read into
 * or set from an Istate. It also creates views, view analyzers and view caches. Caches are
 * serialized to and deserialized from an IByteVector. render takes an Ivector, an Isurface and an
 * Irectangle.
 */
package org.zennevex.core.document;

import org.zennevex.base.BooleanPointer;
import org.zennevex.base.IByteVector;
import org.zennevex.base.INativeObject;
import org.zennevex.core.data.Ipoint;
import org.zennevex.core.data.Irectangle;
import org.zennevex.core.document.user.Isurface;
import org.zennevex.std.Ivector;

public interface Inavigator extends INativeObject {
  //***methods***
  void area(final Ivector to, final Ilocation from_begin, final Ilocation from_end);
  Ilocation beginLocation();
  boolean configure(final Ilayout from);
  Ilocation currentLocation();
  Iview_cache deserialize(final IByteVector from);
  Ilocation endLocation();
  void get_state(final Istate to);
  boolean go(final Ilocation to);
  boolean hasNextPage();
  boolean hasPreviousPage();
  Ilocation locate(final Ipoint point);
  Iview make_view();
  Iview_analyzer make_view_analyzer();
  Iview_cache make_view_cache(final BooleanPointer completed);
  boolean moveNextPage();
  boolean movePreviousPage();
  void release();
  void render(final Ivector tocs, final Isurface to, final Irectangle from);
  void serialize(final IByteVector to, final Iview_cache from);
  void set_state(final Istate from);
}
