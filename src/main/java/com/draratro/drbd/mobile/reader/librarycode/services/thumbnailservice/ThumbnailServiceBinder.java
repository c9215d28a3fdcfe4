/*
 * Server side of the thumbnail call: renders a book's cover into a bitmap, saves it as a file in a
 * cache folder on external storage and returns that file's canonical path. The cache file name is
 * derived from the book path so each book maps to one file, and any exception is logged and leaves
 * the result as it was when it was thrown.
 */
package com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.util.ThumbnailUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;

import java.io.File;
import java.io.IOException;

final class ThumbnailServiceBinder extends ThumbnailServiceStub {
   final ThumbnailService service;

   ThumbnailServiceBinder(ThumbnailService service) {
      this.service = service;
   }

   /**
    * Returns null when the canonical external storage path cannot be read; the caller treats that
    * as no usable cache folder.
    */
   private static String getCacheDirectory() {
      String cacheDir = null;
      try {
         cacheDir = Environment.getExternalStorageDirectory().getCanonicalPath()
            + "/Reader/_thumbnail_cache/";
      } catch (IOException e) {
         LogAdapter.warning(ThumbnailService.TAG, "Unable to read external storage.");
      }
      return cacheDir;
   }

   /**
    * A null path returns null without touching storage.
    */
   @Override
   public final String extractThumbnail(String book) {
      String result = null;
      try {
         LogAdapter.verbose(ThumbnailService.TAG, "Book path: " + book);

         if (book == null) {
            result = null;
         } else {

            String cacheDir = getCacheDirectory();

            // Determine thumbnail cache file name
            String fileName = book;
            String readerDir = StorageUtils.getReaderDir();
            if (!TextUtils.isEmpty(readerDir) && fileName.startsWith(readerDir)) {
               fileName = fileName.substring(readerDir.length());
            }
            fileName = fileName.replace("/", "_");
            fileName = fileName.replace("\\", "_");
            final String bitmapFileName = fileName + ".readerImageCache";

            // Generate the bitmap
            Bitmap bmp =
                     ThumbnailUtil.getBookBitmap(
                        service.getApplicationContext().getContentResolver(), book, "", 600, 800,
                        160, 100,
                        420,
                        560, null, null);
            if (bmp == null) {
               // The book didn't produce a thumbnail; an empty result marks that
               LogAdapter.verbose(ThumbnailService.TAG, "No thumbnail: " + book);
               result = "";
            }

            // Make sure that file location exists
            boolean cacheDirAvailable = false;
            if (null == cacheDir) {
               cacheDirAvailable = false;
            } else {
               File fd = new File(cacheDir);
               // mkdirs returns false when the folder already exists, so existence is checked
               // afterwards instead of using its return value.
               fd.mkdirs();
               if (!fd.exists()) {
                  LogAdapter.warning(ThumbnailService.TAG,
                     "Couldn't find/create thumbnail directory");
                  cacheDirAvailable = false;
               } else {
                  cacheDirAvailable = true;
               }
            }

            // Write the bitmap to a file
            if (!cacheDirAvailable) {
               result = null;
            } else {
               File file = new File(cacheDir, bitmapFileName);
               // When the write reports failure, the result keeps whatever value it had before.
               if (ThumbnailUtil.writeBitmapToFile(file, bmp)) {
                  result = file.getCanonicalPath();
               }
            }
         }
      } catch (Exception e) {
         LogAdapter.errorWithException(ThumbnailService.TAG, "extractThumbnailAndGetLocation", e);
      }
      return result;
   }
}
