/*
 * Service-side dispatcher for the reader service. A subclass implements the three operations, and
 * onTransact reads each incoming parcel by code, calls the matching method and writes a
 * no-exception reply. asInterface gives callers either the local object or a Proxy over a remote
 * binder.
 */
package com.draratro.drbd.reader.serviceif;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IReaderRemoteServiceIf$Stub
  extends Binder
  implements IReaderRemoteServiceIf
{
  public IReaderRemoteServiceIf$Stub()
  {
    // Attaching under the descriptor lets a client in the same process get this object back from
    // asInterface and call it directly.
    attachInterface(this, "com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
  }
  
  public static IReaderRemoteServiceIf asInterface(IBinder binder)
  {
    if (binder == null) {
      return null;
    }
    IInterface localInterface = binder.queryLocalInterface("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
    if ((localInterface != null) && ((localInterface instanceof IReaderRemoteServiceIf))) {
      return (IReaderRemoteServiceIf)localInterface;
    }
    return new IReaderRemoteServiceIf$Stub$Proxy(binder);
  }
  
  public IBinder asBinder()
  {
    return this;
  }
  
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    switch (code)
    {
    default: 
      // Codes not handled here go to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    case 1598968902: 
      reply.writeString("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      return true;
    case 1: 
      data.enforceInterface("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      // The callback binder is wrapped with the callback Stub's asInterface, so the service gets
      // either a one-way Proxy or, in the same process, the object itself.
      registerCallback(IReaderRemoteServiceCallback$Stub.asInterface(data.readStrongBinder()));
      // The client's readException reads this marker, so every two-way case must write it before
      // returning true.
      reply.writeNoException();
      return true;
    case 2: 
      data.enforceInterface("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      unregisterCallback(IReaderRemoteServiceCallback$Stub.asInterface(data.readStrongBinder()));
      reply.writeNoException();
      return true;
    case 3: 
      data.enforceInterface("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      // Map values are resolved with this class's loader, which matches the Proxy's writeMap.
      requestService(data.readInt(), data.readHashMap(getClass().getClassLoader()));
      reply.writeNoException();
      return true;
    }
  }
}
