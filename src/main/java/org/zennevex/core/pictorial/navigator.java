/*
 * Java wrapper over a native navigator handle: events, visuals, locations and states are passed to
 * native code by handle, with null sent as 0. get_state instead works through its Istate argument,
 * deleting it and then attaching the native result to it.
 */
package org.zennevex.core.pictorial;

import org.zennevex.core.data.Idict;

public class navigator extends org.zennevex.base.NativeObject implements Inavigator {
	private native void _release(long ptr_);
	private native void _handle_event__core_data_dictr(long ptr_, long event);
	private native void _configure__visualR(long ptr_, long v);
	private native void _go__locationp(long ptr_, long d);
	private native void _set_state__stateR(long ptr_, long in_state);
	private native long _get_state(long ptr_);
	private final native void __delete(long ptr_);

	public navigator(org.zennevex.base.InstancePointer instancePointer) {
		super(instancePointer);
	}

	public navigator(org.zennevex.base.WithoutNativeObject origin) {
		super(origin);
	}

	public void release() {
		_release(d.a);
	}
	public void handle_event(Idict event) {
		long nat_event;
		if(event==null) {
			nat_event=0;
		} else {
			nat_event=event.getInstancePointer().a;
		}
		_handle_event__core_data_dictr(d.a,nat_event);
	}
	public void configure( Ivisual v) {
		long nat_v;
		if(v==null) {
			nat_v=0;
		} else {
			nat_v=v.getInstancePointer().a;
		}
		_configure__visualR(d.a,nat_v);
	}
	public void go( Ilocation position) {
		long nat_position;
		if(position==null) {
			nat_position=0;
		} else {
			nat_position=position.getInstancePointer().a;
		}
		_go__locationp(d.a,nat_position);
	}
	public void set_state( Istate in_state) {
		long nat_in_state;
		if(in_state==null) {
			nat_in_state=0;
		} else {
			nat_in_state=in_state.getInstancePointer().a;
		}
		_set_state__stateR(d.a,nat_in_state);
	}
	public void get_state( Istate out_state) {
		// Runs before the native call, so out_state must not be null (that throws
		// NullPointerException), and if its delete throws, no state is fetched.
		out_state.delete();
		long h_ret_value = _get_state(d.a);
		// The fresh handle is given to out_state with false as the second argument; unlike the
		// other returns in this package, a zero handle is not turned into null but passed on as
		// is.
		out_state.setInstancePointer(h_ret_value, false);
	}
	public void delete() {
		if (this.b) {
			throw new RuntimeException("can't dispose object created by native library");
		}
		if (this.c) return;
		__delete(d.a);
		this.c=true;
		this.d.a = 0;
	}
	public void finalize() {
		if (this.b) return; // created by the native library, not disposed here
		if(this.c) return;
		this.delete();
	}

}
