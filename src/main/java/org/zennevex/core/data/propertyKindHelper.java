/*
 * Holds propertyKind's int codes, filled once by a native call when the class initialises.
 */
package org.zennevex.core.data;

class propertyKindHelper {
  static public final int kindValues[] = getEnumValues();
  static private native int[] getEnumValues();
}
