/*
 * Marker type for native-backed objects; declares nothing beyond INativeObject itself.
 */
package org.zennevex.stdext;

import org.zennevex.base.INativeObject;

public interface Ihash_map extends INativeObject
{
}
