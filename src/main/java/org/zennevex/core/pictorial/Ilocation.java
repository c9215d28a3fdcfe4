/*
 * Native-backed position that can be compared, cloned into a new location and released.
 */
package org.zennevex.core.pictorial;

public  interface Ilocation extends org.zennevex.base.INativeObject {
	int compare(Ilocation loc);
	void release();
	Ilocation clone();
}
