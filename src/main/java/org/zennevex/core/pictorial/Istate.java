/*
 * Holds a visual and a location, settable and gettable, plus assignment and equality comparisons
 * against another state.
 */
package org.zennevex.core.pictorial;

public  interface Istate extends org.zennevex.base.INativeObject {
	Ivisual get_visual();

	Ilocation get_location();

	void set_visual( Ivisual v );


	void set_location( Ilocation l );


	Istate operatorAssignment( Istate other );

	boolean operatorEqual( Istate other );

	boolean operatorNotEqual( Istate other );

}
