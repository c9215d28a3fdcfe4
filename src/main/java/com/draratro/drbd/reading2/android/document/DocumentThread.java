/*
 * A single worker thread that takes tasks from a shared ReadingTaskQueue and runs them one at a
 * time. Both dequeue and wait use the queue's monitor, so whoever adds a task must notify on that
 * same queue. An optional listener is told before and after each task. The loop ends after a Close
 * task or on interrupt.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.Utility;
import com.draratro.drbd.reading2.android.model.ReadingTask;
import com.draratro.drbd.reading2.android.model.ReadingTaskQueue;
import com.draratro.drbd.reading2.android.utils.Logger;

/**
 * Runs the queued reading tasks one at a time, in queue order, and waits on the queue's monitor
 * while it is empty. A Close task is the last one it runs.
 */
public class DocumentThread extends Thread
{
  private static final String TAG = DocumentThread.class.getSimpleName();

  private final ReadingTaskQueue queue;
  private DocumentThread$IDocumentThreadListener listener;

  public DocumentThread(ReadingTaskQueue queue)
  {
    super(TAG);
    this.queue = queue;
    // As a daemon it does not keep the process alive. It is set in the constructor because
    // setDaemon throws once the thread has started.
    setDaemon(true);
  }

  public void setListener(DocumentThread$IDocumentThreadListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    boolean closed = false;
    while (!closed)
    {
      ReadingTask task;
      // Dequeue and wait share the lock, so a notify cannot slip in between finding the queue
      // empty and starting to wait.
      synchronized (this.queue)
      {
        task = this.queue.dequeue();
        if (task == null)
        {
          try
          {
            this.queue.wait();
          }
          catch (InterruptedException e)
          {
            // An interrupt ends the thread at once; tasks still queued are never run.
            return;
          }
          // After waking, the loop checks the queue again, so a spurious wakeup or an empty notify
          // just waits again.
          continue;
        }
      }

      // Read once, so the before and after calls go to the same listener even if setListener runs
      // during the task.
      DocumentThread$IDocumentThreadListener taskListener = this.listener;
      if (taskListener != null)
        taskListener.onBeforeExecute(task);
      // A task that throws is logged and the loop goes on, and onAfterExecute still runs for it.
      try
      {
        task.run();
      }
      catch (Exception e)
      {
        Logger.e(TAG, Utility.stack2string(e));
      }
      if (taskListener != null)
        taskListener.onAfterExecute(task);

      // Checked after running, so the Close task itself runs and its listener calls happen before
      // the loop stops.
      closed = task.getType() == DocumentController$ReadingTaskType.Close;
    }
  }
}
