/*
 * Process-wide entry point to ReaderService. init starts and binds the service, and the connection
 * listener then stores remoteService and registers the callback. requestService sends requests
 * and, for answer-bearing types, blocks until the callback hands back a HashMap; close unregisters
 * and unbinds. The calling thread and the binder thread running the callback share authResponse
 * and authSemaphore, and the semaphore passes each answer from one to the other.
 */
package com.draratro.drbd.reader.serviceif;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.service.ReaderService;
import com.draratro.drbd.reader.serviceplatformif.PlatformInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class ReaderServiceBinding
{
  /**
   * Guarded by the class lock in getInstance and destroyInstance.
   */
  private static ReaderServiceBinding instance = null;
  static final String TAG = ReaderServiceBinding.class.getSimpleName();
  /**
   * The callback and the connection listener are built per instance and refer back to it, so a
   * getInstance after destroyInstance gets fresh ones.
   */
  IReaderRemoteServiceCallback$Stub callback = new ReaderServiceBinding$2(this);
  PlatformInterface platformInterface;
  boolean connectionEstablished = false;
  private ServiceConnection serviceConnection = new ReaderServiceBinding$1(this);
  IReaderRemoteServiceIf remoteService;
  /**
   * Starts with zero permits, so acquire blocks until the callback or a disconnect releases one,
   * and fairness lets waiters proceed in arrival order. A permit released while no thread waits
   * stays stored and lets the next acquire pass at once.
   */
  Semaphore authSemaphore = new Semaphore(0, true);
  /**
   * Written by the callback before release and read after acquire; the release-acquire pair makes
   * the write visible to the reading thread.
   */
  HashMap authResponse = null;
  
  private ReaderServiceBinding() {}
  
  public static void destroyInstance()
  {
    synchronized (ReaderServiceBinding.class)
    {
      // Only drops the reference; it neither unbinds nor unregisters.
      instance = null;
      return;
    }
  }
  
  public static ReaderServiceBinding getInstance()
  {
    synchronized (ReaderServiceBinding.class)
    {
      if (instance == null) {
        instance = new ReaderServiceBinding();
      }
      ReaderServiceBinding binding = instance;
      return binding;
    }
  }
  
  public void close(Context context)
  {
    try
    {
      // Skipped when the service never connected or has disconnected, since remoteService is then
      // null.
      if (this.remoteService != null) {
        this.remoteService.unregisterCallback(this.callback);
      }
      context.unbindService(this.serviceConnection);
      return;
    }
    catch (Exception e)
    {
      LogAdapter.verbose(TAG, "Failed to unbind from the service: " + e.toString());
    }
  }
  
  public boolean getIsConnectionEstablished()
  {
    LogAdapter.verbose(TAG, "getIsConnectionEstablished : " + this.connectionEstablished);
    // Becomes true in onServiceConnected and is not reset on disconnect, so it shows whether this
    // instance was ever connected.
    return this.connectionEstablished;
  }
  
  /**
   * startService before bind keeps the service running after unbind.
   */
  public void init(Context context, PlatformInterface platformInterface)
  {
    // Stored before binding so the listener can notify it when the connection comes up. It is kept
    // even if binding throws.
    this.platformInterface = platformInterface;
    try
    {
      Intent serviceIntent = new Intent(context, ReaderService.class);
      context.startService(new Intent(context, ReaderService.class));
      // BIND_AUTO_CREATE creates the service if needed. The connection arrives later, so right
      // after init remoteService is still null and requestService returns null.
      context.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      return;
    }
    catch (Exception e)
    {
      LogAdapter.verbose(TAG, "init exception : " + e.toString());
    }
  }
  
  public HashMap requestService(int requestType, Map params)
  {
    HashMap response = null;
    LogAdapter.verbose("requestService: ", "requestService::  " + requestType);
    // With no connection nothing is sent and null is returned.
    if (this.remoteService != null) {
      try
      {
        if (params == null) {
          // An empty map is sent in place of null.
          params = new HashMap();
        }
        this.remoteService.requestService(requestType, params);
        // These request types block until the service answers through the callback, or until
        // its connection is lost.
        if ((requestType == 1) || (requestType == 20) || (requestType == 2) || (requestType == 21) || (requestType == 12) || (requestType == 14) || (requestType == 22) || (requestType == 16) || (requestType == 13))
        {
          while (true)
          {
            try
            {
              LogAdapter.verbose("requestService: ", "WAITING on auth semaphore address: " + this.authSemaphore + " [calling object address: " + this + "]");
              // An interrupt does not cancel the wait: the exception is printed and acquire is
              // retried.
              this.authSemaphore.acquire();
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
              continue;
            }
            LogAdapter.verbose("requestService: ", "DONE WAITING on auth semaphore address: " + this.authSemaphore + " [calling object address: " + this + "]");
            response = this.authResponse;
            // Cleared after it is taken, so each stored answer is handed over only once.
            this.authResponse = null;
            break;
          }
        }
      }
      catch (RemoteException e)
      {
        LogAdapter.verbose(TAG, "requestService RemoteException: " + e.toString());
      }
    }
    LogAdapter.verbose("requestService: ", "requestService -- serviceif " + requestType + " response : " + response);
    // Null for non-blocking types, with no connection, or after a RemoteException.
    return response;
  }
}
