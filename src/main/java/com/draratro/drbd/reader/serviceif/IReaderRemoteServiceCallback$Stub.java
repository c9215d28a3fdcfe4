package com.draratro.drbd.reader.serviceif;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side of the callback. Transaction code 1 must match the code the proxy sends.
 */
public abstract class IReaderRemoteServiceCallback$Stub
  extends Binder
  implements IReaderRemoteServiceCallback
{
  public IReaderRemoteServiceCallback$Stub()
  {
    attachInterface(this, "com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback");
  }
  
  /**
   * Null gives null. Inside the same process the local object is returned without a transaction;
   * otherwise a proxy is built.
   */
  public static IReaderRemoteServiceCallback asInterface(IBinder paramIBinder)
  {
    if (paramIBinder == null) {
      return null;
    }
    IInterface localIInterface = paramIBinder.queryLocalInterface("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback");
    if ((localIInterface != null) && ((localIInterface instanceof IReaderRemoteServiceCallback))) {
      return (IReaderRemoteServiceCallback)localIInterface;
    }
    return new IReaderRemoteServiceCallback$Stub$Proxy(paramIBinder);
  }
  
  public IBinder asBinder()
  {
    return this;
  }
  
  public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
    throws RemoteException
  {
    switch (paramInt1)
    {
    default: 
      return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
    // Value of IBinder.INTERFACE_TRANSACTION: it answers a descriptor query.
    case 1598968902: 
      paramParcel2.writeString("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback");
      return true;
    // There is no writeNoException here, because the proxy sends one-way and reads no reply.
    case 1: 
      paramParcel1.enforceInterface("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback");
      // The class loader lets app-defined classes stored in the map be unmarshalled.
      updateChange(paramParcel1.readInt(), paramParcel1.readHashMap(getClass().getClassLoader()));
      return true;
    }
  }
}
