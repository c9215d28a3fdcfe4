/*
 * A comic book location that stands for a whole page, keyed by the page's entry name. Its page
 * number serves as both intrinsic page and page position.
 */
package com.draratro.drbd.reading2.android.document.cb;

import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

/**
 * A location in a comic book: a whole page. Its page position is the page number, and its
 * serialized form is the page's entry name.
 */
public class CBLocation
  implements ILocationModel
{
  private final String fileName;
  private final int pageNumber;

  public CBLocation(CBPage page)
  {
    this(page.getFileName(), page.getPageNumber());
  }

  private CBLocation(String fileName, int pageNumber)
  {
    this.fileName = fileName;
    this.pageNumber = pageNumber;
  }

  @Override
  public ILocationModel createCopy()
  {
    return new CBLocation(this.fileName, this.pageNumber);
  }

  @Override
  public int getIntrinsicPage()
  {
    return this.pageNumber;
  }

  @Override
  public double getPagePosition()
  {
    // A whole page number; page 3 gives 3.0, with no position inside the page.
    return this.pageNumber;
  }

  @Override
  public byte[] getSerialized()
  {
    // getBytes uses the platform default charset, so reading this back must decode with the same
    // charset.
    return this.fileName.getBytes();
  }

  @Override
  public boolean equals(Object other)
  {
    // Only the entry name counts, so two locations with different page numbers but the same file
    // are equal; hashCode follows the same rule.
    return (other instanceof CBLocation) && ((CBLocation) other).fileName.equals(this.fileName);
  }

  @Override
  public int hashCode()
  {
    return this.fileName.hashCode();
  }

  @Override
  public String toString()
  {
    return "CBLocation " + this.pageNumber + " " + this.fileName;
  }
}
