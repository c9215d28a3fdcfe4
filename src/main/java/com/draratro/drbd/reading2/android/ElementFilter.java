/*
 * Sorted map from the metadata element names that metadataFromDocument asks the document for, to
 * the extra attribute names read for each element, or null when only the element text is read. For
 * a key with a list, each attribute is queried as key, "@" and attribute name, for example
 * "dc:title@file-as". Because this is a TreeMap, the keys are visited in sorted order, not in the
 * order they are put here.
 */
package com.draratro.drbd.reading2.android;

import java.util.TreeMap;

final class ElementFilter extends TreeMap
{

    ElementFilter()
    {
        put("epub:version", null);
        put("dc:identifier", null);
        put("sony:ebookID", null);
        put("dc:title", new TitleAttributes(this));
        put("dc:creator", new CreatorAttributes(this));
        put("sony:cover-image", new CoverImageAttributes(this));
        put("dc:format", null);
        put("prism:publicationName", new PublicationAttributes(this));
        put("sony:publicationNameID", null);
        put("sony:datatype", null);
        put("dc:publisher", null);
        put("dc:subject", null);
        put("dc:description", null);
        put("sony:episodeSortKey", null);
        put("layout:fixed-layout", null);
        put("rendition:layout", null);
    }
}
