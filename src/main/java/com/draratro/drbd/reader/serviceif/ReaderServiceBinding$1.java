package com.draratro.drbd.reader.serviceif;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.draratro.drbd.reader.android.support.LogAdapter;

class ReaderServiceBinding$1
  implements ServiceConnection
{
  final ReaderServiceBinding binding;
  
  ReaderServiceBinding$1(ReaderServiceBinding paramReaderServiceBinding)
  {
    this.binding = paramReaderServiceBinding;
  }
  
  /**
   * Marks the connection as up and registers the callback. The platform is notified even when
   * registration fails.
   */
  public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    LogAdapter.verbose(ReaderServiceBinding.TAG, "Service connection established");
    this.binding.connectionEstablished = true;
    // asInterface returns null for a null binder, and then registerCallback throws
    // NullPointerException, which is not caught here.
    this.binding.remoteService = IReaderRemoteServiceIf$Stub.asInterface(paramIBinder);
    try
    {
      this.binding.remoteService.registerCallback(this.binding.callback);
    }
    catch (RemoteException localRemoteException)
    {
      LogAdapter.verbose(ReaderServiceBinding.TAG, "Failed to add listener: " + localRemoteException.toString());
    }
    if (this.binding.platformInterface != null) {
      this.binding.platformInterface.onReaderServiceConnected();
    }
  }
  
  /**
   * The platform is notified before remoteService is cleared. After that, requestService returns
   * null.
   */
  public void onServiceDisconnected(ComponentName paramComponentName)
  {
    LogAdapter.verbose(ReaderServiceBinding.TAG, "Service connection closed");
    if (this.binding.platformInterface != null) {
      this.binding.platformInterface.onReaderServiceDisconnected();
    }
    this.binding.remoteService = null;
  }
}
