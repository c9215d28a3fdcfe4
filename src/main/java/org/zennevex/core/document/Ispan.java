/*
 * Declares a range with begin and end Ilocation values, its text, cloning and release.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;

public interface Ispan extends INativeObject {
  //***methods***
  Ilocation begin();
  Ispan clone();
  Ilocation end();
  void release();
  String text();
}
