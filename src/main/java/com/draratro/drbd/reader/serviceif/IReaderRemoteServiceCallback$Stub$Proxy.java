package com.draratro.drbd.reader.serviceif;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

class IReaderRemoteServiceCallback$Stub$Proxy
  implements IReaderRemoteServiceCallback
{
  private IBinder binder;
  
  IReaderRemoteServiceCallback$Stub$Proxy(IBinder paramIBinder)
  {
    this.binder = paramIBinder;
  }
  
  public IBinder asBinder()
  {
    return this.binder;
  }
  
  public String getInterfaceDescriptor()
  {
    return "com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback";
  }
  
  public void updateChange(int paramInt, Map paramMap)
    throws RemoteException
  {
    // The parcel is recycled in finally, so it goes back to the pool even when transact throws.
    Parcel localParcel = Parcel.obtain();
    try
    {
      localParcel.writeInterfaceToken("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback");
      localParcel.writeInt(paramInt);
      localParcel.writeMap(paramMap);
      // One-way with no reply parcel, so the call returns without waiting for the receiver.
      this.binder.transact(1, localParcel, null, IBinder.FLAG_ONEWAY);
      return;
    }
    finally
    {
      localParcel.recycle();
    }
  }
}
