/*
 * Opens a zip, keeps the image entries sorted case-insensitively by name, and reads only each
 * image's bounds to build a numbered CBPage list. The ZipFile stays open after open succeeds,
 * because getImage streams page data from it until close. Every failure path calls close, so pages
 * is empty whenever zipFile is null.
 */
package com.draratro.drbd.reading2.android.document.cb;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.draratro.drbd.reading2.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A comic book archive (CBZ): a zip whose image entries, in name order, are the pages.
 */
public class CBZFile
{
  private static final String TAG = CBZFile.class.getSimpleName();
  /**
   * All lower case, because isImage lower-cases the entry name before matching.
   */
  private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };

  private ZipFile zipFile;
  /**
   * Index i holds page number i + 1.
   */
  private final List<CBPage> pages = new ArrayList<CBPage>();

  public CBZFile()
  {
  }

  /**
   * Opens the archive and measures its pages. False when it cannot be read or holds no image.
   */
  public boolean open(String path)
  {
    // Closing first drops an earlier archive and its pages, so open can be called again on the
    // same object.
    close();
    try
    {
      this.zipFile = new ZipFile(path);
      List<String> names = new ArrayList<String>();
      Enumeration<? extends ZipEntry> entries = this.zipFile.entries();
      while (entries.hasMoreElements())
      {
        ZipEntry entry = entries.nextElement();
        if (!entry.isDirectory() && isImage(entry.getName()))
          names.add(entry.getName());
      }
      // Plain character order, not numeric: "p10.jpg" sorts before "p2.jpg" and becomes the
      // earlier page.
      Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

      for (String name : names)
      {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, to get the size without allocating the bitmap.
        options.inJustDecodeBounds = true;
        InputStream in = this.zipFile.getInputStream(this.zipFile.getEntry(name));
        try
        {
          BitmapFactory.decodeStream(in, null, options);
        }
        finally
        {
          in.close();
        }
        // A failed decode leaves the out sizes at -1, which max turns into 0. Using size() + 1
        // numbers the pages from 1.
        this.pages.add(new CBPage(name, this.pages.size() + 1, Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)));
      }
    }
    catch (IOException e)
    {
      Logger.e(TAG, "Unable to open " + path + ": " + e);
      // Clears any pages already added and releases the zip, so a failed open leaves nothing
      // behind.
      close();
      return false;
    }

    // An archive with no image entries counts as a failure and is closed.
    if (this.pages.isEmpty())
    {
      close();
      return false;
    }
    return true;
  }

  public void close()
  {
    this.pages.clear();
    if (this.zipFile != null)
    {
      try
      {
        this.zipFile.close();
      }
      catch (IOException e)
      {
        // nothing left to release
      }
      this.zipFile = null;
    }
  }

  public int getPageCount()
  {
    return this.pages.size();
  }

  /**
   * The page with this 1-based number, or null.
   */
  public CBPage getPage(int pageNumber)
  {
    // With three pages, 0 and 4 give null and 3 gives the last page at index 2.
    return (pageNumber >= 1 && pageNumber <= this.pages.size()) ? this.pages.get(pageNumber - 1) : null;
  }

  /**
   * The page stored under this entry name, or null.
   */
  public CBPage getPage(String fileName)
  {
    // Linear, case-sensitive exact match on the entry name.
    for (CBPage page : this.pages)
    {
      if (page.getFileName().equals(fileName))
        return page;
    }
    return null;
  }

  /**
   * A stream over the page's image data, or null. The caller closes it.
   */
  public InputStream getImage(CBPage page)
  {
    // After close, or for a null page, there is nothing to read.
    if (this.zipFile == null || page == null)
      return null;
    try
    {
      ZipEntry entry = this.zipFile.getEntry(page.getFileName());
      return entry == null ? null : this.zipFile.getInputStream(entry);
    }
    catch (IOException e)
    {
      Logger.e(TAG, "Unable to read " + page + ": " + e);
      return null;
    }
  }

  /**
   * Sets viewport to the largest page width and height.
   */
  public void getViewport(Point viewport)
  {
    // Width and height are maximised on their own, so pages of 800x1200 and 1600x900 give
    // 1600x1200; no pages give 0x0.
    int width = 0;
    int height = 0;
    for (CBPage page : this.pages)
    {
      width = Math.max(width, page.getWidth());
      height = Math.max(height, page.getHeight());
    }
    viewport.set(width, height);
  }

  private static boolean isImage(String name)
  {
    // Locale.US keeps the lower-casing free of locale rules such as the Turkish dotted i.
    String lower = name.toLowerCase(Locale.US);
    for (String extension : IMAGE_EXTENSIONS)
    {
      if (lower.endsWith(extension))
        return true;
    }
    return false;
  }
}
