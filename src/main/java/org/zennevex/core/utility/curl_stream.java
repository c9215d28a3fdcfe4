/*
 * Java type for a native curl_stream that can be built only around an existing InstancePointer or
 * a WithoutNativeObject. Every stream operation and each static key getter throws
 * UnsupportedOperationException before touching native code. A caller holding this class as an
 * Inetwork_stream can therefore do nothing useful with it except free it. delete and finalize are
 * the only working members, and they release the native object once through __delete.
 */
package org.zennevex.core.utility;

import org.zennevex.base.BytePointer;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.io.position;

public class curl_stream extends NativeObject implements Icurl_stream
{
    public curl_stream(InstancePointer native_instance)
    {
        super(native_instance);
    }
    
    public curl_stream(WithoutNativeObject w)
    {
        super(w);
    }

    private final native void __delete(long __self);

    /**
     * The four static key getters throw on every call, so none of these key names can be read
     * through this class.
     */
    public static String getFILE_EXT_REQUIRES_CONTENT_LENGTH_HDR()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public static String getKEY_MAX_FILE_SIZE_BYTES()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public static String getKEY_METHOD()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    public static String getKEY_SSL_CERT_FILENAME()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    /**
     * cancel, capabilities and each stream override below throw UnsupportedOperationException
     * without reading d.a or their arguments.
     */
    @Override
    public void cancel()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    @Override
    public long capabilities()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    /**
     * Throws RuntimeException if b is true. Otherwise the first call frees the native object
     * through d.a, then sets c and clears d.a to 0, so later calls are no-ops.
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
    public int error()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    @Override
    public void finalize()
    {
        // Deletes only when neither b nor c is set, which keeps garbage collection from freeing
        // twice or triggering delete's exception.
        if (!b && !c) {
            delete();
        }
    }

    @Override
    public boolean good()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    @Override
    public long length()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    /**
     * Throws instead of reading, so offset and buffer are never examined. file_stream in this
     * package is the stream that forwards reads to native code.
     */
    @Override
    public long read(long offset, BytePointer buffer)
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    @Override
    public void release()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    @Override
    public void releaseAll()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    @Override
    public long seek(long offset, position origin)
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    @Override
    public int status()
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }

    @Override
    public long write(long offset, BytePointer buffer)
    {
        throw new UnsupportedOperationException("This type is on ignore list!");
    }
}
