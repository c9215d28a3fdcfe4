/*
 * Java wrapper over a native string-to-plugin map; queries, lookups and updates are forwarded to
 * native code with its handle, and with the key where one is given. The no-argument constructor
 * creates a new native map, while the others take an existing InstancePointer or a
 * WithoutNativeObject origin.
 */
package org.zennevex.core.pictorial;

class pictorial_creator$plugins_t extends org.zennevex.base.NativeObject implements Ipictorial_creator$Iplugins_t {
	private static native long __createplugins_t();
	private native boolean _empty_const(long ptr_);
	private native int _size_const(long ptr_);
	private native int _max_size_const(long ptr_);
	private native void _clear(long ptr_);
	private native long _get__sR(long ptr_, String key);
	private native int _count__sR(long ptr_, String key);
	private native int _erase__sR(long ptr_, String key);
	private native void _insert__sRcore_pictorial_pictorial_pluginp(long ptr_, String key, long val);
	private final native void __delete(long ptr_);

	public pictorial_creator$plugins_t() {
		// Creates the native map through __createplugins_t before super runs, passing false as the
		// second argument.
		super(new org.zennevex.base.InstancePointer(__createplugins_t()), false);
	}

	public pictorial_creator$plugins_t(org.zennevex.base.InstancePointer instancePointer) {
		super(instancePointer);
	}

	public pictorial_creator$plugins_t(org.zennevex.base.WithoutNativeObject origin) {
		super(origin);
	}

	public boolean empty() {
		boolean ret;
		ret = _empty_const(d.a);
		return ret;
	}
	public int size() {
		int ret;
		ret = _size_const(d.a);
		return ret;
	}
	public int max_size() {
		int ret;
		ret = _max_size_const(d.a);
		return ret;
	}
	public void clear() {
		_clear(d.a);
	}
	/**
	 * A zero handle from native code yields null; otherwise a new pictorial_plugin wrapper is
	 * built on each call.
	 */
	public Ipictorial_plugin get( String key) {
		long h_ret_value = _get__sR(d.a,key);
		Ipictorial_plugin result;
		if(h_ret_value==0) {
			result = null;
		} else {
			final org.zennevex.base.InstancePointer ip = new org.zennevex.base.InstancePointer( h_ret_value );
			result = new org.zennevex.core.pictorial.pictorial_plugin(ip);
		}
		return result;
	}
	public int count( String key) {
		int ret;
		ret = _count__sR(d.a,key);
		return ret;
	}
	/**
	 * The key string is passed straight to native code; the int it returns is returned unchanged.
	 */
	public int erase( String key) {
		int ret;
		ret = _erase__sR(d.a,key);
		return ret;
	}
	/**
	 * A null plugin is inserted as handle 0; the key is passed as is.
	 */
	public void insert( String key, Ipictorial_plugin val) {
		long nat_val;
		if(val==null) {
			nat_val=0;
		} else {
			nat_val=val.getInstancePointer().a;
		}
		_insert__sRcore_pictorial_pictorial_pluginp(d.a,key,nat_val);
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
