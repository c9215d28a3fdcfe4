/*
 * Marker interface with no members of its own; android_device_info implements it on top of
 * INativeObject.
 */
package org.zennevex.core.utility;

import org.zennevex.base.INativeObject;

public interface Iandroid_device_info extends INativeObject 
{
}
