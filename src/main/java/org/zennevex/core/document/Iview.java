/*
 * Declares reading and rendering for a view object: begin and end locations, state, elements and
 * properties, and mapping from points to locations. Elements are counted and fetched through type
 * filters given as an IStringVector.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;
import org.zennevex.base.IStringVector;
import org.zennevex.core.data.IRectangleVector;
import org.zennevex.core.data.Ipoint;
import org.zennevex.core.data.Iproperty;
import org.zennevex.core.data.Irectangle;
import org.zennevex.core.document.user.Isurface;

public interface Iview extends INativeObject {
  //***methods***
  void area(final IRectangleVector to, final Ilocation begin_location, final Ilocation end_location);
  Ilocation begin();
  long count_elements(final IStringVector types);
  long count_properties(final String key);
  Ilocation end();
  Ielement get_element(final long nth, final IStringVector types);
  /**
   * Takes the same parameter types as the other get_element overload, in reverse order, so
   * argument order picks the overload.
   */
  Ielement get_element(final IStringVector types, final long nth);
  void get_property(final Iproperty to, final String key, final long n);
  void get_state(final Istate to);
  boolean is_first_view();
  boolean is_last_view();
  Ilocation locate(final Ipoint position);
  void locate(final Ipoint position, final Ilocation approximate_location);
  Iview next(final int shift);
  void release();
  /**
   * render has two forms, the second also taking an Irectangle; renderArea adds a double image
   * scale, and all three return boolean.
   */
  boolean render(final Isurface to);
  boolean render(final Isurface to, final Irectangle region_to_render);
  boolean renderArea(final Isurface to, final Irectangle area, final double image_scale);
}
