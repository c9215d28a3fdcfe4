/*
 * Opens network streams through a native provider. Each open overload turns its Java arguments
 * into raw pointers and calls a native method with d.a first. A non-zero result is wrapped in a
 * new network_stream built through the InstancePointer constructor. delete and finalize use the
 * same b and c guards as the other wrappers.
 */
package org.zennevex.core.drm.user;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.data.Idict;
import org.zennevex.core.io.Inetwork_stream;
import org.zennevex.core.io.network_stream;
import org.zennevex.core.user.Ilistener;
import org.zennevex.std.Ivector;

public class network_stream_provider extends NativeObject implements Inetwork_stream_provider {
	

    public network_stream_provider(InstancePointer p)
	{
		super(p);
	}

	public network_stream_provider(WithoutNativeObject p)
	{
		super(p);
	}

	private native long _open__sRsRstd_vector__unsigned_char__rsR(long thisPointer,String arg0,String arg1,long arg2,String arg3);
	
	public Inetwork_stream open(String arg0,String arg1,Ivector arg2,String arg3)
	{
		// arg2 is dereferenced without a null check, so the header vector is required here.
		long ret=_open__sRsRstd_vector__unsigned_char__rsR(d.a,arg0,arg1,arg2.getInstancePointer().a,arg3);
		return ret == 0 ? null : new network_stream(new InstancePointer(ret));
	}

	private native long _open__sRcore_data_dictRstd_vector__unsigned_char__rcore_data_dictRcore_user_listenerp(
		long thisPointer,String arg0,long arg1,long arg2,long arg3,long arg4);
	
	public Inetwork_stream open(String arg0,Idict arg1,Ivector arg2,Idict arg3,Ilistener arg4)
	{
		// arg1, arg3 and arg4 may be null and are then sent as 0, but arg2 must still be non-null.
		long ret=_open__sRcore_data_dictRstd_vector__unsigned_char__rcore_data_dictRcore_user_listenerp(
			d.a,arg0,null == arg1 ? 0 : arg1.getInstancePointer().a,arg2.getInstancePointer().a,null == arg3 ? 0 : arg3.getInstancePointer().a,null == arg4 ? 0 : arg4.getInstancePointer().a);
		// A native result of 0 means no stream, and the method returns null.
		return ret == 0 ? null : new network_stream(new InstancePointer(ret));
	}

	private native final void __delete(long thisPointer);
	
	@Override public void delete()
	{
		if (b) {
			throw new RuntimeException("can't dispose object created by native library");
		}
		if (!c) {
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
