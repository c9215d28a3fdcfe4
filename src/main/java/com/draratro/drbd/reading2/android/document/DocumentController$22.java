/*
 * Populates and renders one page group for DocumentController, then refreshes the active page if
 * that page belongs to the group. It first looks in the controller state for a group equal to
 * referenceGroup and wraps it in a new PageGroupModel. It then flags every page as requested and
 * loading, and fills navigation info either from that wrapper, when it has populated, or from
 * location and additionalWork. A second pass publishes each page and updates the most recent and
 * sync locations under the state lock. A third pass renders each populated page into a pooled
 * RenderBuffer and attaches markup; both passes break out when a page they are about to handle has
 * left the state.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.ReaderErrors;
import com.draratro.drbd.reading2.android.ReaderErrors.DocumentRenderErrors;
import com.draratro.drbd.reading2.android.graphics.RenderBuffer;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.model.PageModel;
import com.draratro.drbd.reading2.android.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * All fields are final and set once by the constructor, so each instance works on one fixed group,
 * reference, location, direction and task type.
 */
class DocumentController$22 implements Runnable {
    /**
     * May be null; when it is set, run searches the state for an equal group and uses it as the
     * source of navigation info.
     */
    final PageGroupModel referenceGroup;
    final PageGroupModel pageGroup;
    final ILocationModel location;
    final DocumentController controller;
    /**
     * Passed unchanged to populatePageNavigationInfo, and only when no populated reference group
     * is available.
     */
    final int additionalWork;
    final DocumentController$ReadingTaskType readingTaskType;
    /**
     * Sets the direction of both page passes through pageGroup.iterator(reverse).
     */
    final boolean reverse;

    @Override
    public void run() {
        // A closed document, or hasPages returning false for this group, makes the task a no-op,
        // so nothing is marked loading.
        if (!controller.state.isDocumentOpen() || !controller.state.hasPages(pageGroup)) {
            return;
        }
        PageGroupModel pageGroupModel = null;
        if (referenceGroup != null) {
            // The group iterator is walked under the state lock, and later steps use the new
            // PageGroupModel built from the match.
            synchronized (controller.state) {
                Iterator iterator = controller.state.getPageGroupIterator();
                while (iterator.hasNext()) {
                    IPageGroupModel candidateGroup = (IPageGroupModel) iterator.next();
                    // Equality, not identity, picks the match, and the first equal group ends the
                    // search.
                    if (!candidateGroup.equals(referenceGroup)) continue;
                    pageGroupModel = new PageGroupModel(candidateGroup);
                    break;
                }
            }
        }
        // Every page is flagged before population starts; pages that stay unpopulated or fail to
        // render have loading reset in the render pass.
        for (Object page : pageGroup) {
            PageModel pageModel = (PageModel) page;
            pageModel.setLoadRequested(true);
            pageModel.setLoading(true);
        }
        // For example, a matching group that has not populated yet takes the location-based call,
        // just as a null referenceGroup does.
        if (pageGroupModel != null && pageGroupModel.hasPopulated()) {
            controller.state.document.populatePageNavigationInfo(pageGroup, pageGroupModel);
        } else {
            controller.state.document.populatePageNavigationInfo(pageGroup, location, additionalWork);
        }
        // Pages can leave the state while this task runs, so each step checks hasPage again.
        Iterator populateIterator = pageGroup.iterator(reverse);
        while (populateIterator.hasNext()) {
            PageModel pageModel = (PageModel) populateIterator.next();
            if (!controller.state.hasPage(pageModel)) {
                Logger.v(DocumentController.TAG, "Populate page unnecessary after initial populate");
                break;
            }
            // updatePage runs outside the lock, and the location bookkeeping after it runs inside
            // the lock.
            controller.state.updatePage(pageModel);
            synchronized (controller.state) {
                // The most recent location is refreshed only when it is dirty and its offset
                // equals this page's jump offset, while the sync location is refreshed for every
                // page that reaches this step.
                if (controller.state.isMostRecentDirty() && controller.state.getMostRecentOffset() == pageModel.getJumpOffset()) {
                    controller.state.updateMostRecentLocation();
                }
                controller.state.updateMostRecentSyncLocation();
                // Only a PopulateCurrentPageGroup task fills an empty active page, so the first
                // page this pass visits becomes active and later pages leave it alone.
                if (controller.state.getActivePage() == null && readingTaskType == DocumentController$ReadingTaskType.PopulateCurrentPageGroup) {
                    controller.state.setActivePage(pageModel);
                }
            }
            // access$2100 is called with location once per page only when no matching reference
            // group was found.
            if (pageGroupModel != null) continue;
            DocumentController.access$2100(controller, location);
        }
        Iterator renderIterator = pageGroup.iterator(reverse);
        while (renderIterator.hasNext()) {
            PageModel pageModel = (PageModel) renderIterator.next();
            // Unpopulated pages are not rendered; they stop loading, are published, and the pass
            // moves to the next page.
            if (!pageModel.isPopulated()) {
                pageModel.setLoading(false);
                controller.state.updatePage(pageModel);
                continue;
            }
            if (!controller.state.hasPage(pageModel)) {
                Logger.v(DocumentController.TAG, "Populate page unnecessary after initial populate");
                break;
            }
            // If checkOut(true) returns null, rendering stops for this page and every later page
            // in the group, and those pages keep loading set.
            final RenderBuffer renderBuffer = controller.state.getRenderBufferPool().checkOut(true);
            if (renderBuffer == null) {
                Logger.v(DocumentController.TAG, "Populate page impossible without buffer");
                break;
            }
            // Returns the checked-out buffer to the pool.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    controller.state.getRenderBufferPool().checkInMainAsync(renderBuffer);
                }
            };
            // From here on each early exit runs runnable, so the checked-out buffer is either
            // handed to the page or sent back to the pool.
            if (!controller.state.hasPage(pageModel)) {
                runnable.run();
                Logger.v(DocumentController.TAG, "Populate page unnecessary after buffer checkout");
                break;
            }
            // Render state is Page only while renderPage runs and goes back to Idle once it
            // returns, with or without an error.
            controller.state.setRenderState(DocumentControllerState$RenderState.Page);
            ReaderErrors.DocumentRenderErrors documentRenderErrors = controller.state.document.renderPage(pageModel, renderBuffer);
            controller.state.setRenderState(DocumentControllerState$RenderState.Idle);
            if (!controller.state.hasPage(pageModel)) {
                runnable.run();
                Logger.v(DocumentController.TAG, "Populate page unnecessary after render");
                break;
            }
            // A render error returns the buffer and clears loading, but rendered stays unset and
            // the pass continues with the next page.
            if (documentRenderErrors != ReaderErrors.DocumentRenderErrors.None) {
                runnable.run();
                pageModel.setLoading(false);
                controller.state.updatePage(pageModel);
                continue;
            }
            // The markup lists are copied into new ArrayLists under the state lock, so
            // access$2700, access$3300 and access$3500 receive highlights, search results and
            // bookmarks without holding the lock.
            if (controller.state.document.populatePageElementInfo(pageModel)) {
                ArrayList highlights;
                ArrayList searchResults;
                ArrayList bookmarks;
                synchronized (controller.state) {
                    highlights = new ArrayList<>(controller.state.getMarkupManager().getHighlights());
                    searchResults = new ArrayList<>(controller.state.getMarkupManager().getSearchResults());
                    bookmarks = new ArrayList<>(controller.state.getMarkupManager().getBookmarks());
                }
                DocumentController.access$2700(controller, pageModel, highlights);
                DocumentController.access$3300(controller, pageModel, searchResults);
                DocumentController.access$3500(controller, pageModel, bookmarks);
            }
            if (!controller.state.hasPage(pageModel)) {
                runnable.run();
                Logger.v(DocumentController.TAG, "Populate page unnecessary after element info");
                break;
            }
            // On success the buffer is not returned here; applyRenderBuffer receives both the
            // buffer and runnable instead.
            pageModel.setRendered(true);
            pageModel.setLoading(false);
            pageModel.applyRenderBuffer(renderBuffer, runnable);
            controller.state.updatePage(pageModel);
        }
        // The refresh and notification run after both passes, and only when the active page is one
        // of this group's pages.
        IPageModel activePage = controller.state.getActivePage();
        if (activePage != null && pageGroup.hasPage(activePage)) {
            controller.refreshActivePage();
            controller.notifyActivePageChanged();
        }
    }

    /**
     * Argument order differs from field order: the target group comes before the reference group,
     * and reverse comes before the task type.
     */
    DocumentController$22(DocumentController documentController, PageGroupModel pageGroupModel, PageGroupModel referenceGroupModel, ILocationModel locationModel, int work, boolean reversed, DocumentController$ReadingTaskType taskType) {
        this.controller = documentController;
        this.pageGroup = pageGroupModel;
        this.referenceGroup = referenceGroupModel;
        this.location = locationModel;
        this.additionalWork = work;
        this.reverse = reversed;
        this.readingTaskType = taskType;
    }
}
