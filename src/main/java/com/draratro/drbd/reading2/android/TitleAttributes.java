/*
 * One-entry attribute list, file-as, that ElementFilter pairs with dc:title.
 */
package com.draratro.drbd.reading2.android;

import java.util.ArrayList;

class TitleAttributes extends ArrayList
{
	final ElementFilter owner;

	TitleAttributes(ElementFilter _pElementFilter1)
	{
		super(1);

		owner = _pElementFilter1;

		add("file-as");
	}
}
