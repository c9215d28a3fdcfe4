/*
 * Declares a node whose children and parents are reached by index through get_child and
 * get_parent, and by a step count through child, parent and next. Its bounds come back as an
 * Ispan, and metadata is written into an Iproperty argument.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;
import org.zennevex.core.data.Iproperty;

public interface Iperiodical_item extends INativeObject {
  //***methods***
  Ispan bounds();
  Iperiodical_item child(final long step);
  long count_children();
  long count_metadata(final String name);
  long count_parents();
  Iperiodical_item get_child(final long nth);
  void get_metadata(final Iproperty to, final String from, final long offset);
  Iperiodical_item get_parent(final long nth);
  void metadata(final Iproperty to, final String from, final long offset);
  Iperiodical_item next(final long step);
  Iperiodical_item parent(final long step);
  void release();
}
