/*
 * Declares a node with a name, an Ilocation and two indexed accessors, get and get_child, each
 * with its own count.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;

public interface Itoc_item extends INativeObject {
  //***methods***
  long count();
  long count_children();
  Itoc_item get(final long nth);
  Itoc_item get_child(final long nth);
  Ilocation locate();
  String name();
  void release();
}
