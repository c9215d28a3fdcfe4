/*
 * Wraps a core exception as a one-entry map from its id, in decimal text, to its message, shaped
 * like one instance of a metadata element.
 */
package com.draratro.drbd.reading2.android;

import com.draratro.drbd.reading2.android.legacy.Errors$CoreException;

import java.util.TreeMap;

final class ErrorMetadata extends TreeMap
{
  final Errors$CoreException coreException;

  ErrorMetadata(Errors$CoreException _coreException)
  {
    this.coreException = _coreException;
    put(Integer.toString(this.coreException.getId()), this.coreException.getMessage());
  }
}
