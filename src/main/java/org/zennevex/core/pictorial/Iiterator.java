/*
 * Native-backed cursor: steps forward, reports its location, measures distance, releases.
 */
package org.zennevex.core.pictorial;

public  interface Iiterator extends org.zennevex.base.INativeObject {
	void next( long o );
	Ilocation locate();
	long distance(Iiterator end);
	void release();
}
