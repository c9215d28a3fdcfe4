/*
 * Markup changes come in add, remove, replace and toggle forms, most with a report flag; search
 * results have add, replace and clear forms without one. Listeners of three kinds are registered
 * together with an Android Handler and unregistered by the listener alone. State reads go through
 * the IDocumentControllerState that getState returns.
 */
package com.draratro.drbd.reading2.android.interfaces;

import android.graphics.RectF;
import android.os.Handler;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.document.DocumentControllerState$RenderState;
import com.draratro.drbd.reading2.android.model.MaskLinkModel;
import com.draratro.drbd.reading2.android.model.PageThemeModel;

import java.util.List;

/**
 * The operations of a document controller: opening and closing a document, paging and jumps,
 * layout and style settings, markup, search and selection, and its listeners. run() starts its
 * document thread.
 */
public interface IDocumentController extends Runnable {

    void addBookmark(IBookmarkModel bookmark, boolean report);

    void addHighlight(IHighlightModel highlight, boolean report);

    void addSearchResult(ISearchResultModel searchResult);

    boolean canTurnBackward();

    boolean canTurnForward();

    void cancelRender(DocumentControllerState$RenderState renderState);

    void clearPages();

    void clearSearchResults();

    void close();

    void destroyPages();

    void emitBeginPreparingBook();

    void emitEndPreparingBook();

    IDocumentControllerState getState();

    boolean hasPreviousJumpLocation();

    /**
     * Replies through the listener rather than with a return value, and takes the location in
     * serialized form.
     */
    void isLocationVisible(byte[] location, ICheckLocationIsVisibleListener listener);

    boolean isOpen();

    boolean isRunning();

    /**
     * There are four jump forms, by intrinsic page, location model, page position or serialized
     * bytes, and each takes an addToPastLocations flag.
     */
    void jumpToIntrinsicPage(int page, boolean addToPastLocations);

    void jumpToLocation(ILocationModel location, boolean addToPastLocations);

    void jumpToPagePosition(double percentage, boolean addToPastLocations);

    void jumpToPreviousLocation();

    void jumpToSerializedLocation(byte[] location, boolean addToPastLocations);

    /**
     * The starting point comes as serialized location bytes together with a completion percentage,
     * alongside primary and secondary document types, a rotation and an override label.
     */
    void open(String path, ReadingEnums.DocumentType documentType, ReadingEnums.DocumentType secondaryDocumentType, int rotation, byte[] serializedLocation, float percentageComplete, String overrideLabel);

    void registerListener(IDocumentStateListener listener, Handler handler);

    void registerListener(IMarkupListener listener, Handler handler);

    void registerListener(ITextSelectionListener listener, Handler handler);

    void releaseZoomTextures();

    void reloadPages();

    void removeBookmark(IBookmarkModel bookmark, boolean report);

    void removeHighlight(IHighlightModel highlight, boolean report);

    void renderPageArea(IPageModel page, RectF pageAreaRect, float highResOverPreviewZoom);

    void replaceBookmarks(List<? extends IBookmarkModel> bookmarks, boolean report);

    void replaceHighlights(List<? extends IHighlightModel> highlights, boolean report);

    void replaceSearchResults(List<? extends ISearchResultModel> results);

    /**
     * Takes raw start and end values, the pages holding each end of the selection, and the
     * location of the first paragraph.
     */
    void selectText(IPageGroupModel selectedPageGroup, IPageModel lowerSelectionPage, int rawSelectionStart, int rawSelectionEnd, IPageModel higherSelectionPage, ILocationModel firstParagraphLocation);

    void setFontScale(int scale);

    void setLineHeight(ReadingEnums.LineHeightEnum lineHeight);

    void setMargins(ReadingEnums.MarginsEnum margins);

    void setPageFlow(ReadingEnums.PageFlowEnum flow);

    /**
     * Unlike the other setters, this one returns a boolean, as IDocument.setLayout does.
     */
    boolean setPageLayout(IPageLayoutModel layout);

    void setPageShift(ReadingEnums.PageShiftEnum pageShift);

    void setPageTheme(PageThemeModel pageTheme);

    void setPagesVisible(ReadingEnums.PagesVisibleEnum paneType);

    void setParameter(String name, String value);

    void setTextAlignment(ReadingEnums.TextAlignmentEnum textAlignment);

    /**
     * The search listener is passed with each call rather than registered, together with the text
     * type, a start book index, a start percent and a result count.
     */
    void startSearch(String query, boolean forward, ILocationModel startLocation, boolean matchDiacritics, ISearchListener searchListener, ReadingEnums.TextType searchType, int startBookIndex, int startPercent, int resultCount);

    void stopSearch();

    /**
     * Returns a boolean, unlike addBookmark and removeBookmark, and needs both the current page
     * and its group.
     */
    boolean toggleBookmark(IPageModel currentPage, IPageGroupModel currentPageGroup, boolean report);

    void toggleMaskLink(MaskLinkModel maskLink);

    void turnPage(boolean forward);

    void unregisterListener(IDocumentStateListener listener);

    void unregisterListener(IMarkupListener listener);

    void unregisterListener(ITextSelectionListener listener);
}
