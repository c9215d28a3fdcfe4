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

  /**
   * Returns null unless external storage is mounted read-write. A read-only mount also gives null.
   */
  public static Bitmap getBookBitmap(ContentResolver paramContentResolver, String paramString1, String paramString2, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, ThumbMeta$IInvalidCB paramIInvalidCB, TreeMap paramTreeMap)
  {
    Bitmap localBitmap = null;
    if (Environment.getExternalStorageState().equals("mounted"))
      localBitmap = ThumbMeta.thumbnail(paramContentResolver, paramString1, paramString2, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, null, null);
    return localBitmap;
  }

  public static Drawable getCoverImageDrawable()
  {
    return ReaderApp.getInstance().getApplicationContext().getResources().getDrawable(DrawableIds.coverImage);
  }

  public static Bitmap getCover_image()
  {
    // The bitmap is shared. If a caller recycles it, the next call decodes a fresh copy.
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
   * Returns null for an empty path, a missing file or a read error. Errors are logged, never
   * thrown.
   */
  public static byte[] readFile(String paramString)
  {
    BufferedInputStream localBufferedInputStream;
    byte[] arrayOfByte = null;
    FileInputStream localFileInputStream = null;
    localBufferedInputStream = null;
    if (!TextUtils.isEmpty(paramString))
      try
      {
        if (new File(paramString).exists())
        {
          localFileInputStream = new FileInputStream(paramString);
          localBufferedInputStream = new BufferedInputStream(localFileInputStream);
          arrayOfByte = StreamUtils.readBytes(localBufferedInputStream);
        }
        else
        {
          LogAdapter.warning(TAG, "File " + paramString + " does not exist");
        }
      }
      catch (Exception localException)
      {
        LogAdapter.errorWithException(TAG, "readFile()", localException);
      }
      finally
      {
        // Buffer first, then the file stream. closeQuietly skips nulls left when opening failed.
        closeQuietly(localBufferedInputStream);
        closeQuietly(localFileInputStream);
      }
    return arrayOfByte;
  }

  public static boolean writeBitmapToFile(File paramFile, Bitmap paramBitmap)
  {
    boolean bool = false;
    if (paramFile != null)
      try
      {
        // getCanonicalPath can throw IOException. That is caught, and the method then returns
        // false.
        bool = writeBitmapToPath(paramFile.getCanonicalPath(), paramBitmap);
      }
      catch (IOException localIOException)
      {
        LogAdapter.errorWithException(TAG, "writeBitmapToFile()", localIOException);
      }
    return bool;
  }

  private static boolean writeBitmapToPath(String paramString, Bitmap paramBitmap)
  {
    boolean bool = false;
    if ((!TextUtils.isEmpty(paramString)) && (paramBitmap != null))
    {
      LogAdapter.verbose(TAG, "writeBitmapToFile() -- path: " + paramString);
      FileOutputStream localFileOutputStream = null;
      try
      {
        localFileOutputStream = new FileOutputStream(paramString);
        // The output is always JPEG at quality 80 whatever the file name, so transparency is lost.
        paramBitmap.compress(Bitmap.CompressFormat.JPEG, 80, localFileOutputStream);
        localFileOutputStream.flush();
        bool = true;
      }
      catch (Exception localException)
      {
        LogAdapter.errorWithException(TAG, "writeBitmapToFile()", localException);
      }
      finally
      {
        closeQuietly(localFileOutputStream);
      }
    }
    return bool;
  }

  /**
   * Does nothing for an empty path or null data. An existing file is overwritten, and failures are
   * only logged.
   */
  public static void writeFile(String paramString, byte[] paramArrayOfByte)
  {
    FileOutputStream localFileOutputStream;
    if ((!TextUtils.isEmpty(paramString)) && (paramArrayOfByte != null))
    {
      localFileOutputStream = null;
      try
      {
        localFileOutputStream = new FileOutputStream(paramString);
        localFileOutputStream.write(paramArrayOfByte);
      }
      catch (Exception localException)
      {
        LogAdapter.errorWithException(TAG, "writeFile()", localException);
      }
      finally
      {
        closeQuietly(localFileOutputStream);
      }
    }
  }

  /**
   * Close errors are logged and swallowed, so a finally block never replaces the method's result
   * with an exception.
   */
  private static void closeQuietly(Closeable paramCloseable)
  {
    if (paramCloseable != null)
      try
      {
        paramCloseable.close();
      }
      catch (IOException localIOException)
      {
        LogAdapter.errorWithException(TAG, "closeCloseable", localIOException);
      }
  }
}
