package com.draratro.drbd.reader.serviceif;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service-side dispatcher. Each case must read arguments in the proxy's write order and then write
 * the reply header.
 */
public abstract class IReaderRemoteServiceIf$Stub
  extends Binder
  implements IReaderRemoteServiceIf
{
  public IReaderRemoteServiceIf$Stub()
  {
    attachInterface(this, "com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
  }
  
  /**
   * Null gives null. In-process callers get the local object; remote callers get a proxy.
   */
  public static IReaderRemoteServiceIf asInterface(IBinder paramIBinder)
  {
    if (paramIBinder == null) {
      return null;
    }
    IInterface localIInterface = paramIBinder.queryLocalInterface("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
    if ((localIInterface != null) && ((localIInterface instanceof IReaderRemoteServiceIf))) {
      return (IReaderRemoteServiceIf)localIInterface;
    }
    return new IReaderRemoteServiceIf$Stub$Proxy(paramIBinder);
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
      paramParcel2.writeString("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      return true;
    case 1: 
      // enforceInterface checks the token the proxy wrote first.
      paramParcel1.enforceInterface("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      registerCallback(IReaderRemoteServiceCallback$Stub.asInterface(paramParcel1.readStrongBinder()));
      paramParcel2.writeNoException();
      return true;
    case 2: 
      paramParcel1.enforceInterface("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      unregisterCallback(IReaderRemoteServiceCallback$Stub.asInterface(paramParcel1.readStrongBinder()));
      paramParcel2.writeNoException();
      return true;
    case 3: 
      paramParcel1.enforceInterface("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      // The class loader lets app-defined classes inside the map be unmarshalled.
      requestService(paramParcel1.readInt(), paramParcel1.readHashMap(getClass().getClassLoader()));
      paramParcel2.writeNoException();
      return true;
    }
  }
}
