/*
 * Receiving side of the callback interface. A subclass supplies updateChange, asInterface turns a
 * binder into a usable callback, and onTransact decodes incoming parcels and calls updateChange.
 * The read order here must match the Proxy's write order: token, int type, then map.
 */
package com.draratro.drbd.reader.serviceif;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IReaderRemoteServiceCallback$Stub
  extends Binder
  implements IReaderRemoteServiceCallback
{
  public IReaderRemoteServiceCallback$Stub()
  {
    // Registering this object under the descriptor lets queryLocalInterface in the same process
    // find it, so asInterface returns the object itself and calls skip parceling.
    attachInterface(this, "com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback");
  }
  
  public static IReaderRemoteServiceCallback asInterface(IBinder binder)
  {
    if (binder == null) {
      return null;
    }
    // For a binder from another process this lookup yields null, so a Proxy wrapping the binder is
    // returned instead.
    IInterface localInterface = binder.queryLocalInterface("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback");
    if ((localInterface != null) && ((localInterface instanceof IReaderRemoteServiceCallback))) {
      return (IReaderRemoteServiceCallback)localInterface;
    }
    return new IReaderRemoteServiceCallback$Stub$Proxy(binder);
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
      return super.onTransact(code, data, reply, flags);
    // This code is answered with the descriptor string in the reply.
    case 1598968902: 
      reply.writeString("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback");
      return true;
    case 1: 
      data.enforceInterface("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback");
      // No reply is written because the Proxy sends this call one-way with a null reply parcel.
      // The runtime class's loader resolves the classes of the map values.
      updateChange(data.readInt(), data.readHashMap(getClass().getClassLoader()));
      return true;
    }
  }
}
