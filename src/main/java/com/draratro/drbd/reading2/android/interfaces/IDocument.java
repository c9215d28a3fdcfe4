/*
 * The operations a document backend offers: opening a file for a page layout, reporting page
 * counts, the table of contents, the viewport and layout enums, filling page models, converting
 * between location forms, rendering, searching, reading text and selecting text. Rendering and
 * searching each have a cancel method.
 */
package com.draratro.drbd.reading2.android.interfaces;

import com.draratro.drbd.reading2.android.ReaderErrors;
import com.draratro.drbd.reading2.android.ReadingEnums;
import android.graphics.RectF;

import com.draratro.drbd.reading2.android.ReaderErrors.DocumentOpenErrors;
import com.draratro.drbd.reading2.android.ReaderErrors.DocumentRenderErrors;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentLayoutEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentOrientationEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentSpreadEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageFlowEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.TextType;
import com.draratro.drbd.reading2.android.graphics.RenderBuffer;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.model.PageModel;
import com.draratro.drbd.reading2.android.model.SearchResultModel;

import java.util.List;
import java.util.Map;

public interface IDocument {

    /**
     * Takes the file path, the layout to paginate for and a map of string options; the result is a
     * DocumentOpenErrors value.
     */
    ReaderErrors.DocumentOpenErrors open(String fileName, IPageLayoutModel pageLayout, Map<String, String> options);
    void setParameter(String key, String value);
    void close();
    void destroy();
    double getTotalPageCount();
    boolean setLayout(IPageLayoutModel pageLayout);
    List getTableOfContents();
    int getViewportWidth();
    int getViewportHeight();

    ReadingEnums.ContentLayoutEnum getContentLayout();
    ReadingEnums.PageFlowEnum getPageFlow();
    ReadingEnums.ContentOrientationEnum getContentOrientation();
    ReadingEnums.ContentSpreadEnum getContentSpread();
    boolean hasLeftRightPages();
    void setPageFlow(ReadingEnums.PageFlowEnum pageFlow);
    float getMaxZoom();
    boolean populatePageElementInfo(PageModel page);
    /**
     * Two ways to fill a page group's navigation info: from a location with an int diff, or from
     * previousPages.
     */
    boolean populatePageNavigationInfo(PageGroupModel pages, ILocationModel location, int diff);
    boolean populatePageNavigationInfo(PageGroupModel pages, IPageGroupModel previousPages);
    boolean needsToGenerateViewCache();
    void generateMoreViewCache();

    /**
     * Three ways to build a location: from a page position, from serialized bytes, or from an
     * intrinsic page number. These are the same three forms ILocationModel exposes.
     */
    ILocationModel getLocationFromPagePosition(double pagePosition);
    ILocationModel getLocationFromSerialized(byte[] buffer);
    ILocationModel getLocationFromIntrinsicPage(int pageNum);
    void updatePageLocation(ILocationModel location);
    void updateMarkupLocation(ILocationModel location);

    /**
     * Both render calls draw into a caller-supplied RenderBuffer and return a DocumentRenderErrors
     * value; the area form adds a rectangle and a zoom.
     */
    ReaderErrors.DocumentRenderErrors renderPage(PageModel page, RenderBuffer buffer);
    ReaderErrors.DocumentRenderErrors renderPageArea(PageModel page, RectF rect, float zoom, RenderBuffer buffer);
    void cancelRender();

    SearchResultModel search(String text, boolean forward, ILocationModel start, ReadingEnums.TextType textType, int before, int after);
    void cancelSearch();

    String getText(ILocationModel location, boolean wrapPreviousText, ReadingEnums.TextType textType, int endCharQty, int startCharQty);

    boolean isLocationInPage(PageModel pageMod, ILocationModel loc);
    public List getTextAreas(PageModel pageMod, ILocationModel locationStart, ILocationModel locationEnd);
    boolean selectText(PageModel pageMod, int startX, int startY, PageModel prevPageMod, ILocationModel locationEnd);
}
