/*
 * Declares two string getters, which device_info_extern answers by passing its instance handle to
 * native methods.
 */
package org.zennevex.core.utility;

import org.zennevex.base.INativeObject;

public interface Idevice_info_extern extends INativeObject 
{
    String get_tethered_android_device_fingerprint();

    String get_tethered_android_device_key();
}
