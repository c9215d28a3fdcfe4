/*
 * Native-backed navigator: receives event dictionaries, takes a visual, moves to a location, and
 * sets or reads its state.
 */
package org.zennevex.core.pictorial;

import org.zennevex.core.data.Idict;

public  interface Inavigator extends org.zennevex.base.INativeObject {
	void release();
	void handle_event(Idict event);

	void configure( Ivisual visual );

	void go( Ilocation position );
	void set_state( Istate in_state );

	void get_state( Istate out_state );

}
