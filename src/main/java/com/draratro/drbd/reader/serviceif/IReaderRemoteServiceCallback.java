/*
 * Callback contract through which the service pushes a change of a given type, with its data map,
 * to a registered client.
 */
package com.draratro.drbd.reader.serviceif;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public abstract interface IReaderRemoteServiceCallback
  extends IInterface
{
  public abstract void updateChange(int type, Map data)
    throws RemoteException;
}
