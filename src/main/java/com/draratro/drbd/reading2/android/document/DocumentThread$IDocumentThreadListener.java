/*
 * Hooks that a DocumentThread calls just before and just after each task's run, even when run
 * throws.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.model.ReadingTask;

/**
 * Told around each task the DocumentThread runs, on that thread.
 */
public interface DocumentThread$IDocumentThreadListener
{
  void onBeforeExecute(ReadingTask task);

  void onAfterExecute(ReadingTask task);
}
