/*
 * Holds a singleton FIFO queue of objects, plus a separate monitor that the consumer thread waits
 * on. Producers call addTask, which appends and then notifies the monitor. The consumer checks
 * isEmpty, takes the head with removeTask, or waits on getLock. tasks guards adding, clearing and
 * the empty check; staticLock guards removal and creation of the instance.
 */
package com.draratro.drbd.mobile.reader.librarycode.dblistener;

import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.Vector;

public class DbListenerScheduler
{

  private static DbListenerScheduler me;
  static Object staticLock = new Object();
  private Vector tasks;
  /**
   * Carries no data; used only for wait and notify between producers and the consumer.
   */
  private Object lock;

  private DbListenerScheduler()
  {
    tasks = new Vector();
    lock = new Object();
  }

  private int scanTasks()
  {
    // walks the queue without changing it
    synchronized (staticLock)
    {
      for (int i = 0; i < tasks.size(); i++)
      {
        tasks.elementAt(i);
      }
    }
    return 0;
  }

  public static synchronized DbListenerScheduler getInstance()
  {
    synchronized (staticLock)
    {
      if (me == null)
      {
        me = new DbListenerScheduler();
      }
      return me;
    }
  }

  /**
   * Passing null makes the next getInstance build a new, empty queue and a new lock object.
   */
  public static void setInstance(DbListenerScheduler m)
  {
    me = m;
  }

  public void addTask(Object obj)
  {
    synchronized (tasks)
    {
      LogAdapter.verbose("DbListenerScheduler", " addTask: ");
      tasks.addElement(obj);
    }
    // Taken after tasks is released, as the notifier thread checks tasks while it holds lock.
    synchronized (lock)
    {
      LogAdapter.verbose("DbListenerScheduler", " addTask: notify");
      // notify wakes at most one waiter; if no thread is waiting, the signal is lost, which is why
      // the consumer re-checks the queue before waiting.
      lock.notify();
    }
  }

  public void emptyQueue()
  {
    synchronized (tasks)
    {
      tasks.removeAllElements();
    }
  }

  public Object getLock()
  {
    synchronized (staticLock)
    {
      return lock;
    }
  }

  public boolean isEmpty()
  {
    synchronized (tasks)
    {
      return tasks.isEmpty();
    }
  }

  /**
   * The queue must not be empty: Vector.elementAt(0) throws ArrayIndexOutOfBoundsException if it
   * is. It takes the oldest element, since addTask appends at the end.
   */
  public Object removeTask()
  {
    synchronized (staticLock)
    {
      scanTasks();
      Object obj = tasks.elementAt(0);
      tasks.removeElementAt(0);
      return obj;
    }
  }
} // DbListenerScheduler
