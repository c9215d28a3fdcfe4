/*
 * Loads the native error codes once, when the class is first initialized.
 */
package org.zennevex.core.drm;

class errorHelper {
    private native static int[] getEnumValues();
    public final static int[] enumValues = getEnumValues();
}
