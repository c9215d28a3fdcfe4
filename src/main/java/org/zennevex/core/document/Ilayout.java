/*
 * Declares getter and setter pairs for dimensions, dpi, reflow, text scale and typeface, plus
 * equality tests and serialization into an IByteVector. Dimensions move through an Irectangle
 * argument in both directions instead of being returned.
 */
package org.zennevex.core.document;

import org.zennevex.base.IByteVector;
import org.zennevex.base.INativeObject;
import org.zennevex.core.data.Irectangle;

public interface Ilayout extends INativeObject {
  //***methods***
  void getdimensions(final Irectangle to);
  long getdpi();
  boolean getreflow();
  long gettext_scale();
  String gettypeface();
  boolean operatorEqual(final Ilayout from);
  boolean operatorNotEqual(final Ilayout from);
  void serialize(final IByteVector to);
  void setdimensions(final Irectangle to);
  void setdpi(final long to);
  void setreflow(final boolean to);
  void settext_scale(final long to);
  void settypeface(final String to);
}
