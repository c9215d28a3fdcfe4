/*
 * Java wrapper over a native plugin that builds pictorial objects by type, plus a static
 * register_self that passes a creator handle to native code.
 */
package org.zennevex.core.pictorial;

public class pictorial_plugin extends org.zennevex.base.NativeObject implements Ipictorial_plugin {
	private native long _create_pictorial__sR(long ptr_, String type);
	private static native void _register_self__pictorial_creatorr(long creator);
	private final native void __delete(long ptr_);

	public pictorial_plugin(org.zennevex.base.InstancePointer instancePointer) {
		super(instancePointer);
	}

	public pictorial_plugin(org.zennevex.base.WithoutNativeObject origin) {
		super(origin);
	}

	/**
	 * A null creator is sent as handle 0; nothing is returned, so any outcome stays in native
	 * code.
	 */
	public static void register_self(Ipictorial_creator creator) {
		long nat_creator;
		if(creator==null) {
			nat_creator=0;
		} else {
			nat_creator=creator.getInstancePointer().a;
		}
		pictorial_plugin._register_self__pictorial_creatorr(nat_creator);
	}
	/**
	 * Zero from native code becomes null; any other handle is wrapped in a new pictorial.
	 */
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
	 * Runs the native delete at most once; b being set makes it throw instead.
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
