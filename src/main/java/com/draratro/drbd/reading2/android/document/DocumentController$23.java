/*
 * Checks whether a serialized location lies inside any page of the current page group and reports
 * that together with whether the group is completely populated. The current pages are wrapped
 * under the state lock, and the location is deserialized and tested only when the group is
 * completely populated. The listener receives both flags plus the original bytes.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.ICheckLocationIsVisibleListener;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.model.PageModel;

import java.util.Iterator;

class DocumentController$23 implements Runnable {
    final byte[] serializedLocation;
    final DocumentController controller;
    final ICheckLocationIsVisibleListener listener;

    @Override
    public void run() {
        // A closed document returns before the try block, so in that case the listener is not
        // called at all.
        if (!controller.state.isDocumentOpen()) {
            return;
        }
        // Both flags start false, so any early return reports the location as not visible.
        boolean completelyPopulated = false;
        boolean locationVisible = false;
        try {
            PageGroupModel pageGroupModel;
            synchronized (controller.state) {
                pageGroupModel = new PageGroupModel(controller.state.getPagesCurrent());
            }
            completelyPopulated = pageGroupModel.isCompletelyPopulated();
            if (completelyPopulated) {
                boolean inPage;
                ILocationModel location = controller.state.document.getLocationFromSerialized(this.serializedLocation);
                // When the location cannot be deserialized, the finally block reports visible as
                // false with completelyPopulated true.
                if (location == null) {
                    return;
                }
                Iterator iterator = pageGroupModel.iterator();
                // The search stops at the first page that contains the location; an exception from
                // isLocationInPage ends the check and reports not visible.
                do {
                    if (!iterator.hasNext()) break;
                    IPageModel page = (IPageModel) iterator.next();
                    try {
                        inPage = controller.state.document.isLocationInPage((PageModel) page, location);
                    }
                    catch (Exception e) {
                        return;
                    }
                    if (!inPage) continue;
                    locationVisible = true;
                    break;
                } while (true);
            }
        }
        finally {
            // The listener is told exactly once, also when the check fails.
            if (this.listener != null) {
                this.listener.onChecked(locationVisible, completelyPopulated, this.serializedLocation);
            }
        }
    }

    DocumentController$23(DocumentController documentController, byte[] serialized, ICheckLocationIsVisibleListener checkListener) {
        this.controller = documentController;
        this.serializedLocation = serialized;
        this.listener = checkListener;
    }
}
