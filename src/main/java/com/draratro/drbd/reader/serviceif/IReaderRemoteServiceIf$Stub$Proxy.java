/*
 * Client-side proxy for the reader service in another process. Each method writes the interface
 * token and its arguments into a request Parcel, runs a blocking transact with a fixed code (1
 * register, 2 unregister, 3 requestService) and then checks the reply. These codes and the
 * argument order must match the switch in IReaderRemoteServiceIf$Stub.onTransact.
 */
package com.draratro.drbd.reader.serviceif;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

class IReaderRemoteServiceIf$Stub$Proxy
  implements IReaderRemoteServiceIf
{
  private IBinder binder;
  
  IReaderRemoteServiceIf$Stub$Proxy(IBinder binder)
  {
    this.binder = binder;
  }
  
  public IBinder asBinder()
  {
    return this.binder;
  }
  
  public String getInterfaceDescriptor()
  {
    return "com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf";
  }
  
  public void registerCallback(IReaderRemoteServiceCallback callback)
    throws RemoteException
  {
    Parcel request = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      request.writeInterfaceToken("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      // A null callback is sent as a null binder, which the stub reads back as null and
      // asInterface turns into a null callback.
      request.writeStrongBinder(callback != null ? callback.asBinder() : null);
      // Flags 0 makes this a two-way call, so the thread waits until the service's onTransact has
      // returned.
      this.binder.transact(1, request, reply, 0);
      // Rethrows an exception that the service wrote into the reply. On success the stub writes
      // writeNoException, so nothing is thrown.
      reply.readException();
      return;
    }
    finally
    {
      // Both pooled parcels are returned in the finally block, also when transact or readException
      // throws.
      reply.recycle();
      request.recycle();
    }
  }
  
  public void requestService(int requestType, Map params)
    throws RemoteException
  {
    Parcel request = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      request.writeInterfaceToken("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      request.writeInt(requestType);
      // The stub reads these entries back with readHashMap, so the service side always receives a
      // HashMap.
      request.writeMap(params);
      this.binder.transact(3, request, reply, 0);
      reply.readException();
      return;
    }
    finally
    {
      reply.recycle();
      request.recycle();
    }
  }
  
  public void unregisterCallback(IReaderRemoteServiceCallback callback)
    throws RemoteException
  {
    Parcel request = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      request.writeInterfaceToken("com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf");
      request.writeStrongBinder(callback != null ? callback.asBinder() : null);
      // Code 2 routes to unregisterCallback on the stub, with the same parcel layout as
      // registerCallback.
      this.binder.transact(2, request, reply, 0);
      reply.readException();
      return;
    }
    finally
    {
      reply.recycle();
      request.recycle();
    }
  }
}
