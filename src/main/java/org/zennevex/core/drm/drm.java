/*
 * Wraps a native DRM object that hands out authorization and broker wrappers. Each object argument
 * is turned into its pointer, or 0L when null, and sent with d.a to a native method. Returned
 * pointers become new authorization or broker wrappers, or null when native code returns 0.
 * Parameters are plain string pairs passed through unchanged. delete and finalize share the
 * inherited flags b and c, so __delete runs at most once.
 */
package org.zennevex.core.drm;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.drm.user.Idevice;
import org.zennevex.core.drm.user.Inetwork_stream_provider;
import org.zennevex.core.user.Icancelable;
import org.zennevex.core.user.Ilistener;

public class drm extends NativeObject implements Idrm {
    public drm(InstancePointer handle)
    {
         super(handle);
    }
    public drm(WithoutNativeObject handle)
    {
         super(handle);
    }
    private final native void __delete(long of);
    @Override
    public void delete()
    {
        if (b) {
            throw new RuntimeException("can't dispose object created by native library");
        }
        if (!c) {
            __delete(d.a);
            d.a = 0;
            c = true;
        }
    }
    @Override
    public void finalize()
    {
        if(b || c) {
            return;
        }
        delete();
    }
    private native long _count_authorization__core_drm_user_devicep(long of,long device);
    @Override
    public long count_authorization(Idevice device)
    {
        // A null device is sent as 0L, as is every null object argument below.
        return _count_authorization__core_drm_user_devicep(d.a, device == null ? 0L : device.getInstancePointer().a);
    }
    private native long _get_authorization__core_drm_user_devicepIv(long of,long device,long ava);
    @Override
    public Iauthorization get_authorization(Idevice device,long ava)
    {
        // Each call builds a new authorization wrapper, so two calls for the same index give
        // distinct Java objects.
        long t = _get_authorization__core_drm_user_devicepIv(d.a, device == null ? 0L : device.getInstancePointer().a, ava);
        return t == 0L ? null : new authorization(new InstancePointer(t));
    }
    private native String _get_parameter__sR(long of,String parm);
    @Override
    public String get_parameter(String parm)
    {
        return _get_parameter__sR(d.a, parm);
    }
    private native long _make_broker__core_drm_user_devicepcore_user_listenerpcore_user_cancelablep(long of,long device,long l,long c);
    @Override
    public Ibroker make_broker(Idevice device,Ilistener l,Icancelable c)
    {
        // The listener and cancelable are each optional on the Java side and become 0L when null;
        // a 0 result yields null instead of a broker.
        long t = _make_broker__core_drm_user_devicepcore_user_listenerpcore_user_cancelablep(d.a, device == null ? 0L : device.getInstancePointer().a, l == null ? 0L : l.getInstancePointer().a, c == null ? 0L : c.getInstancePointer().a);
        return t == 0L ? null : new broker(new InstancePointer(t));
    }
    private native void _release(long of);
    @Override
    public void release()
    {
        // release does not set c, so delete still calls __delete afterwards.
        _release(d.a);
    }
    private native void _set_network_stream_provider__core_drm_user_network_stream_providerpcore_user_cancelablep(long of,long provider,long c);
    @Override
    public void set_network_stream_provider(Inetwork_stream_provider provider,Icancelable c)
    {
         _set_network_stream_provider__core_drm_user_network_stream_providerpcore_user_cancelablep(d.a, provider == null ? 0L : provider.getInstancePointer().a, c == null ? 0L : c.getInstancePointer().a);
    }
    private native void _set_parameter__sRsR(long of,String key,String v);
    @Override
    public void set_parameter(String key,String v)
    {
         _set_parameter__sRsR(d.a, key, v);
    }
}
