/*
 * Shuts the controller down. Under the state lock it destroys and drops an open document and marks
 * it closed; it then clears the queued tasks, events and callbacks, sets the render buffer pool
 * count to zero, shuts down TextureManager, calls access$4300 and finally quits the worker thread.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.graphics.TextureManager;

class DocumentController$3 implements Runnable {
    final DocumentController controller;

    @Override
    public void run() {
        synchronized (controller.state) {
            // The null check lets a repeated run skip destroy, while the clearing steps after the
            // lock run every time.
            if (controller.state.document != null) {
                controller.state.document.destroy();
                controller.state.document = null;
                controller.state.setDocumentOpen(false);
            }
        }
        controller.pendingTasks.clear();
        controller.pendingEvents.clear();
        controller.pendingCallbacks.clear();
        controller.state.getRenderBufferPool().setCount(0);
        TextureManager.shutdown();
        DocumentController.access$4300(controller);
        controller.workerThread.quit();
    }

    DocumentController$3(DocumentController documentController) {
        this.controller = documentController;
    }
}
