/*
 * Builds the document's view cache in steps. Each run generates one more portion if needed, stores
 * the document's current total page count and emits it. While the cache is still incomplete, the
 * controller's shared generate-view-cache task is queued again, so generation repeats until the
 * document reports it is done.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.model.ReadingTask;

class UpdateViewCacheTask implements Runnable {
	final DocumentController controller;
	
	UpdateViewCacheTask(DocumentController controller) {
		this.controller = controller;
	}
	
	@Override
	public void run() {
		if (controller.state.isDocumentOpen()) {
			if (controller.state.document.needsToGenerateViewCache()) {
				controller.state.document.generateMoreViewCache();
			}
			// The page count grows as the cache grows, so it is refreshed after every generation
			// step under the state lock.
			synchronized (controller.state) {
				controller.state.setTotalPageCount(controller.state.document.getTotalPageCount());
			}
			controller.emitCurrentPageCount();
			// Queue another pass while the view cache is still incomplete.
			if (controller.state.document.needsToGenerateViewCache()) {
				controller.taskQueue.enqueue(new ReadingTask(
					controller.generateViewCacheTask,
					DocumentController$ReadingTaskType.GenerateViewCache
				));
			}
		}
	}

}
