/*
 * Java wrapper over a native pictorial handle. Object arguments go to native code as handles, 0
 * for null, and each returned handle is wrapped in a new Java object of the matching class
 * (navigator, iterator or location), or turned into null when it is 0. open passes a stream handle
 * and returns native code's boolean unchanged.
 */
package org.zennevex.core.pictorial;

import org.zennevex.core.io.Istream;
import org.zennevex.core.user.Ilistener;

public class pictorial extends org.zennevex.base.NativeObject implements Ipictorial {
	private native void _release(long ptr_);
	private final native void __delete(long ptr_);
	private native long _make_navigator__visualRcore_user_listenerplocationp(long ptr_, long v, long g, long l);
	private native long _make_iterator__sRlocationp(long ptr_, String kind, long pos);
	private native long _begin(long ptr_);
	private native long _end(long ptr_);
	private native boolean _open__core_io_streamp(long ptr_, long input);

	public pictorial(org.zennevex.base.InstancePointer instancePointer) {
		super(instancePointer);
	}

	public pictorial(org.zennevex.base.WithoutNativeObject origin) {
		super(origin);
	}

	public void release() {
		_release(d.a);
	}
	/**
	 * All three arguments are converted independently, so any mix of nulls reaches native code as
	 * zeros, e.g. (v, null, null) sends (handle of v, 0, 0).
	 */
	public Inavigator make_navigator(Ivisual v, Ilistener g, Ilocation l) {
		long nat_v;
		if(v==null) {
			nat_v=0;
		} else {
			nat_v=v.getInstancePointer().a;
		}
		long nat_g;
		if(g==null) {
			nat_g=0;
		} else {
			nat_g=g.getInstancePointer().a;
		}
		long nat_l;
		if(l==null) {
			nat_l=0;
		} else {
			nat_l=l.getInstancePointer().a;
		}
		long h_ret_value = _make_navigator__visualRcore_user_listenerplocationp(d.a,nat_v,nat_g,nat_l);
		Inavigator result;
		if(h_ret_value==0) {
			result = null;
		} else {
			final org.zennevex.base.InstancePointer ip = new org.zennevex.base.InstancePointer( h_ret_value );
			result = new org.zennevex.core.pictorial.navigator(ip);
		}
		return result;
	}
	/**
	 * The kind string goes to native code unchanged; only the position is converted, with null
	 * sent as 0.
	 */
	public Iiterator make_iterator( String kind,  Ilocation pos) {
		long nat_pos;
		if(pos==null) {
			nat_pos=0;
		} else {
			nat_pos=pos.getInstancePointer().a;
		}
		long h_ret_value = _make_iterator__sRlocationp(d.a,kind,nat_pos);
		Iiterator result;
		if(h_ret_value==0) {
			result = null;
		} else {
			final org.zennevex.base.InstancePointer ip = new org.zennevex.base.InstancePointer( h_ret_value );
			result = new org.zennevex.core.pictorial.iterator(ip);
		}
		return result;
	}
	/**
	 * begin and end build a new location wrapper on every call with a nonzero result, so two calls
	 * give two distinct Java objects.
	 */
	public Ilocation begin() {
		long h_ret_value = _begin(d.a);
		Ilocation result;
		if(h_ret_value==0) {
			result = null;
		} else {
			final org.zennevex.base.InstancePointer ip = new org.zennevex.base.InstancePointer( h_ret_value );
			result = new org.zennevex.core.pictorial.location(ip);
		}
		return result;
	}
	public  Ilocation end() {
		long h_ret_value = _end(d.a);
		Ilocation result;
		if(h_ret_value==0) {
			result = null;
		} else {
			final org.zennevex.base.InstancePointer ip = new org.zennevex.base.InstancePointer( h_ret_value );
			result = new org.zennevex.core.pictorial.location(ip);
		}
		return result;
	}
	public boolean open(Istream input) {
		boolean ret;
		long nat_input;
		if(input==null) {
			nat_input=0;
		} else {
			nat_input=input.getInstancePointer().a;
		}
		ret = _open__core_io_streamp(d.a,nat_input);
		return ret;
	}
	/**
	 * Throws when b is set and otherwise frees the native object at most once, setting c and
	 * zeroing d.a afterward.
	 */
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
