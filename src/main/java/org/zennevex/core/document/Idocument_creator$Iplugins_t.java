/*
 * Declares a String-keyed map of Idocument_plugin values, with count, erase, insert and size
 * operations that return int.
 */
package org.zennevex.core.document;

import org.zennevex.base.INativeObject;
import org.zennevex.std.Imap;

public interface Idocument_creator$Iplugins_t extends INativeObject, Imap {
  //***methods***
  void clear();
  int count(final String k);
  boolean empty();
  int erase(final String k);
  Idocument_plugin get(final String from);
  void insert(final String k, final Idocument_plugin v);
  int max_size();
  int size();
}
