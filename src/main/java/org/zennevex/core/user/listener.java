/*
 * Wraps a native listener, either created fresh by the no-argument constructor or adopted from a
 * pointer. Each callback forwards the job id, the dict's pointer (0 for null) and its own argument
 * to native code. The integer results of start, progress and error are converted through
 * listener$command.toEnum.
 */
package org.zennevex.core.user;

import org.zennevex.base.InstancePointer;
import org.zennevex.base.NativeObject;
import org.zennevex.base.WithoutNativeObject;
import org.zennevex.core.data.Idict;

public class listener extends NativeObject implements Ilistener
{
	// create wrapper to an object from a native pointer to the instance
	public listener(InstancePointer ptr)
	{
		super(ptr);
	}

	public listener(WithoutNativeObject attr)
	{
		super(attr);
	}

	// creates a new native instance
	public listener()
	{
		super(new InstancePointer(__createlistener()),false);
	}

	private static native long __createlistener();

	private final native void __delete(long this_);

	private native void _complete__lVcore_data_dictRbv(long this_,long job_id_arg,long info_arg,boolean succeeded);

	private native int _error__lVcore_data_dictRlV(long this_,long job_id_arg,long info_arg,long error_code);

	private native int _progress__lVcore_data_dictRDV(long this_,long job_id_arg,long info_arg,double progress_ratio);

	private native int _start__lVcore_data_dictR(long this_,long job_id_arg,long info_arg);

	@Override
	public void complete(long job_id_arg, Idict info_arg, boolean succeeded)
	{
		_complete__lVcore_data_dictRbv(d.a ,job_id_arg,info_arg == null ? 0l : info_arg.getInstancePointer().a,succeeded);
	}

	@Override
	public void delete()
	{
		// Throws RuntimeException when b is set; otherwise frees at most once and clears d.a
		// afterwards.
		if (b)
			throw new RuntimeException("can't dispose object created by native library");
		
		if (c == false)
		{
			__delete(d.a );
			c = true;
			d.a = 0l;
		}
	}

	public listener$command error(long job_id_arg, Idict info_arg, long error_code)
	{
		// A native result outside the three command values makes toEnum throw RuntimeException, so
		// it surfaces here as an exception rather than a command.
		return listener$command.toEnum(_error__lVcore_data_dictRlV(d.a ,job_id_arg,info_arg == null ? 0l : info_arg.getInstancePointer().a,error_code));
	}

	@Override
	public void finalize()
	{
		// Checks both flags so that finalization neither throws on b nor frees twice.
		if (!b && !c)
			delete();
	}

	public listener$command progress(long job_id_arg, Idict info_arg, double progress_ratio)
	{
		return listener$command.toEnum(_progress__lVcore_data_dictRDV(d.a ,job_id_arg,info_arg == null ? 0l : info_arg.getInstancePointer().a,progress_ratio));
	}

	public listener$command start(long job_id_arg, Idict info_arg)
	{
		return listener$command.toEnum(_start__lVcore_data_dictR(d.a ,job_id_arg,info_arg == null ? 0l : info_arg.getInstancePointer().a));
	}

}
