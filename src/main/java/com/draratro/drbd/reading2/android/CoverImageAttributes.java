/*
 * Lists three attribute names, width, height and media-type, that ElementFilter pairs with
 * sony:cover-image so they are read along with that element.
 */
package com.draratro.drbd.reading2.android;

import java.util.ArrayList;

class CoverImageAttributes extends ArrayList
{
    final ElementFilter owner;

    CoverImageAttributes(ElementFilter _pElementFilter)
    {
        super(3);

        owner = _pElementFilter;
        add("width");
        add("height");
        add("media-type");
    }
}
