/*
 * Map preset with one sony:internalerror key whose value starts as null.
 */
package com.draratro.drbd.reading2.android;

import java.util.TreeMap;

final class InternalErrorMetadata extends TreeMap
{
  InternalErrorMetadata()
  {
    super.put("sony:internalerror", null);
  }
}
