package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.ReaderErrors;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentLayoutEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentOrientationEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentSpreadEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.DocumentType;
import com.draratro.drbd.reading2.android.ReadingEnums.LineHeightEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.MarginsEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageFlowEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageShiftEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PagesVisibleEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.TextAlignmentEnum;
import com.draratro.drbd.reading2.android.ThumbMeta;
import com.draratro.drbd.reading2.android.ThumbMeta$Metadata;
import com.draratro.drbd.reading2.android.Utility;
import com.draratro.drbd.reading2.android.graphics.RenderBufferPool;
import com.draratro.drbd.reading2.android.interfaces.IDocument;
import com.draratro.drbd.reading2.android.interfaces.IDocumentControllerState;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageLayoutModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.model.MarkupManager;
import com.draratro.drbd.reading2.android.model.PageGroupCollection;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.model.PageLayoutModel;
import com.draratro.drbd.reading2.android.model.PageModel;
import com.draratro.drbd.reading2.android.model.PageThemeModel;
import com.draratro.drbd.reading2.android.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reading state for one open document: the current, previous and next page groups, layout and
 * display options, render state, and a history of past locations. Methods that touch pages, jumps
 * or locations are synchronized on this object.
 */
public class DocumentControllerState implements IDocumentControllerState {
    // CONSTANTS

    // Tag
    private static final String TAG = DocumentControllerState.class.getSimpleName();

    // MEMBER VARIABLES

    private int mostRecentOffset;
    /**
     * Set only from a page locator that has a serialized form, or passed directly to
     * updateMostRecentLocation(ILocationModel).
     */
    private ILocationModel currentLocation;
    /**
     * Replaced only when the current page yields a locator with a serialized form. Otherwise the
     * last good value is kept.
     */
    private ILocationModel syncLocation;
    private boolean pageAreaRenderCancelled;

    public IDocument document;
    private String fileName;
    private ReadingEnums.DocumentType documentType;
    private int documentVersion;
    private ReadingEnums.DocumentType documentWrapperType;
    private ThumbMeta$Metadata metadata;

    private IPageModel activePage;
    private int viewportWidth = 0;
    private int viewportHeight = 0;

    private ReadingEnums.MarginsEnum margins = ReadingEnums.MarginsEnum.Default;
    private ReadingEnums.LineHeightEnum lineHeight = ReadingEnums.LineHeightEnum.Default;
    private ReadingEnums.TextAlignmentEnum textAlignment = ReadingEnums.TextAlignmentEnum.Default;
    private PageThemeModel pageTheme = PageThemeModel.day;
    private ReadingEnums.PageShiftEnum pageShift = ReadingEnums.PageShiftEnum.Off;
    private ReadingEnums.PageFlowEnum pageFlow = ReadingEnums.PageFlowEnum.Auto;

    private ReadingEnums.ContentOrientationEnum contentOrientation = ReadingEnums.ContentOrientationEnum.None;

    private ReadingEnums.ContentLayoutEnum contentLayout = ReadingEnums.ContentLayoutEnum.Reflow;

    private ReadingEnums.ContentSpreadEnum contentSpread = ReadingEnums.ContentSpreadEnum.Auto;

    private boolean hadDocumentPageFlow = false;

    private int jumpId = 0;

    private boolean documentOpen = false;
    protected boolean mostRecentDirty = false;
    private PageLayoutModel pageLayout = new PageLayoutModel();
    /**
     * The three groups are final and their contents are moved with assignPages rather than by
     * swapping references. That keeps references handed out by getPagesCurrent, getPagesNext and
     * getPagesPrevious valid after page turns.
     */
    private final PageGroupModel pagesCurrent = new PageGroupModel(2);
    private final PageGroupModel pagesPrevious = new PageGroupModel(2);
    private final PageGroupModel pagesNext = new PageGroupModel(2);
    /**
     * Starts at -1 and stays there until setTotalPageCount is called.
     */
    private double totalPageCount = -1;
    /**
     * Used as a stack of at most 20 entries by addPastLocation and takePastLocation.
     */
    private final List pastLocations = new ArrayList();

    private final Map parameters = new TreeMap();

    private boolean searching = false;

    private DocumentControllerState$RenderState renderState = DocumentControllerState$RenderState.Idle;

    private MarkupManager markupManager = new MarkupManager();

    private float maxZoom = 4f;

    private RenderBufferPool renderBufferPool = new RenderBufferPool();

    // Combined collection of PageGroups
    private final PageGroupCollection pageGroupCollection;

    // CONSTRUCTOR
    public DocumentControllerState() {
        // The render buffer pool holds 2 buffers.
        this.renderBufferPool.setCount(2);
        this.pageGroupCollection = new PageGroupCollection();
        // All three groups are registered so hasPage, updatePage, setPageLayout and the texture
        // release loops reach every group.
        this.pageGroupCollection.add(this.pagesCurrent);
        this.pageGroupCollection.add(this.pagesNext);
        this.pageGroupCollection.add(this.pagesPrevious);
    }

    // PRIVATE METHODS

    private void syncActivePage(final PageGroupModel pages) {
        int lastPageJumpId = 0;
        int lastPageJumpOffset = 0;

        // First try and find the active page in the updated group.
        final boolean activeHasSync = pages.hasPage(this.activePage);

        // If found, then store the Jump info so that we can restore it.
        if (activeHasSync) {
            lastPageJumpId = this.activePage.getJumpId();
            lastPageJumpOffset = this.activePage.getJumpOffset();
        }

        // Ensure group page order matches the set flow.
        if (pages.getLeftPage().getJumpOffset() > pages.getRightPage().getJumpOffset()) {
            if (this.pageFlow == ReadingEnums.PageFlowEnum.LeftToRight) {
                pages.swapPageOrder();
            }
        } else if ( pages.getLeftPage().getJumpOffset() < pages.getRightPage().getJumpOffset()) {
            if (this.pageFlow == ReadingEnums.PageFlowEnum.RightToLeft) {
                pages.swapPageOrder();
            }
        }

        // Reassign the active page based on the identified Jump info.
        if (activeHasSync) {
            // Look the page up again, because after a swap the same position may hold the other
            // page.
            setActivePage(pages.getByJumpInfo(lastPageJumpId, lastPageJumpOffset));
        }
    }

    /**
     * Rebuilds dest as the group next to source. For LeftToRight next, with source offsets 4 and
     * 5, dest is reset with offset 5 and direction 1. For RightToLeft next, it uses offset 4 and
     * direction -1. With any other flow neither branch runs, so the offset stays 0 and the
     * direction is 1 for next and -1 for previous. The result is then reordered by syncActivePage.
     */
    private void resetGroupFrom(final PageGroupModel dest, final PageGroupModel source, final boolean isNext) {
        // Sets next page jumpId and offset. Note that we handle next and previous differently
        // as the default Left to Right order can be reversed easily, but the jumps are always forward.
        int newJumpId = jumpId;
        int newJumpOffset = 0;
        int newDirection = isNext ? 1 : -1;
        if (this.pageFlow == ReadingEnums.PageFlowEnum.LeftToRight) {
            if (isNext) {
                newJumpOffset = source.getHigherPage().getJumpOffset(); // Higher page.
            } else {
                newJumpOffset = source.getLowerPage().getJumpOffset(); // Lower page.
            }
        } else if (this.pageFlow == ReadingEnums.PageFlowEnum.RightToLeft) {
            if (isNext) {
                newJumpOffset = source.getLowerPage().getJumpOffset(); // Lower page.
            } else {
                newJumpOffset = source.getHigherPage().getJumpOffset(); // Higher page.
            }
            // In RightToLeft, visual "next" runs against offset order, so the direction is
            // flipped.
            newDirection = newDirection == 1 ? -1 : 1;
        }
        dest.resetPages(newJumpId, newJumpOffset, newDirection);
        syncActivePage(dest);
    }
    // PUBLIC METHODS

    public synchronized void addPastLocation(final ILocationModel location) {
        // The oldest entry (index 0) is dropped once 20 are stored, so the list never exceeds 20
        // through this method.
        if (this.pastLocations.size() >= 20) {
            this.pastLocations.remove(0);
        }
        this.pastLocations.add(location);
    }

    /**
     * Cancel the current render in the given state.
     *
     * @param inState the state to cancel
     */
    public synchronized void cancelRender(final DocumentControllerState$RenderState inState) {
        if (isDocumentOpen()) {
            // A null inState cancels whatever is rendering. Otherwise it cancels only when the
            // current state matches.
            final boolean ok = null == inState || this.getRenderState() == inState;
            if (ok) {
                // The flag is set only for PageArea and stays set until setPageAreaRenderCancelled
                // clears it.
                if (inState == DocumentControllerState$RenderState.PageArea) {
                    this.pageAreaRenderCancelled = true;
                }
                // Relies on document having been created by setDocumentType before the document is
                // marked open.
                this.document.cancelRender();
            }
        }
    }

    /**
     * @return the activePage
     */
    public synchronized IPageModel getActivePage() {
        return this.activePage;
    }

    @Override
    public ReadingEnums.ContentLayoutEnum getContentLayout() {
        return this.contentLayout;
    }

    @Override
    public ReadingEnums.ContentOrientationEnum getContentOrientation() {
        return this.contentOrientation;
    }

    @Override
    public ReadingEnums.ContentSpreadEnum getContentSpread() {
        return this.contentSpread;
    }

    /**
     * @return the currently active/visible page's locator
     */
    @Override
    public synchronized ILocationModel getCurrentLocation() {
        return this.currentLocation;
    }

    /*
     * Return the active page's number, or the left page's number of the
     * current group when no page is active.
     */
    @Override
    public double getCurrentPageNumber() {
        // Return active page number if adjusting it.
        if (this.activePage != null) {
            return this.activePage.getPageNumber();
        }

        return this.pagesCurrent.getLeftPage().getPageNumber();
    }

    @Override
    public ReadingEnums.DocumentType getDocumentType() {
        return this.documentType;
    }

    @Override
    public int getDocumentVersion() {
        return this.documentVersion;
    }

    public ReadingEnums.DocumentType getDocumentWrapperType() {
        return this.documentWrapperType;
    }

    /**
     * @return the fileName
     */
    @Override
    public String getFileName() {
        return this.fileName;
    }

    /**
     * @return current Jump id
     */
    public synchronized int getJumpId() {
        return this.jumpId;
    }

    /**
     * @return the lineHeight
     */
    public ReadingEnums.LineHeightEnum getLineHeight() {
        return this.lineHeight;
    }

    /**
     * @return the margins
     */
    public ReadingEnums.MarginsEnum getMargins() {
        return this.margins;
    }

    /**
     * @return the markupManager
     */
    @Override
    public MarkupManager getMarkupManager() {
        return this.markupManager;
    }

    @Override
    public float getMaxZoom() {
        return this.maxZoom;
    }

    /**
     * @return the metadata
     */
    @Override
    public ThumbMeta$Metadata getMetadata() {
        return this.metadata;
    }

    /**
     * @return Reflowable most recent offset.
     */
    public synchronized int getMostRecentOffset() {
        return this.mostRecentOffset;
    }

    @Override
    public synchronized ReadingEnums.PageFlowEnum getPageFlow() {
        return this.pageFlow;
    }

    public synchronized Iterator getPageGroupIterator() {
        return pageGroupCollection.iterator();
    }

    @Override
    public synchronized IPageLayoutModel getPageLayout() {
        return this.pageLayout;
    }

    public synchronized ReadingEnums.PageShiftEnum getPageShift() {
        return this.pageShift;
    }

    public PageThemeModel getPageTheme() {
        return this.pageTheme;
    }

    @Override
    public IPageGroupModel getPagesCurrent() {
        return this.pagesCurrent;
    }

    @Override
    public IPageGroupModel getPagesNext() {
        return this.pagesNext;
    }

    @Override
    public IPageGroupModel getPagesPrevious() {
        return this.pagesPrevious;
    }

    /**
     * @return the parameters
     */
    public synchronized Map getParameters() {
        // Returns the internal map itself, so changes made through it go straight into this state.
        return this.parameters;
    }

    @Override
    public synchronized List getPastLocations() {
        // Returns the internal list itself. Entries added through it are not limited to 20 and
        // bypass synchronization.
        return this.pastLocations;
    }

    public RenderBufferPool getRenderBufferPool() {
        return renderBufferPool;
    }

    public DocumentControllerState$RenderState getRenderState() {
        return renderState;
    }

    /**
     * @return the last known best sync location
     */
    @Override
    public synchronized ILocationModel getSyncLocation() {
        return this.syncLocation;
    }

    public ReadingEnums.TextAlignmentEnum getTextAlignment() {
        return this.textAlignment;
    }

    /**
     * @return the totalPageCount
     */
    @Override
    public double getTotalPageCount() {
        return this.totalPageCount;
    }

    /**
     * @return the viewportHeight
     */
    @Override
    public int getViewportHeight() {
        return this.viewportHeight;
    }

    /**
     * @return the viewportWidth
     */
    @Override
    public int getViewportWidth() {
        return this.viewportWidth;
    }

    /**
     *
     * @return true if document uses PageFlowEnum
     */
    @Override
    public synchronized boolean hadDocumentPageFlow() {
        return this.hadDocumentPageFlow;
    }

    public synchronized boolean hasPage(final IPageModel page) {
        return this.pageGroupCollection.hasPage(page);
    }

    public synchronized boolean hasPages(final IPageGroupModel pages) {
        return this.pageGroupCollection.hasPages(pages);
    }

    /**
     * Increment the current Jump id.
     */
    public synchronized void incrementJumpId() {
        // The id stays within 1..10000 after the first increment. For example, 10000 becomes
        // 10001, which wraps to 1. 0 is only the initial value.
        if (++this.jumpId > 10000) {
            this.jumpId = 1;
        }
    }

    /**
     * @return true if the document is open.
     */
    public synchronized boolean isDocumentOpen() {
        return this.documentOpen;
    }

    /**
     * @return true if the mostRecentLocation value needs to be updated.
     */
    public synchronized boolean isMostRecentDirty() {
        return this.mostRecentDirty;
    }

    public synchronized boolean isPageAreaRenderCancelled() {
        return this.pageAreaRenderCancelled;
    }

    @Override
    public boolean isSearching() {
        return this.searching;
    }

    public synchronized void releasePageTextures() {
        // Release the current texture for each page.
        for (final IPageGroupModel g : this.pageGroupCollection) {
            for (final IPageModel page : g) {
                ((PageModel) page).releaseTexture();
            }
        }
    }

    public synchronized void releaseZoomTextures() {
        // Release the zoom texture for each page.
        for (final IPageGroupModel g : this.pageGroupCollection) {
            for (final IPageModel page : g) {
                ((PageModel) page).releaseZoomTexture();
            }
        }
    }

    /**
     * Current must be reset first, because previous and next are both derived from its page
     * offsets.
     */
    public synchronized void resetPages() {

        final int startId = 0;
        final int startPages = 0;

        // Increment Jump to allow anyone caching the old pages to compare at the active page.
        incrementJumpId();

        // Update the Jump info on the first set of pages.
        this.pagesCurrent.resetPages(jumpId, startPages, startId);
        syncActivePage(pagesCurrent);

        // Update the previous and next sets of pages.
        resetGroupFrom(this.pagesPrevious, this.pagesCurrent, false);
        resetGroupFrom(this.pagesNext, this.pagesCurrent, true);
    }

    /**
     * @param activePage
     *            the activePage to set
     */
    public synchronized void setActivePage(final IPageModel activePage) {
        this.activePage = activePage;
    }

    /**
     * @param contentLayout
     *            the contentLayout to set
     */
    public void setContentLayout(final ReadingEnums.ContentLayoutEnum contentLayout) {
        this.contentLayout = contentLayout;
    }

    /**
     * @param contentOrientation
     *            the contentOrientation to set
     */
    public void setContentOrientation(final ReadingEnums.ContentOrientationEnum contentOrientation) {
        this.contentOrientation = contentOrientation;
    }

    /**
     * @param contentSpread
     *            the contentSpread to set
     */
    public void setContentSpread(final ReadingEnums.ContentSpreadEnum contentSpread) {
        this.contentSpread = contentSpread;
    }

    public synchronized void setDocumentOpen(final boolean value) {
        this.documentOpen = value;
    }

    public void setDocumentType(final ReadingEnums.DocumentType wrapperType, final ReadingEnums.DocumentType newType, final int newVersion) {
        // The document is created before any field is set. If the factory throws, type, version
        // and wrapper type keep their old values.
        this.document = DocumentFactory.create(wrapperType, newType, newVersion);
        this.documentType = newType;
        this.documentVersion = newVersion;
        this.documentWrapperType = wrapperType;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public synchronized void setHadDocumentPageFlow(final boolean hasFlow) {
        this.hadDocumentPageFlow = hasFlow;
    }

    public void setLineHeight(final ReadingEnums.LineHeightEnum lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setMargins(final ReadingEnums.MarginsEnum margins) {
        this.margins = margins;
    }

    public void setMaxZoom(final float value) {
        this.maxZoom = value;
    }

    /**
     * @param metadata
     *            the metadata to set
     */
    public void setMetadata(final ThumbMeta$Metadata metadata) {
        this.metadata = metadata;
    }

    public synchronized void setPageAreaRenderCancelled(final boolean pageAreaRenderCancelled) {
        this.pageAreaRenderCancelled = pageAreaRenderCancelled;
    }

    /**
     * Each group is first reordered for the new flow. Then, if previous now lies on the wrong side
     * of current, the previous and next groups exchange contents. For example, in LeftToRight with
     * previous lower offset 6 and current lower offset 4, they are swapped.
     */
    public synchronized void setPageFlow(final ReadingEnums.PageFlowEnum pageFlow) {
        this.pageFlow = pageFlow;

        // Reorder page 1 and 2 in each group as necessary,
        // in case the page flow dictate a different order.
        syncActivePage(pagesPrevious);
        syncActivePage(pagesCurrent);
        syncActivePage(pagesNext);

        // Detect page flow mismatch and swap next and previous to match current.
        boolean swapGroups = false;
        if (this.pageFlow == ReadingEnums.PageFlowEnum.LeftToRight) {
            if (this.pagesPrevious.getLowerPage().getJumpOffset() > this.pagesCurrent.getLowerPage().getJumpOffset()) {
                swapGroups = true;
            }
        } else if (this.pageFlow == ReadingEnums.PageFlowEnum.RightToLeft) {
            if (this.pagesPrevious.getLowerPage().getJumpOffset() < this.pagesCurrent.getLowerPage().getJumpOffset()) {
                swapGroups = true;
            }
        }
        if (swapGroups) {
            // Copy previous before it is overwritten, so its pages can move to next.
            final PageGroupModel next = new PageGroupModel(this.pagesPrevious);
            this.pagesPrevious.assignPages(this.pagesNext);
            this.pagesNext.assignPages(next);
        }
    }

    /**
     * @param value
     *            the pageLayout to set
     */
    public synchronized void setPageLayout(final IPageLayoutModel value) {
        // When both viewport sizes are non-zero, width and height are forced to the viewport on a
        // new PageLayoutModel, and value itself is not resized. If either size is 0, value is used
        // as given.
        IPageLayoutModel newLayout = value;
        if (this.viewportHeight != 0 && this.viewportWidth != 0) {
            // Force render size to correct sizes.
            final PageLayoutModel temp = new PageLayoutModel(value);
            temp.setWidth(this.viewportWidth);
            temp.setHeight(this.viewportHeight);
            newLayout = temp;
        }
        this.pageLayout.set(newLayout);
        this.pageGroupCollection.setPageLayout(newLayout);
    }

    /**
     * Returns the group rebuilt by the shift, or null when the value is unchanged or the current
     * group has fewer than 2 pages. pageShift is stored even when no shift happens.
     */
    public synchronized IPageGroupModel setPageShift(final ReadingEnums.PageShiftEnum value) {
        IPageGroupModel result = null;
        if (value != this.pageShift) {
            this.pageShift = value;
            // Do the shift immediately if it makes sense to do so.
            if (this.pagesCurrent.count() >= 2) {
                // switching shift mode only applicable when in at least 2 page mode.

                // Shifting backwards.
                if (value == ReadingEnums.PageShiftEnum.On) {
                    result = shiftBackward();
                }
                // Shifting forward.
                else if (value == ReadingEnums.PageShiftEnum.Off) {
                    result = shiftForward();
                }
            }

        }
        return result;
    }

    public void setPageTheme(final PageThemeModel pageTheme) {
        this.pageTheme = pageTheme;
    }

    /**
     * Store the named parameter into the 'parameter' collection.
     */
    public void setParameter(final String name, final String value) {
        // TreeMap keeps names sorted. A null name throws NullPointerException.
        this.parameters.put(name, value);
    }

    public synchronized void setRenderState(final DocumentControllerState$RenderState value) {
        this.renderState = value;
    }

    public void setSearching(final boolean value) {
        this.searching = value;
    }

    /**
     * @param textAlignment
     *            the textAlignment to set
     */
    public void setTextAlignment(final ReadingEnums.TextAlignmentEnum textAlignment) {
        this.textAlignment = textAlignment;
    }

    /**
     * @param totalPageCount
     *            the totalPageCount to set
     */
    public void setTotalPageCount(final double totalPageCount) {
        this.totalPageCount = totalPageCount;
    }

    /**
     * Only affects layouts passed to setPageLayout afterwards. The stored layout is not resized
     * here.
     */
    public void setViewport(final int width, final int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    /**
     * Ripples pages one position backward through all three groups. The page pushed out at the end
     * is reused as the lower page of the leading group, with an offset one below that group's
     * higher page after its reset. For example, a higher offset of 7 gives the inserted page
     * offset 6. Returns the group holding the reused page.
     */
    public synchronized IPageGroupModel shiftBackward() {
        PageGroupModel result;
        if (this.pageFlow == ReadingEnums.PageFlowEnum.LeftToRight) {
            // Shift each page one position back through previous, current and next.
            PageModel page = this.pagesPrevious.shiftBackward(null);
            page = this.pagesCurrent.shiftBackward(page);
            page = this.pagesNext.shiftBackward(page);

            final PageModel left = (PageModel) this.pagesPrevious.getHigherPage();
            final PageModel right = (PageModel) this.pagesPrevious.getLowerPage();

            left.reset();

            // Insert the shifted-out page one offset below the higher page.
            right.assign(page);
            right.reset(left.getJumpId(), left.getJumpOffset() - 1);

            result = this.pagesPrevious;
        } else {
            // Shift each page one position back through next, current and previous.
            PageModel page = this.pagesNext.shiftBackward(null);
            page = this.pagesCurrent.shiftBackward(page);
            page = this.pagesPrevious.shiftBackward(page);

            final PageModel left = (PageModel) this.pagesNext.getHigherPage();
            final PageModel right = (PageModel) this.pagesNext.getLowerPage();

            left.reset();

            // Insert the shifted-out page one offset below the higher page.
            right.assign(page);
            right.reset(left.getJumpId(), left.getJumpOffset() - 1);

            result = this.pagesNext;
        }
        return result;
    }

    /**
     * Mirror of shiftBackward. The page pushed out is reused as the higher page of the leading
     * group, with an offset one above the lower page after its reset. For example, a lower offset
     * of 3 gives 4.
     */
    public synchronized IPageGroupModel shiftForward() {
        PageGroupModel result;
        if (this.pageFlow == ReadingEnums.PageFlowEnum.LeftToRight) {
            // Shift each page one position forward through next, current and previous.
            PageModel page = this.pagesNext.shiftForward(null);
            page = this.pagesCurrent.shiftForward(page);
            page = this.pagesPrevious.shiftForward(page);

            final PageModel left = (PageModel) this.pagesNext.getHigherPage();
            final PageModel right = (PageModel) this.pagesNext.getLowerPage();

            right.reset();

            // Insert the shifted-out page one offset above the lower page.
            left.assign(page);
            left.reset(right.getJumpId(), right.getJumpOffset() + 1);

            result = this.pagesNext;
        } else {
            // Shift each page one position forward through previous, current and next.
            PageModel page = this.pagesPrevious.shiftForward(null);
            page = this.pagesCurrent.shiftForward(page);
            page = this.pagesNext.shiftForward(page);

            final PageModel left = (PageModel) this.pagesPrevious.getHigherPage();
            final PageModel right = (PageModel) this.pagesPrevious.getLowerPage();

            right.reset();

            // Insert the shifted-out page one offset above the lower page.
            left.assign(page);
            left.reset(right.getJumpId(), right.getJumpOffset() + 1);

            result = this.pagesPrevious;
        }
        return result;
    }

    /**
     * Creates the document for the given types and opens it with the stored layout and
     * parameters, retrying for up to 10 seconds while the DRM engine is busy. On success the state
     * takes the document's viewport, page flow (falling back to left-to-right when neither the
     * state nor the document sets one), zoom, metadata, content settings and page count, is
     * marked open, and its current location is set to the serialized location, or for a comic
     * DOTBOOK opened at its first or last page to percent (0 to 100) of the book. Any failure
     * closes the document and gives Unknown.
     */
    public ReaderErrors.DocumentOpenErrors loadDocument(final String fileName, final ReadingEnums.DocumentType documentType,
            final ReadingEnums.DocumentType secondaryDocumentType, final int version, final byte[] serializedLocation,
            final String bookType, final float percent) {
        ReaderErrors.DocumentOpenErrors openResult = ReaderErrors.DocumentOpenErrors.Unknown;
        try {
            final Map parameters;
            final IPageLayoutModel layout;
            synchronized (this) {
                setFileName(fileName);
                setDocumentType(documentType, secondaryDocumentType, version);
                parameters = this.parameters;
                layout = new PageLayoutModel(this.pageLayout);
            }

            for (int i = 0; i < 50; i++) {
                openResult = this.document.open(fileName, layout, parameters);
                if (openResult != ReaderErrors.DocumentOpenErrors.DrmBusy) {
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (final InterruptedException e) {
                    // retry
                }
            }
            if (openResult != ReaderErrors.DocumentOpenErrors.None) {
                return openResult;
            }

            setViewport(this.document.getViewportWidth(), this.document.getViewportHeight());
            setPageLayout(layout);
            ReadingEnums.PageFlowEnum flow = this.document.getPageFlow();
            setHadDocumentPageFlow(flow != ReadingEnums.PageFlowEnum.Auto);
            if (getPageFlow() == ReadingEnums.PageFlowEnum.Auto) {
                setPageFlow(flow == ReadingEnums.PageFlowEnum.Auto ? ReadingEnums.PageFlowEnum.LeftToRight : flow);
            }
            this.document.setPageFlow(getPageFlow());
            setMaxZoom(this.document.getMaxZoom());
            setMetadata(ThumbMeta.metadata(fileName, documentType.getMimeType(), parameters));
            setContentOrientation(this.document.getContentOrientation());
            setContentSpread(this.document.getContentSpread());
            setContentLayout(this.document.getContentLayout());
            setTotalPageCount(this.document.getTotalPageCount());

            ILocationModel lastLocation = this.document.getLocationFromSerialized(serializedLocation);
            final double total = this.document.getTotalPageCount();
            if (secondaryDocumentType == ReadingEnums.DocumentType.DOTBOOK && lastLocation != null && "comic".equals(bookType)
                    && (lastLocation.getPagePosition() == 0 || lastLocation.getPagePosition() >= total - 1) && total > 1) {
                lastLocation = this.document.getLocationFromPagePosition(Math.max(0, Math.round((percent / 100) * total) - 1));
            }
            updateMostRecentLocation(lastLocation);
            setDocumentOpen(true);
        } catch (final Exception e) {
            Logger.e(TAG, Utility.stack2string(e));
            openResult = ReaderErrors.DocumentOpenErrors.Unknown;
            if (this.document != null) {
                this.document.close();
            }
        }
        return openResult;
    }

    /**
     * Closes and destroys the document and marks the state closed.
     */
    public void resetDocument() {
        final IDocument closing;
        synchronized (this) {
            this.documentOpen = false;
            closing = this.document;
        }
        if (closing != null) {
            closing.close();
            closing.destroy();
        }
    }

    /**
     * Installs the populated copy of a page group: each of its pages replaces the state's page
     * with the same jump id and offset. Nothing is installed when the reference group it was
     * populated from has left the state, or for pages a jump has since replaced. The most recent
     * locations are refreshed from the new pages.
     */
    public synchronized void updatePageGroup(final PageGroupModel pages, final PageGroupModel reference) {
        if (reference != null && !hasPages(reference)) {
            return;
        }
        for (final IPageModel page : pages) {
            if (updatePage(page)) {
                if (this.mostRecentDirty && this.mostRecentOffset == page.getJumpOffset()) {
                    updateMostRecentLocation();
                }
                updateMostRecentSyncLocation();
            }
        }
    }

    /**
     * True when the serialized location lies on a page of the current group. False while that
     * group is not completely populated, or when the location cannot be resolved.
     */
    public boolean isVisible(final byte[] serializedLocation) {
        final PageGroupModel current;
        synchronized (this) {
            if (!this.documentOpen || !this.pagesCurrent.isCompletelyPopulated()) {
                return false;
            }
            current = new PageGroupModel(this.pagesCurrent);
        }
        final ILocationModel location = this.document.getLocationFromSerialized(serializedLocation);
        if (location == null) {
            return false;
        }
        for (final IPageModel page : current) {
            if (page.isPopulated() && this.document.isLocationInPage((PageModel) page, location)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the most recently added location, or null when the history is empty.
     */
    public synchronized ILocationModel takePastLocation() {
        ILocationModel result = null;
        if (!this.pastLocations.isEmpty()) {
            result = (ILocationModel) this.pastLocations.remove(this.pastLocations.size() - 1);
        }
        return result;
    }

    /**
     * Rotates the groups one step: forward moves current into previous, next into current, and
     * rebuilds next; backward is the mirror. Returns the rebuilt group, which still needs
     * rendering.
     */
    public synchronized IPageGroupModel turnPage(final boolean forward) {
        PageGroupModel result;
        if (forward) {
            // Save the old 'previous' group.
            final PageGroupModel second = new PageGroupModel(this.pagesPrevious);

            // With two pages per group, a populated page that cannot move further marks the start
            // or end of the book. Its partner page is reset and hidden so the spread shows a
            // single page.
            if (this.pagesCurrent.count() > 1) {
                if (this.pageFlow == ReadingEnums.PageFlowEnum.LeftToRight) {
                    // Deal with the cases where a forward jump would end up on the last page.
                    if (this.pagesNext.getLowerPage().isPopulated() && !this.pagesNext.getLowerPage().canNext()) {
                        ((PageModel) this.pagesNext.getHigherPage()).reset();
                        this.pagesNext.getHigherPage().setHidden(true);
                    }
                    if (this.pagesCurrent.getHigherPage().isPopulated() && !this.pagesCurrent.getHigherPage().canPrevious()) {
                        ((PageModel) this.pagesCurrent.getLowerPage()).reset();
                        this.pagesCurrent.getLowerPage().setHidden(true);
                    }
                } else if (this.pageFlow == ReadingEnums.PageFlowEnum.RightToLeft) {
                    // Deal with the cases where a forward jump would end up on the last page.
                    if (this.pagesNext.getHigherPage().isPopulated() && !this.pagesNext.getHigherPage().canPrevious()) {
                        ((PageModel) this.pagesNext.getLowerPage()).reset();
                        this.pagesNext.getLowerPage().setHidden(true);
                    }
                    if (this.pagesCurrent.getLowerPage().isPopulated() && !this.pagesCurrent.getLowerPage().canNext()) {
                        ((PageModel) this.pagesCurrent.getHigherPage()).reset();
                        this.pagesCurrent.getHigherPage().setHidden(true);
                    }
                }
            }

            // Slide the page info one group to the left (previous).
            this.pagesPrevious.assignPages(this.pagesCurrent);

            // Slide the page info one group to the right (current).
            this.pagesCurrent.assignPages(this.pagesNext);

            // Move the old 'previous' group to the 'next' group.
            this.pagesNext.assignPages(second);

            // Rebuild the 'next' group based on the current.
            resetGroupFrom(this.pagesNext, this.pagesCurrent, true);

            // Returns the rebuilt 'next' group.
            result = this.pagesNext;
        } else {
            // Save the old 'next' group.
            final PageGroupModel second = new PageGroupModel(this.pagesNext);

            if (this.pagesCurrent.count() > 1) {
                if (this.pageFlow == ReadingEnums.PageFlowEnum.LeftToRight) {
                    // Deal with the cases where a backward jump would end up on the first page.
                    if (this.pagesPrevious.getHigherPage().isPopulated() && !this.pagesPrevious.getHigherPage().canPrevious()) {
                        ((PageModel) this.pagesPrevious.getLowerPage()).reset();
                        this.pagesPrevious.getLowerPage().setHidden(true);
                    }
                    if (this.pagesCurrent.getLowerPage().isPopulated() && !this.pagesCurrent.getLowerPage().canNext()) {
                        ((PageModel) this.pagesCurrent.getHigherPage()).reset();
                        this.pagesCurrent.getHigherPage().setHidden(true);
                    }
                } else if (this.pageFlow == ReadingEnums.PageFlowEnum.RightToLeft) {
                    // Deal with the cases where a backward jump would end up on the first page.
                    if (this.pagesPrevious.getLowerPage().isPopulated() && !this.pagesPrevious.getLowerPage().canNext()) {
                        ((PageModel) this.pagesPrevious.getHigherPage()).reset();
                        this.pagesPrevious.getHigherPage().setHidden(true);
                    }
                    if (this.pagesCurrent.getHigherPage().isPopulated() && !this.pagesCurrent.getHigherPage().canPrevious()) {
                        ((PageModel) this.pagesCurrent.getLowerPage()).reset();
                        this.pagesCurrent.getLowerPage().setHidden(true);
                    }
                }
            }

            // Slide the page info one group to the right (next).
            this.pagesNext.assignPages(this.pagesCurrent);

            // Slide the page info one group to the left (current).
            this.pagesCurrent.assignPages(this.pagesPrevious);

            // Move the old 'next' group to the 'previous' group.
            this.pagesPrevious.assignPages(second);

            // Rebuild the 'previous' group based on the current.
            resetGroupFrom(pagesPrevious, pagesCurrent, false);

            // Returns the rebuilt 'previous' group.
            result = this.pagesPrevious;
        }
        return result;
    }

    /**
     * Uses the lower page of the current group unless it is hidden, in which case the higher page
     * is used. Without a serialized locator, only the offset is kept and the dirty flag tells
     * callers the location still needs resolving.
     */
    public synchronized void updateMostRecentLocation() {

        ILocationModel location;
        int offset;

        if (!this.pagesCurrent.getLowerPage().isHidden()) {
            offset = this.pagesCurrent.getLowerPage().getJumpOffset();
            location = this.pagesCurrent.getLowerPage().getLocationStart();
        } else {
            offset = this.pagesCurrent.getHigherPage().getJumpOffset();
            location = this.pagesCurrent.getHigherPage().getLocationStart();
        }

        // Update page locator if it is valid.
        if (location == null || location.getSerialized() == null) {
            this.mostRecentOffset = offset;
            this.mostRecentDirty = true;
        } else {
            this.currentLocation = location;
            this.mostRecentOffset = 0; // Set to zero so it is clear the locator is updated.
            this.mostRecentDirty = false;
        }
    }

    /**
     * Always returns true.
     */
    public synchronized boolean updateMostRecentLocation(final ILocationModel location) {
        this.currentLocation = location;
        this.mostRecentOffset = 0; // Set to zero so it is clear the locator is updated.
        this.mostRecentDirty = false;
        return true;
    }

    public synchronized void updateMostRecentSyncLocation() {

        ILocationModel location;

        if (!this.pagesCurrent.getLowerPage().isHidden()) {
            location = this.pagesCurrent.getLowerPage().getLocationStart();
        } else {
            location = this.pagesCurrent.getHigherPage().getLocationStart();
        }

        // Update page locator if it is valid.
        if (location != null && location.getSerialized() != null) {
            this.syncLocation = location;
        } // Do not bother with the offset.
    }

    /*
     * Return true if the update was valid.
     */
    public synchronized boolean updatePage(final IPageModel page) {
        final boolean isValid = this.pageGroupCollection.updatePage(page);
        return isValid;
    }

    /**
     * Does nothing when the count already matches. Otherwise textures are released before every
     * group is resized, so no texture is kept for the old page count.
     */
    public synchronized void updatePagesVisible(final ReadingEnums.PagesVisibleEnum pve) {
        final int count = pve.getValue();
        if (count != this.pagesCurrent.count()) {
            releasePageTextures();
            this.pagesCurrent.changePageCount(count);
            this.pagesNext.changePageCount(count);
            this.pagesPrevious.changePageCount(count);
        }
    }

}
