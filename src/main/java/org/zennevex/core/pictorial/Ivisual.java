/*
 * Native-backed rendering settings: target, layout, rendered and visible rectangles, pixel layout,
 * text scale, typeface and dpi, plus serialization to a byte vector and equality tests.
 */
package org.zennevex.core.pictorial;

import org.zennevex.core.data.Irectangle;

public  interface Ivisual extends org.zennevex.base.INativeObject {
	/**
	 * Each rectangle getter returns void and takes an Irectangle, so its result can only come back
	 * through that argument.
	 */
	void gettarget_dimensions( Irectangle dimensions );

	pixelLayout getpixel_layout();

	long gettext_scale();

	void getrendered_rect( Irectangle rectangle );

	void settarget_dimensions( Irectangle dimensions );

	String gettypeface();

	long getdpi();

	void getvisible_rect( Irectangle rectangle );

	void settypeface( String typeface );

	void setlayout_dimensions( Irectangle dimensions );

	void setpixel_layout( pixelLayout pixel_layout );

	void settext_scale( long scale );

	void getlayout_dimensions( Irectangle dimensions );

	void setrendered_rect( Irectangle rectangle );

	void setdpi( long dpi );

	void setvisible_rect( Irectangle rectangle );

	void serialize( org.zennevex.base.IByteVector out );
	boolean operatorEqual( Ivisual that );

	boolean operatorNotEqual(  Ivisual that );

}
