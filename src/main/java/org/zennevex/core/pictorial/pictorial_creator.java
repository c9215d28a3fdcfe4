/*
 * Java wrapper over a native creator: instance fetches a native handle statically,
 * create_pictorial asks it for a pictorial by type, and add_plugin hands it a plugin by handle.
 */
package org.zennevex.core.pictorial;

public class pictorial_creator extends org.zennevex.base.NativeObject implements Ipictorial_creator {
	private static native long _instance();
	private native void _add_plugin__sRpictorial_pluginp(long ptr_, String type, long plugin);
	private native long _create_pictorial__sR(long ptr_, String type);
	private final native void __delete(long ptr_);

	public pictorial_creator(org.zennevex.base.InstancePointer instancePointer) {
		super(instancePointer);
	}

	public pictorial_creator(org.zennevex.base.WithoutNativeObject origin) {
		super(origin);
	}

	/**
	 * Each call builds a new Java wrapper around the returned handle, so wrappers from two calls
	 * are different objects even if the handles match; a zero handle gives null.
	 */
	public static Ipictorial_creator instance() {
		long h_ret_value = pictorial_creator._instance();
		Ipictorial_creator result ;
		if(h_ret_value==0) {
			result = null;
		} else {
			final org.zennevex.base.InstancePointer ip = new org.zennevex.base.InstancePointer( h_ret_value );
			result = new org.zennevex.core.pictorial.pictorial_creator(ip);
		}
		return result;
	}
	public Ipictorial create_pictorial( String type) {
		long h_ret_value = _create_pictorial__sR(d.a,type);
		Ipictorial result;
		if(h_ret_value==0) {
			result = null;
		} else {
			final org.zennevex.base.InstancePointer ip = new org.zennevex.base.InstancePointer( h_ret_value );
			result = new org.zennevex.core.pictorial.pictorial(ip);
		}
		return result;
	}
	/**
	 * A null plugin reaches native code as handle 0; the type string is passed unchanged.
	 */
	public void add_plugin( String type, Ipictorial_plugin plugin) {
		long nat_plugin;
		if(plugin==null) {
			nat_plugin=0;
		} else {
			nat_plugin=plugin.getInstancePointer().a;
		}
		_add_plugin__sRpictorial_pluginp(d.a,type,nat_plugin);
	}
	/**
	 * Throws when b is set; after the first delete, c is set and d.a zeroed, so later calls and
	 * finalize return early.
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
