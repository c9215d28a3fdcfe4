/*
 * Loads the native operation codes once, at class initialization, for operation.
 */
package org.zennevex.core.drm;

class operationHelper {
    private native static int[] getEnumValues();
    public final static int[] enumValues = getEnumValues();
}
