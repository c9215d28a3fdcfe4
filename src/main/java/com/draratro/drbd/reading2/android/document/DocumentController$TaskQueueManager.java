/*
 * Wraps a ReadingTaskQueue and signals when book preparation begins and ends, where preparation
 * means any task whose type was registered through addLongTaskType. Enqueuing such a task emits
 * the begin signal. The listener callbacks record which type is running, and after each task or
 * removeType the queue is scanned so the end signal fires once no long task is running or queued.
 * Methods take the lock on this before the lock on the queue.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.model.ReadingTask;
import com.draratro.drbd.reading2.android.model.ReadingTaskQueue;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

class DocumentController$TaskQueueManager
  implements DocumentThread$IDocumentThreadListener
{
  final DocumentController controller;
  private DocumentController$ReadingTaskType currentType;
  /**
   * A TreeSet of enums iterates in declaration order, but only membership matters here.
   */
  private Set<DocumentController$ReadingTaskType> longTaskTypes;
  public final ReadingTaskQueue queue = new ReadingTaskQueue();

  public DocumentController$TaskQueueManager(DocumentController controller)
  {
    this.controller = controller;
    this.longTaskTypes = new TreeSet<>();
    this.currentType = null;
  }

  // Signals the end of book preparation once no long task is running or queued
  private void checkPreparingFinished()
  {
    // A long task still executing means preparation is not over, so the queue scan is skipped.
    if ((this.currentType != null) && (this.longTaskTypes.contains(this.currentType)))
      return;
    boolean pending = false;
    synchronized (this.queue)
    {
      Iterator<DocumentController$ReadingTaskType> iterator = this.longTaskTypes.iterator();
      while (iterator.hasNext())
      {
        if (this.queue.contains(iterator.next()))
        {
          pending = true;
          break;
        }
      }
    }
    if (!pending)
      this.controller.emitEndPreparingBook();
  }

  public synchronized void addLongTaskType(DocumentController$ReadingTaskType type)
  {
    this.longTaskTypes.add(type);
  }

  public synchronized void enqueue(ReadingTask task)
  {
    synchronized (this.queue)
    {
      if (this.longTaskTypes.contains(task.getType()))
        this.controller.emitBeginPreparingBook();
      this.queue.enqueue(task);
    }
  }

  @Override
  public synchronized void onAfterExecute(ReadingTask task)
  {
    this.currentType = null;
    task.getType();
    checkPreparingFinished();
  }

  @Override
  public synchronized void onBeforeExecute(ReadingTask task)
  {
    this.currentType = task.getType();
  }

  public synchronized void removeType(DocumentController$ReadingTaskType type)
  {
    synchronized (this.queue)
    {
      this.queue.removeType(type);
      checkPreparingFinished();
    }
  }

  public synchronized void replace(ReadingTask task)
  {
    synchronized (this.queue)
    {
      this.queue.replace(task);
    }
  }
}
