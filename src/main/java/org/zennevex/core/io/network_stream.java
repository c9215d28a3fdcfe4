/*
 * Wraps a native network stream. It forwards the Inetwork_stream calls (status, error and cancel)
 * and the Istream calls to native methods, with d.a first. network_stream_provider.open creates
 * instances from a non-zero native result. read and write pass the BytePointer's own d.a, and seek
 * sends the position's native int.
 */
package org.zennevex.core.io;

import org.zennevex.base.BytePointer;
import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;

public class network_stream extends NativeObject implements Inetwork_stream {
	

    public network_stream(InstancePointer p)
	{
		super(p);
	}

	public network_stream(WithoutNativeObject p)
	{
		super(p);
	}

	private native int _status(long thisPointer);
			
	public int status()
	{
		// Returns the native int unchanged; nothing here maps it to an enum.
		int ret=_status(d.a);
		return ret;
	}

	private native int _error(long thisPointer);
						
	public int error()
	{
		int ret=_error(d.a);
		return ret;
	}

	private native void _cancel(long thisPointer);
			
	public void cancel()
	{
		 _cancel(d.a);
	}

	private native long _capabilities(long thisPointer);
			
	public long capabilities()
	{
		long ret=_capabilities(d.a);
		return ret;
	}

	private native boolean _good(long thisPointer);
			
	public boolean good()
	{
		boolean ret=_good(d.a);
		return ret;
	}

	private native void _release(long thisPointer);
			
	public void release()
	{
		 _release(d.a);
	}

	private native void _releaseAll(long thisPointer);
			
	public void releaseAll()
	{
		 _releaseAll(d.a);
	}

	private native long _read__lVbp(long thisPointer,long arg0,long arg1);
	
	public long read(long arg0,BytePointer arg1)
	{
		// arg1 must be non-null because its d.a is read directly, and arg0 and the return value
		// pass through as longs.
		long ret=_read__lVbp(d.a,arg0,arg1.d.a);
		return ret;
	}

	private native long _write__lVbp(long thisPointer,long arg0,long arg1);
	
	public long write(long arg0,BytePointer arg1)
	{
		long ret=_write__lVbp(d.a,arg0,arg1.d.a);
		return ret;
	}

	private native long _length(long thisPointer);
			
	public long length()
	{
		long ret=_length(d.a);
		return ret;
	}

	private native long _seek__lVio_positionV(long thisPointer,long arg0,int arg1);
	
	public long seek(long arg0,position arg1)
	{
		// arg1.getValue supplies the native int behind P_BEG, P_CUR or P_END, so arg1 must be
		// non-null.
		long ret=_seek__lVio_positionV(d.a,arg0,arg1.getValue());
		return ret;
	}

	private native final void __delete(long thisPointer);
	
	@Override public void delete()
	{
		if (b) {
			throw new RuntimeException("can't dispose object created by native library");
		}
		if (!c) {
			// Setting c and zeroing d.a right after the native call makes later calls, including
			// one from finalize, skip __delete.
			__delete(d.a);
			c = true;
			d.a = 0;
		}
	}

	@Override public void finalize()
	{
		if (!b && !c) {
			this.delete();
		}
	}
}
