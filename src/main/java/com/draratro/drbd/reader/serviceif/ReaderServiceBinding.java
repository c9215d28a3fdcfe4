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

/**
 * Process-wide client for ReaderService. The callback answers blocking requests through
 * authSemaphore and authResponse.
 */
public class ReaderServiceBinding
{
  private static ReaderServiceBinding instance = null;
  static final String TAG = ReaderServiceBinding.class.getSimpleName();
  IReaderRemoteServiceCallback$Stub callback = new ReaderServiceBinding$2(this);
  PlatformInterface platformInterface;
  boolean connectionEstablished = false;
  private ServiceConnection serviceConnection = new ReaderServiceBinding$1(this);
  IReaderRemoteServiceIf remoteService;
  /**
   * Starts with no permits, so acquire blocks until the callback releases. Fair ordering wakes
   * waiters in arrival order.
   */
  Semaphore authSemaphore = new Semaphore(0, true);
  HashMap authResponse = null;
  
  private ReaderServiceBinding() {}
  
  /**
   * This only drops the reference. It does not unbind, and existing holders keep using the old
   * instance.
   */
  public static void destroyInstance()
  {
    synchronized (ReaderServiceBinding.class)
    {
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
      ReaderServiceBinding localReaderServiceBinding = instance;
      return localReaderServiceBinding;
    }
  }
  
  /**
   * The callback is unregistered before unbinding. If that throws, unbindService is skipped,
   * because both share one try.
   */
  public void close(Context paramContext)
  {
    try
    {
      if (this.remoteService != null) {
        this.remoteService.unregisterCallback(this.callback);
      }
      paramContext.unbindService(this.serviceConnection);
      return;
    }
    catch (Exception localException)
    {
      LogAdapter.verbose(TAG, "Failed to unbind from the service: " + localException.toString());
    }
  }
  
  public boolean getIsConnectionEstablished()
  {
    LogAdapter.verbose(TAG, "getIsConnectionEstablished : " + this.connectionEstablished);
    return this.connectionEstablished;
  }
  
  /**
   * startService before bind keeps the service running after unbind.
   */
  public void init(Context paramContext, PlatformInterface paramPlatformInterface)
  {
    this.platformInterface = paramPlatformInterface;
    try
    {
      Intent localIntent = new Intent(paramContext, ReaderService.class);
      paramContext.startService(new Intent(paramContext, ReaderService.class));
      paramContext.bindService(localIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      return;
    }
    catch (Exception localException)
    {
      LogAdapter.verbose(TAG, "init exception : " + localException.toString());
    }
  }
  
  /**
   * Returns null when not connected, on RemoteException, and for request types that do not wait
   * for a reply.
   */
  public HashMap requestService(int paramInt, Map paramMap)
  {
    HashMap localHashMap = null;
    LogAdapter.verbose("requestService: ", "requestService::  " + paramInt);
    if (this.remoteService != null) {
      try
      {
        if (paramMap == null) {
          // A null map is sent as an empty map.
          paramMap = new HashMap();
        }
        this.remoteService.requestService(paramInt, paramMap);
        // These request types block until the service answers through the callback.
        if ((paramInt == 1) || (paramInt == 20) || (paramInt == 2) || (paramInt == 21) || (paramInt == 12) || (paramInt == 14) || (paramInt == 22) || (paramInt == 16) || (paramInt == 13))
        {
          while (true)
          {
            try
            {
              LogAdapter.verbose("requestService: ", "WAITING on auth semaphore address: " + this.authSemaphore + " [calling object address: " + this + "]");
              this.authSemaphore.acquire();
            }
            catch (InterruptedException localInterruptedException)
            {
              localInterruptedException.printStackTrace();
              // Interruption does not end the wait: acquire is retried until a permit arrives.
              continue;
            }
            LogAdapter.verbose("requestService: ", "DONE WAITING on auth semaphore address: " + this.authSemaphore + " [calling object address: " + this + "]");
            localHashMap = this.authResponse;
            // The response is cleared, so the next blocking call does not read this reply.
            this.authResponse = null;
            break;
          }
        }
      }
      catch (RemoteException localRemoteException)
      {
        LogAdapter.verbose(TAG, "requestService RemoteException: " + localRemoteException.toString());
      }
    }
    LogAdapter.verbose("requestService: ", "requestService -- serviceif " + paramInt + " response : " + localHashMap);
    return localHashMap;
  }
}
