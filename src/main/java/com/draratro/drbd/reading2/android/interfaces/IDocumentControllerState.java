/*
 * A read-only view of a document controller, with no setters: file name, position and page count,
 * past locations, viewport, zoom limit, markup, search flag, layout enums, version, metadata and
 * the surrounding page groups.
 */
package com.draratro.drbd.reading2.android.interfaces;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentLayoutEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentOrientationEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentSpreadEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.DocumentType;
import com.draratro.drbd.reading2.android.ReadingEnums.PageFlowEnum;
import com.draratro.drbd.reading2.android.ThumbMeta$Metadata;
import com.draratro.drbd.reading2.android.model.MarkupManager;

import java.util.List;

public interface IDocumentControllerState {

    String getFileName();
    /**
     * The page number and the total are doubles, as IDocument's page count is.
     */
    double getCurrentPageNumber();
    ILocationModel getCurrentLocation();
    double getTotalPageCount();
    List getPastLocations();
    int getViewportWidth();
    int getViewportHeight();
    float getMaxZoom();
    MarkupManager getMarkupManager();
    boolean isSearching();

    ReadingEnums.DocumentType getDocumentType();
    ReadingEnums.ContentLayoutEnum getContentLayout();
    ReadingEnums.PageFlowEnum getPageFlow();
    ReadingEnums.ContentOrientationEnum getContentOrientation();
    ReadingEnums.ContentSpreadEnum getContentSpread();
    boolean hadDocumentPageFlow();
    IPageLayoutModel getPageLayout();
    ILocationModel getSyncLocation();
    int getDocumentVersion();
    ThumbMeta$Metadata getMetadata();

    /**
     * The previous, current and next page groups, each an IPageGroupModel that can be iterated
     * page by page.
     */
    IPageGroupModel getPagesPrevious();
    IPageGroupModel getPagesCurrent();
    IPageGroupModel getPagesNext();
}
