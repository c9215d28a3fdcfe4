/*
 * Empty interface over INativeObject; device_info implements it and offers its own getters only as
 * static methods.
 */
package org.zennevex.core.utility;

import org.zennevex.base.INativeObject;

public interface Idevice_info extends INativeObject 
{
}
