/*
 * Contract for string data by key, a setter, a per-key count and an indexed per-key lookup.
 */
package org.zennevex.core.drm.user;

import org.zennevex.base.INativeObject;

public interface Idevice extends INativeObject {
	String get_data(String key);
	void set_data(String key,String value);
	long count_property(String key);
	String get_property(String key,long idx);
}
