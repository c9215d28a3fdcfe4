/*
 * Binder base class that routes incoming transactions to extractThumbnail and gives callers an
 * IThumbnailService for any binder. Subclasses supply the actual extraction; the descriptor ties
 * proxy and stub together so each side can check that a parcel belongs to this interface.
 */
package com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ThumbnailServiceStub extends Binder implements IThumbnailService {

   static final String DESCRIPTOR = "com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.IThumbnailService";
   static final int TRANSACTION_extractThumbnail = IBinder.FIRST_CALL_TRANSACTION;

   public ThumbnailServiceStub() {
      this.attachInterface(this, DESCRIPTOR);
   }

   /**
    * In the same process the binder's own object is returned and calls are direct; otherwise a
    * proxy marshals them.
    */
   public static IThumbnailService asInterface(IBinder obj) {
      if (obj == null) {
         return null;
      }

      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IThumbnailService) {
         return (IThumbnailService)iin;
      }

      return new ThumbnailServiceProxy(obj);
   }

   @Override
   public IBinder asBinder() {
      return this;
   }

   @Override
   public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
      String returnData;
      switch (code) {

         case INTERFACE_TRANSACTION: {
            reply.writeString(DESCRIPTOR);
            return true;
         }

         case TRANSACTION_extractThumbnail: {
            // Rejects parcels whose interface token differs from the descriptor before reading the
            // path.
            data.enforceInterface(DESCRIPTOR);
            String book = data.readString();
            returnData = this.extractThumbnail(book);
            reply.writeNoException();
            reply.writeString(returnData);
            return true;
         }

      }
      // Unknown codes fall back to the base Binder handling.
      return super.onTransact(code, data, reply, flags);
   }
}
