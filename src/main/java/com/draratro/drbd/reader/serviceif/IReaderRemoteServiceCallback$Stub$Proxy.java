/*
 * Client-side proxy for a callback that lives in another process. updateChange packs the interface
 * token, the type and the map into a Parcel and sends them as transaction 1, which the matching
 * Stub's onTransact unpacks in the same order.
 */
package com.draratro.drbd.reader.serviceif;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

class IReaderRemoteServiceCallback$Stub$Proxy
  implements IReaderRemoteServiceCallback
{
  private IBinder binder;
  
  IReaderRemoteServiceCallback$Stub$Proxy(IBinder binder)
  {
    this.binder = binder;
  }
  
  public IBinder asBinder()
  {
    return this.binder;
  }
  
  public String getInterfaceDescriptor()
  {
    return "com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback";
  }
  
  public void updateChange(int type, Map data)
    throws RemoteException
  {
    // Parcels come from a shared pool, and the finally block returns this one even when transact
    // throws RemoteException.
    Parcel request = Parcel.obtain();
    try
    {
      // The token must be written first, because the receiver's enforceInterface checks it before
      // it reads the type and the map.
      request.writeInterfaceToken("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback");
      request.writeInt(type);
      request.writeMap(data);
      // One-way with no reply parcel, so the call returns without waiting for the receiver.
      this.binder.transact(1, request, null, IBinder.FLAG_ONEWAY);
      return;
    }
    finally
    {
      request.recycle();
    }
  }
}
