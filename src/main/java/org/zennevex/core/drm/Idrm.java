/*
 * Declares the main native DRM entry point: counting and fetching authorizations per device,
 * reading and setting string parameters, creating brokers tied to a listener and cancelable, and
 * installing a network stream provider.
 */
package org.zennevex.core.drm;

import org.zennevex.base.INativeObject;
import org.zennevex.core.drm.user.Idevice;
import org.zennevex.core.drm.user.Inetwork_stream_provider;
import org.zennevex.core.user.Icancelable;
import org.zennevex.core.user.Ilistener;

public interface Idrm extends INativeObject {
    long count_authorization(Idevice device);
    Iauthorization get_authorization(Idevice device,long index);
    String get_parameter(String name);
    Ibroker make_broker(Idevice device,Ilistener listener,Icancelable cancelable);
    void release();
    void set_network_stream_provider(Inetwork_stream_provider provider,Icancelable cancelable);
    void set_parameter(String key,String value);
}
