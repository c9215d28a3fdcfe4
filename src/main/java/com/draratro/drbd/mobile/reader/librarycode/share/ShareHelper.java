/*
 * Base class for a sharing target that runs its work on background threads and reports back
 * through a listener. postMessage and logout each start a new thread and pass a Handler made on
 * the calling thread, so subclasses can use postListenerOnSuccess and postListenerOnError to
 * deliver results on that thread. A volatile cancel flag, checked before processing starts and
 * before each result is posted, silences later callbacks once set.
 */
package com.draratro.drbd.mobile.reader.librarycode.share;

import android.os.Bundle;
import android.os.Handler;

import com.draratro.drbd.reader.android.support.LogAdapter;

public abstract class ShareHelper {
   private String mName = null;
   /**
    * These flags are volatile because they are written and read from both the caller's thread and
    * the worker threads.
    */
   private volatile boolean mRunning = false;
   private volatile boolean mCanceled = false;
   private volatile boolean mSuccess = false;

   /**
    * Default callbacks only log; subclasses override the ones they need.
    */
   public static class Listener {
      public void onSuccess() {
         LogAdapter.verbose("ShareHelper", this.getClass().getEnclosingClass().getSimpleName() + "."
            + this.getClass().getSimpleName() + "onSuccess");
      }

      public void onError(int errorResId, String message) {
         LogAdapter.verbose("ShareHelper", this.getClass().getEnclosingClass().getSimpleName() + "."
            + this.getClass().getSimpleName() + "onError");
      }

      public void onCancel() {
         LogAdapter.verbose("ShareHelper", this.getClass().getEnclosingClass().getSimpleName() + "."
            + this.getClass().getSimpleName() + "onCancel");
      }
   }

   protected abstract void processMessage(Bundle bundle, final Listener listener,
      final Handler handler);

   public abstract boolean isAuthorized();

   public abstract void authorize(final Listener listener);

   protected abstract void logout(final Listener listener, final Handler handler);

   public void onDestroy() {}

   public ShareHelper(String name) {
      setName(name);
      setRunning(false);
      setCanceled(false);
      setSuccessful(false);
   }

   public String getName() {
      return mName;
   }

   public void setName(String name) {
      this.mName = name;
   }

   public boolean isRunning() {
      return mRunning;
   }

   public void setRunning(boolean running) {
      this.mRunning = running;
   }

   public boolean isCanceled() {
      return mCanceled;
   }

   public void setCanceled(boolean canceled) {
      LogAdapter.verbose("ShareHelper", getName() + ": setCanceled: " + canceled);
      this.mCanceled = canceled;
   }

   public boolean isSuccessful() {
      return mSuccess;
   }

   public void setSuccessful(boolean successful) {
      this.mSuccess = successful;
   }

   /**
    * An empty bundle does nothing and calls no listener; the Handler is created here because new
    * Handler() binds to the calling thread's Looper, which the worker thread lacks.
    */
   public void postMessage(final Bundle bundle, final Listener listener) {
      if (!bundle.isEmpty()) {
         final Handler handler = new Handler();
         Thread t = new Thread() {
            public void run() {
               // Cancellation is checked once when the thread starts; later cancels are caught
               // only by the post helpers.
               if (isCanceled()) {
                  LogAdapter.verbose("ShareHelper", "postMessage: helper " + ShareHelper.this.getName()
                     + " canceled");
               } else {
                  processMessage(bundle, listener, handler);
               }
            }
         };
         t.start();
      }
   }

   /**
    * Starts the subclass logout on a new thread without checking the cancel flag.
    */
   public void logout(final Listener listener) {
      final Handler handler = new Handler();
      Thread t = new Thread() {
         public void run() {
            logout(listener, handler);
         }
      };
      t.start();
   }

   /**
    * The cancel check happens at post time, not when the posted Runnable runs; a null handler
    * calls the listener on the current thread.
    */
   public final void postListenerOnSuccess(final Listener listener, final Handler handler) {
      if (listener != null) {
         if (isCanceled()) {
            LogAdapter.verbose("ShareHelper", "postListenerOnSuccess: helper " + getName()
               + " canceled");
         } else {
            if (handler == null) {
               listener.onSuccess();
            } else {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     listener.onSuccess();
                  }
               });
            }
         }
      }
   }

   /**
    * Same rules as postListenerOnSuccess, passing the error resource id and message through
    * unchanged.
    */
   public final void postListenerOnError(final Listener listener, final Handler handler,
      final int errorResId, final String message) {
      if (listener != null) {
         if (isCanceled()) {
            LogAdapter.verbose("ShareHelper", "postListenerOnError: helper " + getName()
               + " canceled");
         } else {
            if (handler == null) {
               listener.onError(errorResId, message);
            } else {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     listener.onError(errorResId, message);
                  }
               });
            }
         }
      }
   }
}
