package com.draratro.drbd.reader.serviceif;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

class IReaderRemoteServiceIf$Stub$Proxy
  implements IReaderRemoteServiceIf
{
  private IBinder binder;
  
  IReaderRemoteServiceIf$Stub$Proxy(IBinder paramIBinder)
  {
    this.binder = paramIBinder;
  }
  
  public IBinder asBinder()
  {
    return this.binder;
  }
  
  public String getInterfaceDescriptor()
  {
    return "com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf";
  }
  
  /**
   * Blocking call. readException rethrows on this side any exception the service wrote into the
   * reply.
   */
  public void registerCallback(IReaderRemoteServiceCallback paramIReaderRemoteServiceCallback)
    throws RemoteException
  {
    Parcel localParcel1 = Parcel.obtain();
    Parcel localParcel2 = Parcel.obtain();
    try
    {
      localParcel1.writeInterfaceToken("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      // A null callback is sent as a null binder rather than throwing here.
      localParcel1.writeStrongBinder(paramIReaderRemoteServiceCallback != null ? paramIReaderRemoteServiceCallback.asBinder() : null);
      this.binder.transact(1, localParcel1, localParcel2, 0);
      localParcel2.readException();
      return;
    }
    finally
    {
      localParcel2.recycle();
      localParcel1.recycle();
    }
  }
  
  public void requestService(int paramInt, Map paramMap)
    throws RemoteException
  {
    // Both parcels are recycled in finally, reply first, even when transact or readException
    // throws.
    Parcel localParcel1 = Parcel.obtain();
    Parcel localParcel2 = Parcel.obtain();
    try
    {
      // The write order must be token, int, map, because the stub reads them in that order.
      localParcel1.writeInterfaceToken("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      localParcel1.writeInt(paramInt);
      localParcel1.writeMap(paramMap);
      // Code 3 is requestService. Flag 0 makes the call synchronous, so the reply can be read.
      this.binder.transact(3, localParcel1, localParcel2, 0);
      localParcel2.readException();
      return;
    }
    finally
    {
      localParcel2.recycle();
      localParcel1.recycle();
    }
  }
  
  public void unregisterCallback(IReaderRemoteServiceCallback paramIReaderRemoteServiceCallback)
    throws RemoteException
  {
    Parcel localParcel1 = Parcel.obtain();
    Parcel localParcel2 = Parcel.obtain();
    try
    {
      localParcel1.writeInterfaceToken("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      localParcel1.writeStrongBinder(paramIReaderRemoteServiceCallback != null ? paramIReaderRemoteServiceCallback.asBinder() : null);
      this.binder.transact(2, localParcel1, localParcel2, 0);
      localParcel2.readException();
      return;
    }
    finally
    {
      localParcel2.recycle();
      localParcel1.recycle();
    }
  }
}
