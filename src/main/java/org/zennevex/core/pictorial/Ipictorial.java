/*
 * Native-backed object opened from an Istream; yields begin and end locations and builds iterators
 * and navigators from a starting location.
 */
package org.zennevex.core.pictorial;

import org.zennevex.core.io.Istream;
import org.zennevex.core.user.Ilistener;

public  interface Ipictorial extends org.zennevex.base.INativeObject {
	Inavigator make_navigator(Ivisual visual, Ilistener listener, Ilocation loc);

	Iiterator make_iterator( String kind, Ilocation loc );
	Ilocation begin();

	Ilocation end();
	boolean open( Istream input );
	void release();
}
