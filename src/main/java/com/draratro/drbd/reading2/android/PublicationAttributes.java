/*
 * One-entry attribute list, file-as, that ElementFilter pairs with prism:publicationName.
 */
package com.draratro.drbd.reading2.android;

import java.util.ArrayList;

class PublicationAttributes extends ArrayList
{
    final ElementFilter owner;

    PublicationAttributes(ElementFilter _pElementFilter)
    {
        super(1);
        owner = _pElementFilter;
        add("file-as");
    }
}
