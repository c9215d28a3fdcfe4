/*
 * Fans queued objects out to registered Observers on one background thread. getInstance creates
 * the singleton, which starts a thread running Notifier. callUpdateListener queues an object in
 * DbListenerScheduler, and addTask wakes the thread through the scheduler's lock. The thread takes
 * each object in FIFO order and passes it to every observer, so observers run on that thread, not
 * on the caller's. When the queue is empty the thread waits on the same lock. stopDbListeners
 * clears the run flag and wakes the thread so it can exit.
 */
package com.draratro.drbd.mobile.reader.librarycode.dblistener;

import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.Observable;
import java.util.Observer;

public class DbListener
{
  /**
   * Created on first getInstance; stopDbListeners does not reset it, so the same Notifier and its
   * observers are reused.
   */
  static private DbListener me;
  public Notifier notifier;
  Thread thread;
  /**
   * Condition of the Notifier loop; stopDbListeners clears it and callUpdateListener sets it
   * again.
   */
  boolean runTheThread;

  /**
   * Creating the singleton starts delivery at once, before any observer is registered.
   */
  private DbListener()
  {
    runTheThread = true;
    notifier = null;
    thread = null;
    // start the listener thread
    LogAdapter.verbose("DbListener", "started");
    notifier = new Notifier(this);
    thread = new Thread(null, notifier, "readerBookDBLister");
    thread.start();
  }

  /**
   * Synchronized so two first callers cannot create two instances, each with its own thread.
   */
  public static synchronized DbListener getInstance()
  {
    if (me == null)
    {
      me = new DbListener();
    }
    return me;
  }

  /**
   * Only obj is delivered; type is just logged.
   */
  public void callUpdateListener(Object obj, int type)
  {
    LogAdapter.verbose("DbListner callUpdateListener", " type: " + type
        + "run_the_thread: " + runTheThread);
    // After stopDbListeners, the next update starts a new thread on the same notifier, which
    // fetches the scheduler afresh in run.
    if (runTheThread == false)
    {
      runTheThread = true;
      thread = new Thread(null, notifier, "readerBookDBLister");
      thread.start();
    }
    DbListenerScheduler.getInstance().addTask(obj);
  }

  /**
   * Observable.addObserver ignores an observer that is already registered, so repeated calls do
   * not cause duplicate delivery.
   */
  public void registerObserver(final Observer o, int dbCount)
  {
    synchronized (notifier)
    {
      notifier.addObserver(o);
    }
  }

  public void stopDbListeners()
  {
    LogAdapter.verbose("DbListener", "stopDbListeners");
    notifier.deleteObservers();
    // Cleared before the lock is notified, so the woken thread sees false and leaves its loop.
    runTheThread = false;
    // make sure the lock is freed to let the thread end
    DbListenerScheduler scheduler = DbListenerScheduler.getInstance();
    scheduler.emptyQueue();
    Object lock = scheduler.getLock();
    synchronized (lock)
    {
      lock.notify();
    }
    // Drops the scheduler singleton, so the next getInstance builds a fresh queue and lock.
    DbListenerScheduler.getInstance().setInstance(null);
  }

  public void unRegisterObserver(final Observer o, int dbCount)
  {
    synchronized (notifier)
    {
      notifier.deleteObserver(o);
    }
  }

  class Notifier extends Observable implements Runnable
  {
    final DbListener listener;

    Notifier(DbListener dbListener)
    {
      super();
      listener = dbListener;
    }

    @Override
    public void run()
    {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      DbListenerScheduler scheduler = DbListenerScheduler.getInstance();
      while (listener.runTheThread == true)
      {
        if (!scheduler.isEmpty())
        {

          LogAdapter.verbose("DbListener: ",
              "updating the change of the obj : ");
          // Any exception, including one thrown by an observer, is logged and the loop goes on;
          // the object was already removed, so it is not delivered again.
          try
          {
            Object obj = scheduler.removeTask();
            // notifyObservers does nothing unless the changed flag is set, and it clears the flag
            // after each call, so it must be set for every object.
            setChanged();
            notifyObservers(obj);
          }
          catch (Exception e)
          {
            LogAdapter.verbose("DbListener: ",
                " failed: checking if retries are left");
          }
        }
        else
        {
          Object lock = scheduler.getLock();
          synchronized (lock)
          {
            try
            {
              LogAdapter.verbose(
                  "DbListener: ",
                  "about to wait until a OBJ book or recommendation is changed");
              // Re-checked while holding the lock: addTask must take this lock to notify, so a
              // task added after the outer check is either seen here or its notify arrives after
              // wait begins.
              if (scheduler.isEmpty())
              {
                lock.wait();
              }
            }
            catch (InterruptedException e1)
            {
              // An interrupt does not stop the thread; the loop re-checks the flag and the queue.
              LogAdapter.verbose("DbListener: ", "InterruptedException: "
                  + e1.toString());
            }
            catch (IllegalMonitorStateException ex)
            {
              LogAdapter.verbose("DbListener: ", "IllegalMonitorStateException: "
                  + ex.toString());
            }
            catch (Exception ex)
            {
              LogAdapter.verbose("DbListener: ", "Exception: "
                  + ex.toString());
            }
          }
        }
      }
    }
  } // Notifier (listener)
} // DbListener
