/*
 * Client-side proxy that packs the book path into a parcel, sends it through the remote binder and
 * unpacks the returned path.
 */
package com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class ThumbnailServiceProxy implements IThumbnailService {
   private IBinder remote;

   ThumbnailServiceProxy(IBinder remote) {
      this.remote = remote;
   }

   @Override
   public IBinder asBinder() {
      return remote;
   }

   @Override
   public final String extractThumbnail(String book) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      String result = null;
      try {
         // The token and argument order must match what the stub's onTransact reads; flag 0 makes
         // the call wait for the reply.
         data.writeInterfaceToken(ThumbnailServiceStub.DESCRIPTOR);
         data.writeString(book);
         remote.transact(ThumbnailServiceStub.TRANSACTION_extractThumbnail, data, reply, 0);
         // Rethrows an exception that the remote side wrote into the reply.
         reply.readException();
         result = reply.readString();
      } finally {
         reply.recycle();
         data.recycle();
      }
      return result;
   }
}
