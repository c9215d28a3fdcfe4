/*
 * Forwards Ibroker_listener callbacks to a native listener. Each method converts its operation and
 * error enums to ints with getValue and its Idict to a raw pointer, then calls the matching native
 * method with d.a first. delete throws for objects with b set; otherwise it frees the native side
 * once, guarded by c. finalize calls delete only when neither flag is set.
 */
package org.zennevex.core.drm.user;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.data.Idict;
import org.zennevex.core.drm.error;
import org.zennevex.core.drm.operation;

public class broker_listener extends NativeObject implements Ibroker_listener {
	

    public broker_listener(InstancePointer p)
	{
		super(p);
	}

	public broker_listener(WithoutNativeObject p)
	{
		super(p);
	}

	private native void _start__operationVcore_data_dictR(long thisPointer,int operation, long params);
	
	public void start(operation arg0,Idict params)
	{
		 // A null params is sent as 0 instead of being dereferenced, but arg0 must be non-null
		 // because getValue is called on it.
		 _start__operationVcore_data_dictR(d.a,arg0.getValue(), null==params?0:params.getInstancePointer().a);
	}

	private native void _complete__operationVcore_data_dictR(long thisPointer,int operation,long params);
		
	public void complete(operation arg0,Idict params)
	{
	 	_complete__operationVcore_data_dictR(d.a,arg0.getValue(),null == params?0:params.getInstancePointer().a);
	}

	private native void _report_error__operationVerrorVcore_data_dictR(long thisPointer,int operation,int error,long params);
	
	public void report_error(operation arg0,error arg1,Idict params)
	{
		// Both arg0 and arg1 are dereferenced, so neither may be null; only params is optional.
		_report_error__operationVerrorVcore_data_dictR(d.a,arg0.getValue(),arg1.getValue(),null == params?0:params.getInstancePointer().a);
	}

	private native void _progress__operationVDVcore_data_dictR(long thisPointer,int operation,double progress,long params);
	
	public void progress(operation arg0,double progress,Idict params)
	{
		_progress__operationVDVcore_data_dictR(d.a,arg0.getValue(),progress,null == params?0:params.getInstancePointer().a);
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
