/*
 * Connection listener for ReaderServiceBinding. When the service binds, it stores the remote
 * interface, registers the binding's callback and tells the platform. On disconnect it tells the
 * platform, drops the interface and releases the threads waiting in requestService.
 */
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
  
  ReaderServiceBinding$1(ReaderServiceBinding binding)
  {
    this.binding = binding;
  }
  
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    LogAdapter.verbose(ReaderServiceBinding.TAG, "Service connection established");
    // Set before registration, so it is true even when registerCallback fails.
    // onServiceDisconnected leaves it true.
    this.binding.connectionEstablished = true;
    this.binding.remoteService = IReaderRemoteServiceIf$Stub.asInterface(service);
    try
    {
      // Without this registration the service cannot call updateChange, so blocking requests would
      // get no answer.
      this.binding.remoteService.registerCallback(this.binding.callback);
    }
    catch (RemoteException e)
    {
      LogAdapter.verbose(ReaderServiceBinding.TAG, "Failed to add listener: " + e.toString());
    }
    // A failed registration is only logged, and the platform is still told that the service is
    // connected.
    if (this.binding.platformInterface != null) {
      this.binding.platformInterface.onReaderServiceConnected();
    }
  }
  
  /**
   * The platform is notified before remoteService is cleared. After that, requestService returns
   * null, and a blocking request still waiting for its answer is woken with null too.
   */
  public void onServiceDisconnected(ComponentName name)
  {
    LogAdapter.verbose(ReaderServiceBinding.TAG, "Service connection closed");
    if (this.binding.platformInterface != null) {
      this.binding.platformInterface.onReaderServiceDisconnected();
    }
    this.binding.remoteService = null;
    // Gives one permit per thread counted as queued. For example, two blocked requests get two
    // permits, and with none queued nothing is released.
    this.binding.authSemaphore.release(this.binding.authSemaphore.getQueueLength());
  }
}
