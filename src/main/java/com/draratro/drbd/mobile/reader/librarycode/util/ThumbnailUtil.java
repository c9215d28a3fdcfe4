/*
 * Supplies book cover bitmaps and does small file I/O for the reader. The two default cover
 * bitmaps are decoded once into static fields and shared by all callers; they are decoded again
 * only when null or recycled. The file helpers open a stream, log any exception instead of
 * throwing, and close streams in finally through closeQuietly. Bitmaps are written as JPEG at
 * quality 80. A book thumbnail is rendered only when external storage is mounted.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;

import com.draratro.drbd.java.util.StreamUtils;
import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reading2.android.ThumbMeta;
import com.draratro.drbd.reading2.android.ThumbMeta$IInvalidCB;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;

public class ThumbnailUtil
{
  private static final String TAG = ThumbnailUtil.class.getSimpleName();
  private static Bitmap coverImage = null;
  private static Bitmap defaultTileCoverImage = null;

  public static Bitmap getBookBitmap(ContentResolver resolver, String path, String mimeType, int layoutWidth, int layoutHeight, int layoutDPI, int fontSize, int thumbWidth, int thumbHeight, ThumbMeta$IInvalidCB invalidCB, TreeMap formatMap)
  {
    Bitmap bitmap = null;
    // When storage is not mounted the result is null without rendering.
    if (Environment.getExternalStorageState().equals("mounted"))
      bitmap = ThumbMeta.thumbnail(resolver, path, mimeType, layoutWidth, layoutHeight, layoutDPI, fontSize, thumbWidth, thumbHeight, null, null);
    return bitmap;
  }

  public static Drawable getCoverImageDrawable()
  {
    // Unlike getCover_image, this goes to the resources on each call instead of using the static
    // cache.
    return ReaderApp.getInstance().getApplicationContext().getResources().getDrawable(DrawableIds.coverImage);
  }

  public static Bitmap getCover_image()
  {
    // A caller that recycles the shared bitmap causes the next caller to get a freshly decoded
    // one.
    if ((coverImage == null) || (coverImage.isRecycled()))
      coverImage = BitmapFactory.decodeResource(ReaderApp.getInstance().getApplicationContext().getResources(), DrawableIds.coverImage);
    return coverImage;
  }

  public static Bitmap getDefaultTileCoverImage()
  {
    if ((defaultTileCoverImage == null) || (defaultTileCoverImage.isRecycled()))
    {
      defaultTileCoverImage = BitmapFactory.decodeResource(ReaderApp.getInstance().getApplicationContext().getResources(), DrawableIds.defaultTileCover);
    }
    return defaultTileCoverImage;
  }

  public static Drawable getDefaultTileCoverImageDrawable()
  {
    return ReaderApp.getInstance().getApplicationContext().getResources().getDrawable(DrawableIds.defaultTileCover);
  }

  /**
   * Returns the file's bytes, or null for an empty or null path, a missing file, or any read
   * failure.
   */
  public static byte[] readFile(String path)
  {
    BufferedInputStream bufferedStream;
    byte[] content = null;
    FileInputStream fileStream = null;
    bufferedStream = null;
    if (!TextUtils.isEmpty(path))
      try
      {
        if (new File(path).exists())
        {
          fileStream = new FileInputStream(path);
          bufferedStream = new BufferedInputStream(fileStream);
          content = StreamUtils.readBytes(bufferedStream);
        }
        else
        {
          LogAdapter.warning(TAG, "File " + path + " does not exist");
        }
      }
      catch (Exception e)
      {
        LogAdapter.errorWithException(TAG, "readFile()", e);
      }
      finally
      {
        // The buffered stream is closed first because it wraps the file stream; the file stream is
        // also closed in case the wrapper was never created.
        closeQuietly(bufferedStream);
        closeQuietly(fileStream);
      }
    return content;
  }

  public static boolean writeBitmapToFile(File file, Bitmap bitmap)
  {
    boolean written = false;
    if (file != null)
      try
      {
        // getCanonicalPath can throw IOException, which is logged and leaves the result false; a
        // null file also gives false.
        written = writeBitmapToPath(file.getCanonicalPath(), bitmap);
      }
      catch (IOException e)
      {
        LogAdapter.errorWithException(TAG, "writeBitmapToFile()", e);
      }
    return written;
  }

  private static boolean writeBitmapToPath(String path, Bitmap bitmap)
  {
    boolean written = false;
    // An empty path or null bitmap returns false without touching the file system.
    if ((!TextUtils.isEmpty(path)) && (bitmap != null))
    {
      LogAdapter.verbose(TAG, "writeBitmapToFile() -- path: " + path);
      FileOutputStream out = null;
      try
      {
        // Opening the stream creates the file or truncates an existing one.
        out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.flush();
        // Only reached if opening, compressing and flushing raise no exception.
        written = true;
      }
      catch (Exception e)
      {
        LogAdapter.errorWithException(TAG, "writeBitmapToFile()", e);
      }
      finally
      {
        closeQuietly(out);
      }
    }
    return written;
  }

  /**
   * Overwrites the file at path with data; failures are only logged, and the caller gets no result
   * to check.
   */
  public static void writeFile(String path, byte[] data)
  {
    FileOutputStream out;
    if ((!TextUtils.isEmpty(path)) && (data != null))
    {
      out = null;
      try
      {
        out = new FileOutputStream(path);
        out.write(data);
      }
      catch (Exception e)
      {
        LogAdapter.errorWithException(TAG, "writeFile()", e);
      }
      finally
      {
        closeQuietly(out);
      }
    }
  }

  /**
   * A failed close is logged but not rethrown, so it cannot replace an exception already in flight
   * from the try block.
   */
  private static void closeQuietly(Closeable closeable)
  {
    if (closeable != null)
      try
      {
        closeable.close();
      }
      catch (IOException e)
      {
        LogAdapter.errorWithException(TAG, "closeCloseable", e);
      }
  }
}
