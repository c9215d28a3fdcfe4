/*
 * Android service that hands clients a binder for thumbnail extraction and offers a static way to
 * empty the thumbnail cache folder on external storage. Each bind first makes sure the app object
 * is initialized for the current process, then builds a fresh binder that does the work.
 */
package com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class ThumbnailService extends Service {
   static final String TAG = ThumbnailService.class.getSimpleName();
   static Random random = new Random();

   private ThumbnailServiceStub binder;

   /**
    * Deletes the files directly inside the cache folder; this path must stay the same as the one
    * the binder writes thumbnails to.
    */
   public static void clearThumbnailCache() {
      try {
         String cacheDir = Environment.getExternalStorageDirectory().getCanonicalPath()
            + "/Reader/_thumbnail_cache/";

         File dir = new File(cacheDir);
         if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
               file.delete();
            }
         }

      } catch (IOException e) {
         LogAdapter.errorWithException(TAG, "Error clearing thumbnail cache directory", e);
      }
   }

   @Override
   public IBinder onBind(Intent intent) {
      ReaderApp app = ReaderApp.getInstance();
      if (app != null) {
         if (!app.isInitialized()) {
            app.initForProcess();
         }
      }

      binder = new ThumbnailServiceBinder(this);
      return binder;
   }
}
