/*
 * One-entry attribute list, file-as, that ElementFilter pairs with dc:creator.
 */
package com.draratro.drbd.reading2.android;

import java.util.ArrayList;

class CreatorAttributes extends ArrayList
{
	final private ElementFilter owner;

	CreatorAttributes(ElementFilter _pElementFilter)
	{
		super(1);

		owner = _pElementFilter;

		add("file-as");
	}
}
