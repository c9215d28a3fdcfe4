/*
 * Declares a value pairing an Ilayout with an Ilocation, with getters, setters, assignment from
 * another Istate and equality tests.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;

public interface Istate extends INativeObject {
  //***methods***
  Ilayout get_layout();
  Ilocation get_location();
  Istate operatorAssignment(final Istate from);
  boolean operatorEqual(final Istate other);
  boolean operatorNotEqual(final Istate other);
  void set_layout(final Ilayout to);
  void set_location(final Ilocation to);
}
