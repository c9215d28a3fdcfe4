/*
 * An immutable record that CBZFile creates for each image it measures; the page number is that
 * image's place in the sorted entry list.
 */
package com.draratro.drbd.reading2.android.document.cb;

/**
 * One image of a comic book archive: its entry name, its 1-based page number and its size in
 * pixels.
 */
public class CBPage
{
  private final String fileName;
  private final int pageNumber;
  private final int width;
  private final int height;

  /**
   * Package-private, so only code in this package, such as CBZFile, creates pages.
   */
  CBPage(String fileName, int pageNumber, int width, int height)
  {
    this.fileName = fileName;
    this.pageNumber = pageNumber;
    this.width = width;
    this.height = height;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public int getPageNumber()
  {
    return this.pageNumber;
  }

  /**
   * Zero when CBZFile could not read the image's bounds; the same holds for the height.
   */
  public int getWidth()
  {
    return this.width;
  }

  public int getHeight()
  {
    return this.height;
  }

  @Override
  public String toString()
  {
    return "CBPage " + this.pageNumber + " " + this.fileName + " (" + this.width + "x" + this.height + ")";
  }
}
