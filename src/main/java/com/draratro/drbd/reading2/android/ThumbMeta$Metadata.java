/*
 * Wraps metadata shaped as a map from element name to a list of instances, where each instance is
 * a TreeMap from attribute name to value and the element's own text sits under the empty-string
 * key. The getters walk element name, then instance index, then attribute name, and return null
 * where a level is missing.
 */
package com.draratro.drbd.reading2.android;

import java.util.ArrayList;
import java.util.TreeMap;

public class ThumbMeta$Metadata
{
  final private TreeMap elements =  new TreeMap();

  /**
   * putAll copies the source's entries into a new map, so adding or removing keys later in either
   * map does not affect the other; the instance lists themselves are shared.
   */
  public ThumbMeta$Metadata(TreeMap treemap)
  {
    if (treemap != null) {
      this.elements.putAll(treemap);
    }
  }

  /**
   * Replaces any existing instances of elementName with a single instance holding only the text.
   */
  public void addElement(String elementName, String elementText)
  {
    ArrayList element = new ArrayList();
    TreeMap properties = new TreeMap();
    properties.put("", elementText);
    element.add(properties);
    this.elements.put(elementName, element);
  }

  public String getElementAtIndex(String elementName, int elementIndex)
  {
    return getElementAttributeAtIndex(elementName, elementIndex, "");
  }

  public String getElementAttributeAtIndex(String elementName, int elementIndex, String attributeName)
  {
    if (this.elements == null)
      return null;

    ArrayList element = (ArrayList)this.elements.get(elementName);

    if ((element == null) || (element.size() == 0))
      return null;

    // elementIndex must be below getElementCount(elementName); a larger index makes ArrayList.get
    // throw instead of returning null.
    TreeMap index = (TreeMap)element.get(elementIndex);
    if ((index == null) || (index.size() == 0))
      return null;

    return (String)index.get(attributeName);
  }

  public int getElementCount(String elementName)
  {
    int sz = 0;
    if (this.elements == null) {
      sz = 0;
    }
    else
    {
      ArrayList element = (ArrayList)this.elements.get(elementName);
      if (element == null)
        sz = 0;
      else
        sz = element.size();
    }
    return sz;
  }

  public TreeMap getRawData()
  {
    // Returns the internal map itself, so changes made by the caller show up in this object.
    return this.elements;
  }

  @Override
  public String toString()
  {
        if (this.elements == null)
            return "null";

        return this.elements.toString();
  }
}
