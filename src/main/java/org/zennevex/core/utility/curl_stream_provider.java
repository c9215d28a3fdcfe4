/*
 * Java type for a native curl_stream_provider. The two constructors that take headers and options
 * throw, so instances come only from an existing InstancePointer or a WithoutNativeObject. Both
 * open overloads also throw, which means no Inetwork_stream is ever produced here. Only delete and
 * finalize act, freeing the native object once.
 */
package org.zennevex.core.utility;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.data.Idict;
import org.zennevex.core.io.Inetwork_stream;
import org.zennevex.core.user.Ilistener;
import org.zennevex.std.Ivector;

public class curl_stream_provider extends NativeObject implements Icurl_stream_provider
{
    /**
     * This constructor and the two-argument one below throw before any native call, so their
     * dictionaries and strings are never read.
     */
    public curl_stream_provider(String cacert_bytes, String cacert_filename, String referrer, Idict headers, Idict options)
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public curl_stream_provider(InstancePointer native_instance)
    {
        super(native_instance);
    }
    
    public curl_stream_provider(WithoutNativeObject w)
    {
        super(w);
    }

    public curl_stream_provider(Idict headers, Idict options)
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    private final native void __delete(long __self);

    /**
     * A true b makes this throw RuntimeException. Otherwise __delete runs on d.a the first time
     * only, after which c is set and d.a becomes 0.
     */
    @Override
    public void delete()
    {
        if (b) throw new RuntimeException("can't dispose object created by native library");
        if (!c) {
            __delete(d.a);
            c = true;
            d.a = 0;
        }
    }

    @Override
    public void finalize()
    {
        // Skips delete when b or c is set, so finalization neither double-frees nor throws.
        if (!b && !c) {
            delete();
        }
    }

    /**
     * Both open overloads throw UnsupportedOperationException regardless of their arguments, null
     * included.
     */
    @Override
    public Inetwork_stream open(String url, String wb, Ivector ssl_certs, String user_agent)
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    @Override
    public Inetwork_stream open(String path, Idict query, Ivector headers, Idict options, Ilistener status_listener)
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }
}
