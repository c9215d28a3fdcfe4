/*
 * Contract of the reader service as clients see it: register or unregister a change callback, and
 * send a typed request with a parameter map.
 */
package com.draratro.drbd.reader.serviceif;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public abstract interface IReaderRemoteServiceIf
  extends IInterface
{
  public abstract void registerCallback(IReaderRemoteServiceCallback callback)
    throws RemoteException;
  
  public abstract void requestService(int requestType, Map params)
    throws RemoteException;
  
  public abstract void unregisterCallback(IReaderRemoteServiceCallback callback)
    throws RemoteException;
}
