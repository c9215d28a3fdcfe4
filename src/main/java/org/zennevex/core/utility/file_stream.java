/*
 * Java handle to a native file stream. The path-and-flags constructor creates the native object,
 * and the other constructors wrap an existing one. Every stream call forwards d.a, plus any
 * arguments, to a matching native method and returns its result unchanged. BytePointer buffers and
 * position origins are reduced to raw values before crossing into native code. delete frees the
 * native object once and zeroes d.a, so no forwarding method should be called after it.
 */
package org.zennevex.core.utility;

import org.zennevex.base.BytePointer;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.io.position;

public class file_stream extends NativeObject implements Ifile_stream
{
    /**
     * path and flags go straight to native creation, whose returned long is wrapped in a new
     * InstancePointer with false as the second argument.
     */
    public file_stream(String path, long flags)
    {
        super(new InstancePointer(__createfile_stream__sRlV(path, flags)), false);
    }

    public file_stream(InstancePointer native_instance)
    {
        super(native_instance);
    }
    
    public file_stream(WithoutNativeObject w)
    {
        super(w);
    }

    private static native long __createfile_stream__sRlV(String path, long flags);

    private final native void __delete(long __self);

    @Override
    public long capabilities()
    {
        long ret = _capabilities(d.a);
        
        return ret;
    }
    private native long _capabilities(
            long __self);

    /**
     * Throws RuntimeException when b is true. Otherwise only the first call passes d.a to
     * __delete, then sets c and zeroes d.a.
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
    public String extension()
    {
        String ret = _extension_const(d.a);
        
        return ret;
    }
    private native String _extension_const(
            long __self);

    @Override
    public String filename()
    {
        String ret = _filename_const(d.a);
        
        return ret;
    }
    private native String _filename_const(
            long __self);

    @Override
    public void finalize()
    {
        // Calls delete only if neither b nor c is set, so finalization never double-frees or
        // throws.
        if (!b && !c) {
            delete();
        }
    }

    @Override
    public boolean good()
    {
        boolean ret = _good(d.a);
        
        return ret;
    }
    private native boolean _good(
            long __self);

    @Override
    public long length()
    {
        long ret = _length(d.a);
        
        return ret;
    }
    private native long _length(
            long __self);

    @Override
    public String mimetype()
    {
        String ret = _mimetype_const(d.a);
        
        return ret;
    }
    private native String _mimetype_const(
            long __self);

    @Override
    public String path()
    {
        String ret = _path_const(d.a);
        
        return ret;
    }
    private native String _path_const(
            long __self);

    /**
     * Sends buffer.d.a rather than the BytePointer itself, so a null buffer throws
     * NullPointerException before the native call. The long returned comes straight from native
     * code.
     */
    @Override
    public long read(long offset, BytePointer buffer)
    {
        long ret = _read__lVbp(d.a, offset, buffer.d.a);
        
        return ret;
    }
    private native long _read__lVbp(
            long __self,
            long i,
            long b);

    /**
     * release and releaseAll leave c and d.a untouched, so delete is still what runs __delete
     * afterwards.
     */
    @Override
    public void release()
    {
        _release(d.a);
    }
    private native void _release(long __self);

    @Override
    public void releaseAll()
    {
        _releaseAll(d.a);
    }
    private native void _releaseAll(long __self);

    /**
     * origin is turned into its int by getValue(), so a null origin throws NullPointerException
     * before native code is reached.
     */
    @Override
    public long seek(long offset, position origin)
    {
        long ret = _seek__lVio_positionV(d.a, offset, origin.getValue());
        
        return ret;
    }
    private native long _seek__lVio_positionV(
            long __self,
            long i,
            int ios);

    /**
     * Mirrors read: buffer.d.a and offset go to the native write, and its long result is returned
     * unchanged.
     */
    @Override
    public long write(long offset, BytePointer buffer)
    {
        long ret = _write__lVbp(d.a, offset, buffer.d.a);
        
        return ret;
    }
    private native long _write__lVbp(
            long __self,
            long i,
            long b);
}
