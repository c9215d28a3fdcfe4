/*
 * Wraps a native document engine behind IDocument. open creates a file stream, then a native
 * document chosen by MIME type, then a navigator built from the page layout; close releases them
 * in reverse order. A page is a PageModel whose native view comes from moving the shared navigator
 * to a location, making a view there and shifting it by a page offset; populatePage and
 * populatePageElementInfo then fill in locations, page numbers, text areas, images, regions and
 * links. Locations cross the interface as serialized bytes in LocationModel and are deserialized
 * into native locations on demand, and text selection, text extraction and search work on spans
 * and character or word iterators over them. getText, getTotalPageCount, isLocationInPage and the
 * populatePageNavigationInfo methods move the shared navigator, so a view made after them starts
 * wherever they left it.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.ReaderErrors;
import com.draratro.drbd.reading2.android.ReadingEnums;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES10;

import com.draratro.drbd.reading2.android.ReaderErrors.DocumentOpenErrors;
import com.draratro.drbd.reading2.android.ReaderErrors.DocumentRenderErrors;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentLayoutEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentOrientationEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentSpreadEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.DocumentType;
import com.draratro.drbd.reading2.android.ReadingEnums.PageFlowEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.TextOrientationEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.TextType;
import com.draratro.drbd.reading2.android.ReadingException;
import com.draratro.drbd.reading2.android.graphics.RenderBuffer;
import com.draratro.drbd.reading2.android.interfaces.IDocument;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageLayoutModel;
import com.draratro.drbd.reading2.android.legacy.Errors;
import com.draratro.drbd.reading2.android.legacy.Errors$CoreException;
import com.draratro.drbd.reading2.android.model.ExternalLinkModel;
import com.draratro.drbd.reading2.android.model.ImageModel;
import com.draratro.drbd.reading2.android.model.InternalLinkModel;
import com.draratro.drbd.reading2.android.model.LocationModel;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.model.PageModel;
import com.draratro.drbd.reading2.android.model.RegionModel;
import com.draratro.drbd.reading2.android.model.SearchResultModel;
import com.draratro.drbd.reading2.android.model.TextSelectionModel;
import com.draratro.drbd.reading2.android.model.TocItem;
import com.draratro.drbd.reading2.android.utils.Logger;
import com.draratro.drbd.reading2.android.utils.StringUtils;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.zennevex.base.ByteArray;
import org.zennevex.base.BytePointer;
import org.zennevex.base.ByteVector;
import org.zennevex.base.IStringVector;
import org.zennevex.base.StringVector;
import org.zennevex.core.data.IRectangleVector;
import org.zennevex.core.data.Irectangle;
import org.zennevex.core.data.RectangleVector;
import org.zennevex.core.data.point;
import org.zennevex.core.data.rectangle;
import org.zennevex.core.document.Idocument;
import org.zennevex.core.document.Ielement;
import org.zennevex.core.document.Iiterator;
import org.zennevex.core.document.Ilocation;
import org.zennevex.core.document.Inavigator;
import org.zennevex.core.document.Ispan;
import org.zennevex.core.document.Itoc_item;
import org.zennevex.core.document.Iview;
import org.zennevex.core.document.document_creator;
import org.zennevex.core.document.error;
import org.zennevex.core.document.layout;
import org.zennevex.core.document.pixelLayout;
import org.zennevex.core.io.caps;
import org.zennevex.core.utility.file_stream;
import org.zennevex.core.utility.texture_surface;

/**
 * Document implementation which uses RMSDK for core functions
 *
 * Documents are for cores what Controllers are for MVC. They know how to operate the corresponding core library
 * to manipulate a document page.
 */
public class RMSDKDocument implements IDocument {

    /**
     * Tag passed to every Logger and Errors.check call in this class.
     */
    private static String logTag = RMSDKDocument.class.getSimpleName();

    /**
     * Native document created by open from mimeDocumentType; it is null before open and after
     * close, and most methods dereference it without a check, so they need an open document.
     */
    protected Idocument nativeDocument;
    /**
     * Navigator created by the first successful setLayout and reconfigured by later ones; several
     * methods move it with go, so its position is state shared across calls.
     */
    protected Inavigator navigator;

    /**
     * Layout last accepted by setLayout, stored only when the navigator was created or
     * reconfigured successfully.
     */
    protected IPageLayoutModel pageLayout;
    /**
     * Page flow set through setPageFlow; while it is null, getPageFlow derives a flow from the
     * document's bindingDirection parameter.
     */
    protected ReadingEnums.PageFlowEnum pageFlow;
    /**
     * Picks EPUB- or PDF-specific behavior here (tap point clamping, viewport size, left/right
     * pages, open error mapping), while mimeDocumentType picks which native document open creates.
     */
    protected ReadingEnums.DocumentType documentType;
    protected ReadingEnums.DocumentType mimeDocumentType;

    /**
     * Word boundary finder for tap selection; open creates it with the Japanese locale only on its
     * success path, so findWordSelection needs a successfully opened document.
     */
    private BreakIterator wordBreaker;
    /**
     * Cached result of getTotalPageCount; -1 means not yet computed, and setLayout resets it
     * because the page count depends on the layout.
     */
    private double cachedTotalPageCount;
    /**
     * Stream the native document reads from; this object owns it and releases it in close or in
     * any failed step of open.
     */
    private file_stream fileStream;


    /**
     * Constructor
     *
     * @param mimeType Document mime type
     * @param primaryType Rendering relates to how a document is displayed
     */
    public RMSDKDocument(ReadingEnums.DocumentType mimeType, ReadingEnums.DocumentType primaryType) {
        documentType = primaryType;
        mimeDocumentType = mimeType;
        // -1 marks the page count as not yet computed; nothing native exists until open is called.
        cachedTotalPageCount = -1;
    }

    /**
     * Find word selection at point
     *
     * @param pageModel Page model
     * @param x X coordinate
     * @param y Y coordinate
     * @return Word selection or null
     */
    private RMSDKDocument$WordSelection findWordSelection(PageModel pageModel, int x, int y) {
        // Finds the word under a tap: the point is snapped into the text area the page's selection
        // model returns for it, located in the native view, turned into a character offset within
        // the view's text, and widened to word boundaries with wordBreaker. The word's start and
        // end are then rebuilt as native locations with a character iterator from the view start.
        // Returns null when there is no text area, the view holds no text, no boundary is found,
        // or the word is empty or only whitespace.
        RMSDKDocument$WordSelection wordSelection = null;

        Iview view = pageModel.getNativeView();
        TextSelectionModel textSelectionModel = pageModel.getTextSelection();

        // Find area within x and y point
        RectF area = textSelectionModel.getTextArea(x, y, Float.MAX_VALUE);

        Point point = null;

        if (area == null) {
            point = null;
        } else {
            if (this.documentType == ReadingEnums.DocumentType.EPUB) {
                // If height is less than width the text is horizontal, else the text is vertical

                if (area.height() < area.width()) {
                    // Horizontal line (wider than tall): x is kept inside the area but at most 2
                    // pixels left of its right edge, and y moves to the vertical middle; e.g. area
                    // left 10, right 100, top 40, bottom 60 with a tap at (150, 45) gives (98,
                    // 50).
                    x = x < area.left ? ((int) area.left) : (x > (area.right - 2) ? ((int) area.right) - 2 : x);
                    y = (int) (area.bottom + area.top) / 2;
                } else {
                    // Vertical line (taller than wide, or square): x moves to the horizontal
                    // middle and y is clamped between the area's top and bottom.
                    x = (int) (area.left + area.right) / 2;
                    y = y < area.top ? ((int) area.top) : (y > area.bottom ? ((int) area.bottom) : y);
                }

            } else if (this.documentType == ReadingEnums.DocumentType.PDF) {
                // PDF clamps both coordinates into the area; document types other than EPUB and
                // PDF keep the tap point unchanged.
                x = x < area.left ? ((int) area.left) : (x > area.right ? ((int) area.right) : x);
                y = y < area.top ? ((int) area.top) : (y > area.bottom ? ((int) area.bottom) : y);
            }
            point = new Point(x, y);
        }

        // A null area leaves point null, so no location is looked up and the method returns null.
        Ilocation location = point == null ? null : pageModel.getNativeView().locate(new point(point.x, point.y));

        if (location != null) {
            Ilocation viewBegin = view.begin();
            Ilocation viewEnd = view.end();

            try {
                // The length of the text from view start to the tapped location is that location's
                // character offset within the whole view text read below.
                Ispan span = this.nativeDocument.make_span(viewBegin, location);
                long locationOffset = span.text().length();

                span.release();

                span = this.nativeDocument.make_span(location, viewEnd);
                long endOffset = span.text().length();
                span.release();

                // No text on either side of the location means the view has no text to take a word
                // from.
                if (endOffset + locationOffset == 0)
                    return wordSelection;

                span = this.nativeDocument.make_span(viewBegin, viewEnd);
                String text = span.text();
                span.release();

                // For word selection need to be aware of breaks in view spanning multiple lines
                this.wordBreaker.setText(text);
                // following gives the first boundary after the offset and previous steps back to
                // the boundary at or before it, so the word is [endPos, startPos); e.g. view text
                // "ab cd" with offset 3 has boundaries 0, 2, 3, 5, giving endPos 3 and startPos 5,
                // the word "cd".
                int startPos = this.wordBreaker.following((int) locationOffset);
                int endPos = this.wordBreaker.previous();

                // An offset at or past the last boundary makes following return DONE, and no word
                // is selected.
                if (endPos == BreakIterator.DONE || startPos == BreakIterator.DONE)
                    return wordSelection;

                // The iterator starts at view begin, steps endPos characters to the word start,
                // then startPos - endPos more to its end, so each iterator step is taken to match
                // one character of the span text the offsets came from.
                Iiterator it = this.nativeDocument.make_iterator("character", viewBegin);
                it.next(endPos);
                Ilocation start = it.locate();
                it.next(startPos - endPos);
                Ilocation end = it.locate();
                it.release();

                span = this.nativeDocument.make_span(start, end);
                text = span == null ? null : span.text();
                if (span != null)
                    span.release();

                // Boundaries around a run of spaces give blank text, which is not treated as a
                // word.
                if (StringUtils.isNullOrEmptyOrWhitespace(text))
                    return wordSelection;

                wordSelection = new RMSDKDocument$WordSelection(this, (byte) 0);
                wordSelection.start = start;
                wordSelection.end = end;

            } finally {
                // Runs on every exit, including the early returns above, so the tapped location
                // and the view ends are always released; start and end are handed to the caller
                // inside the WordSelection.
                location.release();
                if (viewBegin != null)
                    viewBegin.release();
                if (viewEnd != null)
                    viewEnd.release();
            }
        }

        return wordSelection;
    }

    /**
     * Convert core TOC item into TocItem
     *
     * @param item Core TOC item
     * @return TocItem
     */
    private TocItem createTocItem(Itoc_item item) {

        // Copies the name and converts the item's location into a LocationModel; the native
        // location is released here while the caller keeps ownership of item, and an item without
        // a location gets a null location model.
        TocItem tocItem = new TocItem();
        tocItem.setName(item.name());

        Ilocation location = item.locate();
        LocationModel locationModel = createLocationModel(location);
        tocItem.setLocation(locationModel);

        if (location != null) {
            location.release();
        }

        return tocItem;
    }

    /**
     * Collect text areas between start and end locations of the specified page model
     *
     * @param pageModel Page model
     * @param start Start location
     * @param end End location
     * @return Text areas
     */
    private static List collectTextAreas(PageModel pageModel, Ilocation start, Ilocation end) {
        // Asks the native view for the rectangles covering the text between start and end and
        // copies them into RectF in the order the view returns them; a null page or a page without
        // a view is logged and yields an empty list, never null.
        List result = new ArrayList();

        if (pageModel == null)
            Logger.e(RMSDKDocument.logTag, "Unable to get text areas, page model is null");
        else {
            Iview nativeView = pageModel.getNativeView();

            if (nativeView == null)
                Logger.e(RMSDKDocument.logTag, "Unable to get text areas, page model is not populated");
            else {

                IRectangleVector rect_vector = new RectangleVector();
                nativeView.area(rect_vector, start, end);

                for (int j = 0; j < rect_vector.size(); j++) {
                    Irectangle r = rect_vector.at(j);
                    result.add(new RectF(r.left(), r.top(), r.right(), r.bottom()));
                }

            }
        }

        return result;
    }

    /**
     * Get all element areas for the specified element
     *
     * @param element Element
     * @return Element areas
     */
    private static List getElementAreas(Ielement element) {
        // Copies an element's rectangles into RectF objects; a null element is logged and gives an
        // empty list.
        List output = new ArrayList();

        if (element == null)
            Logger.e(RMSDKDocument.logTag, "Unable to get element areas, element is null");
        else {
            IRectangleVector rect_vector = new RectangleVector();
            element.area(rect_vector);

            for (int i = 0; i < rect_vector.size(); i++) {
                Irectangle r = rect_vector.at(i);
                output.add(new RectF(r.left(), r.top(), r.right(), r.bottom()));
            }
        }

        return output;
    }

    /**
     * Populate TOC children of the tocItemParent using native tocItem information
     *
     * @param tocItemParent TOC model item
     * @param tocItem Native TOC item
     */
    private void populateTocChildren(TocItem tocItemParent, Itoc_item tocItem) throws ReadingException {
        // Adds the children of a native TOC item under tocItemParent depth first: each child is
        // converted, recursed into, then released. A null item, a non-positive count, or a core
        // error pending after count() ends the call with no children added.
        if (tocItem == null)
            return;

        int childCount = 0;

        try {
            childCount = (int) tocItem.count();
            // Errors.check throws when the native call just made left an error behind, which is
            // how a failed count is detected.
            Errors.check(RMSDKDocument.logTag);

            if (childCount <= 0)
                return;

        } catch (Errors$CoreException e) {
            return;
        }

        for (int c = 0; c < childCount; c++) {
            Itoc_item item = tocItem.get(c);

            if (item != null) {
                TocItem childItem = createTocItem(item);
                tocItemParent.getChildren().add(childItem);
                // The recursion runs before release because the child item is still needed to read
                // its own children.
                populateTocChildren(childItem, item);
                item.release();
            }
        }
    }

    /**
     * Select text between start and end locations of the specified page
     *
     * @param pageModel Page Model to operate on
     * @param textSelectionModel Selection model to update
     * @param start Selection start location
     * @param end Selection end location
     *
     * @return Return true if selection is valid and non empty
     */
    private boolean selectTextRange(PageModel pageModel, TextSelectionModel textSelectionModel, Ilocation start, Ilocation end) {

        // Orders the two locations, collects the text areas between them and fills the selection
        // model with areas, handle points, selected text and start/end locations. The model is
        // cleared first, so a false result (no text area in the range) leaves only the orientation
        // and the empty area list set.
        boolean result = true;
        textSelectionModel.clear();

        // flipped means the given start lies after the given end; location becomes the later point
        // and location2 the earlier one, so the span and the area query always run forward.
        boolean flipped = start.compare(end) > 0 ? true : false;
        Ilocation location = flipped ? start : end;
        Ilocation location2 = flipped ? end : start;

        ReadingEnums.PageFlowEnum pageFlow = this.getPageFlow();
        // Only LeftToRight flow counts as horizontal text; RightToLeft and Auto are both treated
        // as vertical.
        textSelectionModel.setTextOrientation(pageFlow == ReadingEnums.PageFlowEnum.LeftToRight ? ReadingEnums.TextOrientationEnum.Horizontal : ReadingEnums.TextOrientationEnum.Vertical);

        List textAreas = collectTextAreas(pageModel, location2, location);
        textSelectionModel.setSelectedTextAreas(textAreas);

        if (textAreas.isEmpty())
            result = false;
        else {

            RectF areaFirst = (RectF) textAreas.get(0);
            RectF areaLast = (RectF) textAreas.get(textAreas.size() - 1);

            // Handles go at the top-left of the first area and bottom-right of the last for
            // left-to-right flow, and at the top-right of the first and bottom-left of the last
            // otherwise.
            if (pageFlow == ReadingEnums.PageFlowEnum.LeftToRight) {
                textSelectionModel.setStartPoint(new PointF(areaFirst.left, areaFirst.top));
                textSelectionModel.setEndPoint(new PointF(areaLast.right, areaLast.bottom));
            } else {
                textSelectionModel.setStartPoint(new PointF(areaFirst.right, areaFirst.top));
                textSelectionModel.setEndPoint(new PointF(areaLast.left, areaLast.bottom));
            }

            Ispan span = this.nativeDocument.make_span(location2, location);
            if (span != null) {
                textSelectionModel.setSelectedText(span.text());
                span.release();
            }

            textSelectionModel.setStartLocation(createLocationModel(location2));
            textSelectionModel.setEndLocation(createLocationModel(location));
            textSelectionModel.setFlipped(flipped);
        }
        return result;

    }

    /**
     * Get clamped page position for the specified location. Positions above 999999 or below 0 are treated as 0.
     *
     * @param lp Location
     * @return Clamped page position
     */
    private static double getClampedPagePosition(Ilocation lp) {
        // Reads the native page position; a null location, a negative value or one above 999999
        // all give 0, e.g. -1.0 and 1e7 both become 0.0 while 12.5 stays 12.5.
        double pagePosition = 0.0;
        if (lp != null) {

            double position = lp.page_position();
            if ((position > 999999.0) || ((position < 0.0) == true))
                position = 0.0;
            pagePosition = position;
        }
        return pagePosition;
    }


    /**
     * Get regions in the currently populated view of the PageModel
     */
    private static List getRegions(Iview view) {
        // Counts the view's elements tagged "region" and builds one RegionModel per element
        // holding its rectangles; null elements are skipped and each element is released after
        // copying.
        List list = new ArrayList();
        IStringVector tags = new StringVector();
        tags.push_back("region");

        long count = view.count_elements(tags);
        for (long i = 0; i < count; i++) {
            Ielement element = view.get_element(tags, i);

            if (element != null) {
                RegionModel regionModel = new RegionModel();

                List images = getElementAreas(element);
                regionModel.setAreas(images);
                list.add(regionModel);

                element.release();
            }
        }
        return list;
    }

    /**
     * Get internal link areas in the currently populated view of the PageModel
     */
    private List getInternalLinks(Iview view) {
        // Same tag query for "internal_link"; each link keeps its target as a serialized
        // LocationModel plus its rectangles, and the native location and element are released
        // afterwards.
        List list = new ArrayList();
        IStringVector tags = new StringVector();
        tags.push_back("internal_link");

        long count = view.count_elements(tags);
        for (long i = 0; i < count; i++) {
            Ielement element = view.get_element(tags, i);

            if (element != null) {
                InternalLinkModel linkModel = new InternalLinkModel();

                Ilocation location = element.get_location();
                LocationModel locationModel = createLocationModel(location);
                linkModel.setLocation(locationModel);

                List areas = getElementAreas(element);
                linkModel.setAreas(areas);

                list.add(linkModel);

                location.release();
                element.release();
            }
        }
        return list;
    }

    /**
     * Get external link areas in the currently populated view of the PageModel
     */
    private static List getExternalLinks(Iview view) {
        // External links keep the element's URL string and its rectangles; the element is released
        // once both are copied.
        List list = new ArrayList();
        IStringVector tags = new StringVector();
        tags.push_back("external_link");

        long count = view.count_elements(tags);
        for (long i = 0; i < count; i++) {
            Ielement element = view.get_element(tags, i);
            if (element != null) {
                ExternalLinkModel urlModel = new ExternalLinkModel();
                urlModel.setUrl(element.url());

                List areas = getElementAreas(element);
                urlModel.setAreas(areas);

                list.add(urlModel);
                element.release();
            }
        }

        return list;
    }


    /**
     * Transforms rectangles into another rectangles so that they don't overlap any more
     *
     * @param source Source list of rectangles
     * @return Transformed list of rectangles which don't overlap
     */
    public static List removeOverlap(List source) {
        // Splits rectangles into non-overlapping cells of a grid built from every distinct edge
        // coordinate, so the covered region stays the same but no point is covered twice. A list
        // with fewer than two entries is returned as the same list object.
        List result;

        if (source.size() < 2) {
            result = source;
        } else {

            // Sort and generate vector of x coordinates and vector of y coordinates
            TreeSet xSet = new TreeSet();
            TreeSet ySet = new TreeSet();

            Iterator areas = source.iterator();
            while (areas.hasNext()) {
                RectF area = (RectF) areas.next();
                xSet.add(area.left);
                xSet.add(area.right);
                ySet.add(area.top);
                ySet.add(area.bottom);
            }

            // Generate grid
            boolean[][] grid = new boolean[ySet.size()][xSet.size()];
            // grid[row][col] stands for the cell between yCoordinates row and row+1 and
            // xCoordinates col and col+1; the last row and column have no coordinate beyond them
            // and are never marked.
            for (boolean[] row : grid)
                Arrays.fill(row, false);

            // Create vectors out of xSet and ySet to allow random access
            ArrayList xCoordinates = new ArrayList(xSet);
            ArrayList yCoordinates = new ArrayList(ySet);

            // Mark elements in grid (x, y) where the element is in specified rectangle
            areas = source.iterator();
            while (areas.hasNext()) {
                RectF area = (RectF) areas.next();

                // Rect_target_left and top must be less than right and bottom
                int xLeftIndex = xCoordinates.indexOf(area.left);
                // indexOf finds each edge in the sorted coordinate lists by Float equality; a
                // rectangle whose left is not less than its right, or top not less than bottom,
                // marks no cell. Example: (0,0,10,10) and (5,5,15,15) give {0,5,10,15} on both
                // axes; the first marks rows 0-1 by columns 0-1, the second rows 1-2 by columns
                // 1-2.
                int xRightIndex = xCoordinates.indexOf(area.right);
                int yTopIndex = yCoordinates.indexOf(area.top);
                int yBottomIndex = yCoordinates.indexOf(area.bottom);

                for (int y = yTopIndex; y < yBottomIndex; y++) {
                    for (int x = xLeftIndex; x < xRightIndex; x++) {
                        grid[y][x] = true;
                    }
                }
            }

            // Scan through grid and turn the marked elements into new rectangles
            List newAreas = new ArrayList();
            // Each marked cell becomes its own rectangle and adjacent cells are not merged, so the
            // example above yields seven 5 by 5 rectangles (area 175), with the shared cell from 5
            // to 10 emitted once.
            for (int y = 0; y < grid.length - 1; y++) {
                for (int x = 0; x < grid[y].length - 1; x++) {
                    if (grid[y][x]) {
                        RectF newArea = new RectF((Float) xCoordinates.get(x), (Float) yCoordinates.get(y), (Float) xCoordinates.get(x + 1), (Float) yCoordinates.get(y + 1));
                        newAreas.add(newArea);
                    }
                }
            }

            result = newAreas;
        }

        return result;
    }

    /**
     * Allow descendants to override via this method if they actually support viewport width modification
     *
     * @param view View
     * @return Width
     */
    protected int getViewportWidthFor(Iview view) {
        // Width of 0 by default; populatePage passes this value to setViewportSize for EPUB pages.
        return 0;
    }

    /**
     * Convert an instance of ILocationModel into instance of native Ilocation
     *
     * @param locationModel Location model
     * @return Ilocation corresponding to the specified location model
     */
    protected final Ilocation locationFromModel(ILocationModel locationModel) {
        // A null model gives null; otherwise the model's serialized bytes are deserialized, and
        // the caller owns and must release the returned location.
        return locationModel == null ? null : this.deserializeLocation(locationModel.getSerialized());
    }

    /**
     * Convert an serialized byte array location into instance of native Ilocation
     *
     * @param serializedLocation Serialized location
     * @return Ilocation location corresponding to the specified serialized location
     */
    protected final Ilocation deserializeLocation(byte[] serializedLocation) {
        // Needs an open document; null bytes give null without touching it.
        return serializedLocation != null ? nativeDocument.deserialize(ByteArray.byteVector(serializedLocation)) : null;
    }

    /**
     * Fills a page from its stored native view: first/last flags and the next/previous permissions
     * derived from them, page number and total, start and end LocationModels, and for EPUB the
     * viewport size. A page with no view is marked hidden and false is returned.
     */
    protected final boolean populatePage(PageModel pageModel) {
        boolean result = false;

        Iview iview = pageModel.getNativeView();

        if (iview == null) {
            pageModel.setHidden(true);
            Logger.e(RMSDKDocument.logTag, "Unable to populate, page is not populated");
        } else {

            boolean isFirstPage = iview.is_first_view();
            boolean isLastPage = iview.is_last_view();

            pageModel.setFirstPage(isFirstPage);
            pageModel.setLastPage(isLastPage);

            pageModel.setCanNext(!isLastPage);
            pageModel.setCanPrevious(!isFirstPage);

            Ilocation loc = iview.begin();
            if (loc != null) {
                LocationModel lm = createLocationModel(loc);
                // The page number is the intrinsic page of the view's first location, floor(page
                // position) + 1.
                pageModel.setPageNumber(lm.getIntrinsicPage());
                // On the first call after open or a layout change getTotalPageCount moves the
                // navigator; the page's own view was made earlier and stays as it is.
                pageModel.setPagesTotal((int) Math.round(getTotalPageCount()));
                pageModel.setLocationStart(lm);
                loc.release();
            }

            loc = iview.end();
            if (loc != null) {
                LocationModel lm = createLocationModel(loc);
                pageModel.setLocationEnd(lm);
                loc.release();
            }

            // Viewport size is only set for EPUB documents
            if (this.documentType == ReadingEnums.DocumentType.EPUB) {
                pageModel.setViewportSize(this.getViewportWidthFor(iview), this.getViewportHeightFor(iview));
            }

            pageModel.setPopulated(true);
            result = true;
        }

        return result;
    }

    protected final boolean jumpToLocation(Ilocation location) {
        // Moves the shared navigator; views made afterwards with make_view start at this location.
        return this.navigator.go(location);
    }

    /**
     * Allow descendants to override via this method if they actually support viewport height modification
     *
     * @param view View
     * @return height
     */
    protected int getViewportHeightFor(Iview view) {
        // Height of 0 by default; used together with getViewportWidthFor for EPUB pages.
        return 0;
    }

    /**
     * Serializes a native location and pairs the bytes with its clamped page position and an
     * intrinsic page of floor(position) + 1, e.g. position 4.7 gives page 5 and position 0 gives
     * page 1. A null location gives null, and the location is not released here.
     */
    protected final LocationModel createLocationModel(Ilocation location) {
        LocationModel locationModel = null;

        if (location != null) {
            byte[] locationBuffer;
            if (location == null) {
                locationBuffer = null;
            } else {
                ByteVector vector = new ByteVector();
                nativeDocument.serialize(vector, location);
                locationBuffer = ByteArray.byteArray(vector);
            }

            if (locationBuffer != null) {

                double page_position = getClampedPagePosition(location);
                int intrinsicPage = (int) Math.floor(page_position) + 1;
                locationModel = new LocationModel(locationBuffer, page_position, intrinsicPage);
            }
        }

        return locationModel;
    }

    @Override
    public void cancelRender() {
        // Asks the native document to stop a render in progress; does nothing when no document is
        // open.
        if (nativeDocument != null)
            nativeDocument.abort_render();
    }

    @Override
    public void cancelSearch() {
        // Asks the native document to stop a search in progress; does nothing when no document is
        // open.
        if (nativeDocument != null)
            nativeDocument.abort_find();
    }

    @Override
    public void close() {
        // Releases navigator, then document, then file stream, the reverse of how open creates
        // them, and nulls each one so a second close does nothing.
        if (this.navigator != null) {
            this.navigator.release();
            this.navigator = null;
        }

        if (nativeDocument != null) {
            nativeDocument.release();
            nativeDocument = null;
        }

        if (this.fileStream != null) {
            this.fileStream.release();
            this.fileStream = null;
        }

        Logger.v(RMSDKDocument.logTag, "close");
    }

    @Override
    public void destroy() {
        // open reads mimeDocumentType, which is cleared here, so the instance cannot be opened
        // again after destroy.
        this.close();
        this.wordBreaker = null;
        this.documentType = null;
        this.mimeDocumentType = null;
    }

    /**
     * No view cache is kept, so there is nothing to generate, matching needsToGenerateViewCache
     * returning false.
     */
    @Override
    public void generateMoreViewCache() { }

    /**
     * Fixed answers whatever the document type: reflowable layout, no fixed orientation, automatic
     * spread.
     */
    @Override
    public ReadingEnums.ContentLayoutEnum getContentLayout() {
        return ReadingEnums.ContentLayoutEnum.Reflow;
    }

    @Override
    public ReadingEnums.ContentOrientationEnum getContentOrientation() {
        return ReadingEnums.ContentOrientationEnum.None;
    }

    @Override
    public ReadingEnums.ContentSpreadEnum getContentSpread() {
        return ReadingEnums.ContentSpreadEnum.Auto;
    }

    @Override
    public ILocationModel getLocationFromIntrinsicPage(int intrinsicPage) {
        // Intrinsic pages count from 1 and page positions from 0; pages below 1 are raised to 1,
        // so 0 or -3 give position 0 while page 7 gives position 6.
        if (intrinsicPage-1 < 0)  intrinsicPage = 1;

        return getLocationFromPagePosition(intrinsicPage - 1);
    }

    @Override
    public ILocationModel getLocationFromPagePosition(double pagePosition) {
        ILocationModel locationModel = null;

        // A "page" iterator made from a null location starts at the document start and steps whole
        // pages, so position 2.9 moves 2 pages forward.
        Iiterator pagePseudoIterator = this.nativeDocument.make_iterator("page", null);
        if (pagePseudoIterator != null) {
            pagePseudoIterator.next((long) Math.floor(pagePosition));

            Ilocation lp = pagePseudoIterator.locate();
            pagePseudoIterator.release();

            if (lp != null) {
                locationModel = createLocationModel(lp);
                lp.release();
            }
        }
        return locationModel;
    }

    @Override
    public ILocationModel getLocationFromSerialized(byte[] serializedData) {
        ILocationModel locationModel = null;

        // Missing serialized data stands for the start of the document, page position 0.
        if (serializedData == null)
            locationModel = getLocationFromPagePosition(0.0);
        else {
            Ilocation lp = this.deserializeLocation(serializedData);
            if (lp != null) {
                locationModel = createLocationModel(lp);
                lp.release();
            }
        }
        return locationModel;
    }

    @Override
    public float getMaxZoom() {
        return 4.f;
    }

    @Override
    public ReadingEnums.PageFlowEnum getPageFlow() {
        // bindingDirection "left" maps to RightToLeft, "right" to LeftToRight, and anything else,
        // including a missing parameter, to Auto.
        ReadingEnums.PageFlowEnum pageFlow;
        // A page flow set explicitly takes precedence over the document's bindingDirection
        // parameter.
        if (this.pageFlow != null)
            pageFlow = this.pageFlow;
        else {
            String binding_direction = this.nativeDocument.get_parameter("bindingDirection");
            if (binding_direction != null && binding_direction.equals("left"))
                pageFlow = ReadingEnums.PageFlowEnum.RightToLeft;
            else if (binding_direction != null && binding_direction.equals("right"))
                pageFlow = ReadingEnums.PageFlowEnum.LeftToRight;
            else
                pageFlow = ReadingEnums.PageFlowEnum.Auto;
        }
        return pageFlow;
    }

    @Override
    public List getTableOfContents() {
        // Builds the top-level TOC list from the native root, filling each item's subtree before
        // adding it. A missing root, or a core error after fetching the root or its count, returns
        // an empty list; a first-level item that is null or leaves an error is skipped.
        List tocItems = new ArrayList();

        Itoc_item rootTocItem = this.nativeDocument.toc_root();
        if (rootTocItem != null) {
            try {
                Errors.check(RMSDKDocument.logTag);
            } catch (Errors$CoreException e) {
                return tocItems;
            }

            int tocItemsFirstLevelCount = (int) rootTocItem.count();
            try {
                Errors.check(RMSDKDocument.logTag);
            } catch (Errors$CoreException e) {
                return tocItems;
            }

            // Add all first level items to the list
            for (int i = 0; i < tocItemsFirstLevelCount; i++) {
                Itoc_item nativeTocItem = rootTocItem.get(i);
                if (nativeTocItem == null)
                    continue;

                try {
                    Errors.check(RMSDKDocument.logTag);
                } catch (Errors$CoreException e) {
                    continue;
                }

                TocItem tocItem = createTocItem(nativeTocItem);
                try {
                    // A ReadingException from the subtree is ignored, and the item is still added
                    // with the children collected so far.
                    populateTocChildren(tocItem, nativeTocItem);
                } catch (ReadingException e) {
                }

                nativeTocItem.release();
                if (tocItem != null)
                    tocItems.add(tocItem);
            }
        }

        return tocItems;
    }

    @Override
    public String getText(ILocationModel locationModel, boolean doSeek, ReadingEnums.TextType textType,
                          int lengthBefore, int lengthAfter) {
        // Returns the text around a location, from lengthBefore units back to lengthAfter units
        // forward, counted in words when textType is Word and in characters otherwise. With doSeek
        // the location is replaced by the start of the view the navigator makes for it, which
        // moves the navigator. Returns null for a null or undeserializable model or when no view
        // or span can be made.
        String text = null;

        if (locationModel == null)
            text = null;
        else {
            Ilocation location = this.locationFromModel(locationModel);
            if (location == null)
                text = null;
            else {

                if (doSeek) {
                    this.navigator.go(location);
                    // The deserialized location is released once the navigator has used it and is
                    // replaced by the view's begin location, which this method then owns.
                    location.release();

                    Iview view = this.navigator.make_view();
                    if (view == null)
                        return null;

                    location = view.begin();
                    view.release();
                    if (location == null)
                        return null;
                }

                // endLocation becomes the backward end of the range and startLocation the forward
                // end; each stays equal to location when its length is 0 or less or no iterator
                // can be made, e.g. lengthBefore 2 with lengthAfter 0 gives the two units before
                // location up to location.
                Ilocation endLocation = location;
                String seekDirection;

                if (textType == ReadingEnums.TextType.Word)
                    seekDirection = "word";
                else
                    seekDirection = "character";

                if (lengthBefore > 0) {
                    Iiterator iterator = this.nativeDocument.make_iterator(seekDirection, location);
                    if (iterator != null) {
                        iterator.next(-lengthBefore);
                        endLocation = iterator.locate();
                        iterator.release();
                    }
                }

                Ilocation startLocation = location;
                if (lengthAfter > 0) {
                    Iiterator iterator = this.nativeDocument.make_iterator(seekDirection, location);
                    if (iterator != null) {
                        iterator.next(lengthAfter);
                        startLocation = iterator.locate();
                        iterator.release();
                    }
                }

                if (endLocation != null && startLocation != null) {

                    Ispan textSpan = this.nativeDocument.make_span(endLocation, startLocation);
                    if (textSpan != null) {
                        text = textSpan.text();
                        textSpan.release();
                    }
                }

                // The identity checks keep location from being released twice when a side was not
                // moved.
                if (endLocation != null && endLocation != location)
                    endLocation.release();

                if (startLocation != null && startLocation != location)
                    startLocation.release();

                location.release();
            }
        }

        return text;
    }

    @Override
    public List getTextAreas(PageModel pageModel, ILocationModel start, ILocationModel end) {
        // Returns null, not an empty list, when either location cannot be deserialized; otherwise
        // the areas come from collectTextAreas and both locations are released.
        Ilocation l_start = this.locationFromModel(start);
        Ilocation l_end = this.locationFromModel(end);

        if (l_start == null || l_end == null)
            return null;

        List list = collectTextAreas(pageModel, l_start, l_end);

        l_start.release();
        l_end.release();

        return list;
    }

    @Override
    public double getTotalPageCount() {
        // The first call after open or a layout change moves the navigator to the document end,
        // takes the page position of the last view's end, and falls back to the end location's own
        // position when that is 0; the value is rounded up and cached, e.g. 211.4 becomes 212.
        // Later calls return the cache until setLayout clears it.
        if (this.cachedTotalPageCount == -1) {
            double pageCount = 0;
            Ilocation lastLocation = this.nativeDocument.end();

            if (lastLocation != null) {
                this.navigator.go(lastLocation);
                Iview view = this.navigator.make_view();
                if (view != null) {
                    Ilocation viewEnd = view.end();
                    if (viewEnd != null) {
                        pageCount = getClampedPagePosition(viewEnd);
                        viewEnd.release();
                    }
                    view.release();
                }

                if (pageCount == 0) {
                    pageCount = getClampedPagePosition(lastLocation);
                }

                lastLocation.release();
            }

            // With no document end location pageCount stays 0 and 0 is cached.
            this.cachedTotalPageCount = Math.ceil(pageCount);

        }
        return this.cachedTotalPageCount;
    }

    @Override
    public int getViewportHeight() {
        // Always 0 in this class, for height here and width below.
        return 0;
    }

    @Override
    public int getViewportWidth() {
        return 0;
    }

    @Override
    public boolean hasLeftRightPages() {
        // Only PDF documents report left and right pages.
        return this.documentType == ReadingEnums.DocumentType.PDF;
    }

    @Override
    public boolean isLocationInPage(PageModel pageModel, ILocationModel locationModel) {
        // True when the location lies in [view begin, view end) of the page, begin inclusive and
        // end exclusive. Null arguments, an unpopulated page or an undeserializable location throw
        // a plain Exception that sneakyThrow passes on unchecked, while a hidden page just returns
        // false.
        boolean result = false;

        try {
            if (pageModel == null || locationModel == null) throw new Exception();
            if (pageModel.isHidden()) return false;
            if (!pageModel.isPopulated()) throw new Exception();

            Ilocation checkLocation = this.deserializeLocation(locationModel.getSerialized());
            if (checkLocation == null) throw new Exception();

            // For EPUB use the beginning of the view containing the specified location
            if (this.documentType == ReadingEnums.DocumentType.EPUB) {

                // For EPUB the location is first replaced by the start of the view that contains
                // it, moving the navigator; if no view can be made the original location is
                // compared instead.
                this.navigator.go(checkLocation);
                Iview view = this.navigator.make_view();
                if (view != null) {
                    checkLocation.release();
                    checkLocation = view.begin();
                    view.release();
                    if (checkLocation == null) throw new Exception();
                }
            }

            // Check if the location lies within the page
            Ilocation viewBegin = pageModel.getNativeView().begin();

            if (viewBegin != null) {
                int checkLocationStartCompare = checkLocation.compare(viewBegin);

                if (checkLocationStartCompare != 0) {
                    if (checkLocationStartCompare > 0) {
                        Ilocation viewEnd = pageModel.getNativeView().end();

                        if (viewEnd != null) {
                            if (checkLocation.compare(viewEnd) < 0)
                                result = true;
                            viewEnd.release();
                        }
                    }
                }
                else
                    result = true;
                viewBegin.release();
            }

            checkLocation.release();

        } catch (Throwable e) {
            // The throw keyword only satisfies the compiler, since sneakyThrow never returns
            // normally.
            throw sneakyThrow(e);
        }

        return result;
    }

    @Override
    public boolean needsToGenerateViewCache() {
        return false;
    }

    @Override
    public ReaderErrors.DocumentOpenErrors open(String filePath, IPageLayoutModel pageLayoutModel, Map parameters) {

        // The steps run in order: strip URI prefixes, require a layout of at least 50 by 50, open
        // the file stream, create the native document from the MIME type, apply parameters, open
        // the document, then build the navigator through setLayout. Each failure releases what was
        // created so far and returns a matching error; Unknown remains when the native open fails
        // without a mapped core error.
        ReaderErrors.DocumentOpenErrors openResult = ReaderErrors.DocumentOpenErrors.Unknown;

        if (filePath == null) {
            Logger.e(RMSDKDocument.logTag, "Unable to open document, no file path set");
            openResult = ReaderErrors.DocumentOpenErrors.NoFilePathSpecified;
        } else {
            if (filePath.startsWith("file://"))
                filePath = filePath.substring(7);

            if (filePath.startsWith("/mnt/sdcard/file://"))
                filePath = filePath.substring(19);

            if (pageLayoutModel == null) {
                Logger.e(RMSDKDocument.logTag, "Unable to open document, no layout defined");
                openResult = ReaderErrors.DocumentOpenErrors.NoLayout;
            } else if (pageLayoutModel.getWidth() < 50 || pageLayoutModel.getHeight() < 50) {
                Logger.e(RMSDKDocument.logTag, "Unable to open document, invalid layout");
                openResult = ReaderErrors.DocumentOpenErrors.InvalidLayout;
            } else {

                // Open file_stream into instance file_stream
                this.fileStream = new file_stream(filePath, caps.C_READ.getValue());

                // A stream that is not good means the file could not be opened, reported as
                // FileNotFound.
                if (!this.fileStream.good()) {
                    this.fileStream.release();
                    this.fileStream = null;
                    Logger.e(RMSDKDocument.logTag, "Unable to open document, cannot open file: " + filePath);
                    openResult = ReaderErrors.DocumentOpenErrors.FileNotFound;
                } else {

                    // Set ownership to instance file_stream so that we are responsible for deleting
                    // instance file_stream pointer when closing document
                    this.fileStream.setInstancePointer(this.fileStream.getInstancePointer(), true);

                    // create_document returns null for a MIME type the engine does not support.
                    this.nativeDocument = document_creator.instance().create_document(this.mimeDocumentType.getMimeType());
                    if (this.nativeDocument == null) {
                        this.fileStream.release();
                        this.fileStream = null;
                        Logger.e(RMSDKDocument.logTag, "Unable to open document, unsupported file type: " + this.mimeDocumentType);
                        openResult = ReaderErrors.DocumentOpenErrors.UnsupportedFileType;
                    } else {

                        // Parameters go in after the native document exists, since setParameter
                        // calls into it, and before open is called.
                        if (parameters != null) {
                            Iterator parameterIterator = parameters.entrySet().iterator();
                            while (parameterIterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) parameterIterator.next();
                                this.setParameter((String) entry.getKey(), (String) entry.getValue());
                            }
                        }

                        if (this.nativeDocument.open(this.fileStream)) {

                            // navigator is still null at this point, so setLayout creates it; the
                            // word breaker is made only on this success path.
                            if (setLayout(pageLayoutModel)) {
                                this.wordBreaker = BreakIterator.getWordInstance(Locale.JAPAN);
                                openResult = ReaderErrors.DocumentOpenErrors.None;
                            } else {
                                this.nativeDocument.release();
                                this.nativeDocument = null;
                                this.fileStream.release();
                                this.fileStream = null;

                                Logger.e(RMSDKDocument.logTag, "Unable to open document, cannot create navigator");
                                openResult = ReaderErrors.DocumentOpenErrors.CannotCreateNavigator;
                            }
                        } else {
                            this.nativeDocument.release();
                            this.nativeDocument = null;
                            this.fileStream.release();
                            this.fileStream = null;

                            try {
                                // Errors.check turns the pending core error into an exception
                                // whose id and message pick the result; if no error is pending,
                                // Unknown is returned.
                                Errors.check(RMSDKDocument.logTag);
                            } catch (Errors$CoreException e) {

                                int errorValue = e.getId();
                                String errorMessage = e.getMessage() != null ? e.getMessage() : "";

                                Logger.e(RMSDKDocument.logTag, "Unable to open document, error:" + errorValue + " message:" + errorMessage);

                                if (this.documentType == ReadingEnums.DocumentType.EPUB) {
                                    if (errorValue == error.E_DRM.getValue()) {

                                        // For EPUB DRM errors, the message is searched for these
                                        // error codes first, which map to DrmCorrupted; otherwise
                                        // a named warning or error inside the exception picks
                                        // expired or not activated, and anything else is
                                        // DrmUnknownError.
                                        if (errorMessage.contains("nautilusErrorCode:0x0000ff00") || errorMessage.contains("nautilusErrorCode:0x0000ff01")
                                                || errorMessage.contains("nautilusErrorCode:0x0000ff02"))
                                            return ReaderErrors.DocumentOpenErrors.DrmCorrupted;
                                        else
                                            if (Errors.hasErrorWithMessage(e, "W_ADEPT_CORE_EXPIRED"))
                                                return ReaderErrors.DocumentOpenErrors.DrmExpired;
                                            else if (Errors.hasErrorWithMessage(e, "E_ADEPT_CORE_USER_NOT_ACTIVATED"))
                                                return ReaderErrors.DocumentOpenErrors.DrmUserNotActivated;
                                            else
                                                return ReaderErrors.DocumentOpenErrors.DrmUnknownError;

                                    } else if (errorValue == error.E_BAD_STREAM.getValue()) {
                                        return ReaderErrors.DocumentOpenErrors.BadStream;
                                    } else if (errorValue == error.E_NO_METADATA.getValue()) {
                                        return ReaderErrors.DocumentOpenErrors.NoMetadata;
                                    } else if (errorValue == error.E_INTERNAL_ERROR.getValue()) {

                                        if (errorMessage.contains("nautilusErrorCode:0x0000ff00") || errorMessage.contains("nautilusErrorCode:0x0000ff01")
                                                || errorMessage.contains("nautilusErrorCode:0x0000ff02"))
                                            return ReaderErrors.DocumentOpenErrors.DrmCorrupted;
                                        else
                                            return ReaderErrors.DocumentOpenErrors.InternalError;
                                    } else if (errorValue == error.E_DRM_BUSY.getValue() || errorValue == org.zennevex.core.drm.error.E_BUSY.getValue()) {
                                        // A busy code from either the document or the DRM error
                                        // set gives DrmBusy; any other EPUB code falls through to
                                        // Unknown.
                                        return ReaderErrors.DocumentOpenErrors.DrmBusy;
                                    }
                                } else if (this.documentType == ReadingEnums.DocumentType.PDF) {

                                    // PDF maps password and DRM errors only; other codes, and
                                    // other document types, fall through to Unknown.
                                    if (errorValue == error.E_PASSWORD_REQUIRED.getValue())
                                        return ReaderErrors.DocumentOpenErrors.PasswordRequired;
                                    else if (errorValue == error.E_BAD_PASSWORD.getValue())
                                        return ReaderErrors.DocumentOpenErrors.BadPassword;
                                    else if (errorValue == error.E_DRM.getValue())
                                        if (Errors.hasErrorWithMessage(e, "W_ADEPT_CORE_EXPIRED"))
                                            return ReaderErrors.DocumentOpenErrors.DrmExpired;
                                        else if (Errors.hasErrorWithMessage(e, "E_ADEPT_CORE_USER_NOT_ACTIVATED"))
                                            return ReaderErrors.DocumentOpenErrors.DrmUserNotActivated;
                                        else
                                            return ReaderErrors.DocumentOpenErrors.DrmUnknownError;
                                }
                            }
                        }
                    }
                }
            }
        }

        return openResult;
    }

    @Override
    public boolean populatePageElementInfo(PageModel pageModel) {
        // Fills the page's text areas for the whole view, then image, region, external-link and
        // internal-link areas; returns false only when the page has no native view, so call it
        // after populatePageNavigationInfo has given the page one.
        boolean result = false;
        Iview nativeView = pageModel.getNativeView();

        if (nativeView == null)
            result = false;
        else {

            Ilocation begin = nativeView.begin();
            Ilocation end = nativeView.end();
            List areas = collectTextAreas(pageModel, begin, end);
            pageModel.getTextSelection().setTextAreas(areas);
            begin.release();
            end.release();

            // Collect image areas
            List images = new ArrayList();
            IStringVector tags = new StringVector();
            tags.push_back("image");
            long count = nativeView.count_elements(tags);

            for (long i = 0; i < count; i++) {
                Ielement element = nativeView.get_element(tags, i);

                if (element != null) {
                    ImageModel imageModel = new ImageModel();
                    // Each image element becomes one ImageModel holding all of that element's
                    // rectangles.
                    imageModel.imageAreas.addAll(getElementAreas(element));
                    images.add(imageModel);
                    element.release();
                }
            }
            pageModel.setImages(images);

            // Get additional navigation data
            pageModel.setRegions(getRegions(nativeView));
            pageModel.setExternalLinks(getExternalLinks(nativeView));
            pageModel.setInternalLinks(getInternalLinks(nativeView));

            result = true;
        }

        return result;
    }

    @Override
    public boolean populatePageNavigationInfo(PageGroupModel pageGroupModel, ILocationModel startLocationModel, int pageIndexOffset) {
        // Populates each page in the group from the same start location; failures hide those
        // pages, but this method always returns true.
        boolean result = true;

        Iterator pages = pageGroupModel.iterator();
        while (pages.hasNext())
            populatePageNavigationInfo((PageModel) pages.next(), startLocationModel, pageIndexOffset);

        return result;
    }

    @Override
    public boolean populatePageNavigationInfo(PageGroupModel destinationGroupModel, IPageGroupModel sourceGroupModel) {
        boolean result = true;
        // Reuses an already populated source group instead of moving the navigator: one source
        // page's view is shifted by the difference in jump offsets for each destination page.
        // Returns false only when that source view is missing; a page whose shift fails is logged
        // and left as it was.
        int jumpOffset = 0;
        Iview nativeView;

        // If the destination group is ahead of the source group use the higher page for getting native view information.
        if (destinationGroupModel.getLowerPage().getJumpOffset() > sourceGroupModel.getLowerPage().getJumpOffset()) {
            nativeView = ((PageModel) sourceGroupModel.getHigherPage()).getNativeView();
            jumpOffset = sourceGroupModel.getHigherPage().getJumpOffset();
        } else {
            nativeView = ((PageModel) sourceGroupModel.getLowerPage()).getNativeView();
            jumpOffset = sourceGroupModel.getLowerPage().getJumpOffset();
        }

        if (nativeView == null) {
            Logger.e(RMSDKDocument.logTag, "Unable to populate, page is not populated");
            result = false;
        } else {

            Iterator pages = destinationGroupModel.iterator();
            while (pages.hasNext()) {

                PageModel pageModel = (PageModel) pages.next();
                Iview view = nativeView;

                // With a zero difference the page is given the same native view object as the
                // source page, so both models share it.
                if (pageModel.getJumpOffset() - jumpOffset != 0) {
                    view = nativeView.next(pageModel.getJumpOffset() - jumpOffset);
                    if (view == null) {
                        Logger.v(RMSDKDocument.logTag, "Could not populate:" + pageModel.getJumpOffset() + ", unable to shift view");
                        continue;
                    }
                }

                pageModel.setNativeView(view);
                this.populatePage(pageModel);
            }
        }

        return result;
    }

    /**
     * Populate model native view and other information
     *
     * @param pageModel Page model
     * @param startLocationModel Start location of the model, if set need to shift view to correct index
     * @param pageIndexOffset Index of the page
     * @return True if the page was populated
     */
    public boolean populatePageNavigationInfo(PageModel pageModel, ILocationModel startLocationModel, int pageIndexOffset) {
        // Makes a page's view by jumping the navigator to startLocationModel, or to the document
        // start when it is null, making a view, and shifting it by jumpOffset minus
        // pageIndexOffset, e.g. jumpOffset 3 with pageIndexOffset 1 calls next(2). Any failure
        // marks the page hidden and returns false; on success populatePage fills the page.
        boolean result = false;

        Ilocation startLocation;
        if (startLocationModel != null) {
            startLocation = this.deserializeLocation(startLocationModel.getSerialized());

            if (startLocation == null) {
                Logger.e(RMSDKDocument.logTag, "Unable to populate page, cannot deserialize location");
                pageModel.setHidden(true);
                return result;
            }
        } else {

            // Use beginning of node as start location
            startLocation = this.nativeDocument.begin();

            if (startLocation == null) {
                Logger.e(RMSDKDocument.logTag, "Unable to populate page, document beginning is null");
                pageModel.setHidden(true);
                return result;
            }

        }

        if (!this.jumpToLocation(startLocation)) {
            pageModel.setHidden(true);
            Logger.e(RMSDKDocument.logTag, "Could not populate:" + pageModel.getJumpOffset() + ", unable to jump");
        } else {
            Iview view = this.navigator.make_view();

            if (view == null) {
                pageModel.setHidden(true);
                Logger.e(RMSDKDocument.logTag, "Could not populate:" + pageModel.getJumpOffset() + ", unable to make view");
            } else {

                if (pageModel.getJumpOffset() - pageIndexOffset != 0) {
                    Iview shiftedView = view.next(pageModel.getJumpOffset() - pageIndexOffset);
                    // The unshifted view is released once the shifted one is requested; only the
                    // view stored in the page model is kept.
                    view.release();
                    if (shiftedView == null) {
                        pageModel.setHidden(true);
                        Logger.v(RMSDKDocument.logTag, "Could not populate:" + pageModel.getJumpOffset() + ", unable to shift view");
                    } else {
                        view = shiftedView;

                        pageModel.setNativeView(view);
                        result = this.populatePage(pageModel);
                    }
                } else {
                    pageModel.setNativeView(view);
                    result = this.populatePage(pageModel);
                }
            }
        }

        // startLocation is released on every path that reaches the jump, whether it worked or not.
        startLocation.release();
        return result;
    }

    @Override
    public ReaderErrors.DocumentRenderErrors renderPage(PageModel pageModel, RenderBuffer renderBuffer) {
        // Renders the whole view into renderBuffer as RGB texture data sized to the page's width
        // and height. Each failing step maps to its own code (NoBuffer, ViewNotPopulated,
        // InvalidDimensions, NoMemory, PluginFailed), otherwise None.
        ReaderErrors.DocumentRenderErrors renderError = null;

        // Set render buffer
        if (renderBuffer == null)
            renderError = ReaderErrors.DocumentRenderErrors.NoBuffer;
        else {

            Iview view = pageModel.getNativeView();
            BytePointer buffer;
            texture_surface surface;

            if (view == null) {
                renderError = ReaderErrors.DocumentRenderErrors.ViewNotPopulated;
                Logger.e(RMSDKDocument.logTag, "Unable to render, page is not populated");
            } else {

                int width = pageModel.width();
                int height = pageModel.height();

                if (width == 0 || height == 0) {
                    renderError = ReaderErrors.DocumentRenderErrors.InvalidDimensions;
                    Logger.e(RMSDKDocument.logTag, "Unable to render, width and height must be non-zero");
                } else {

                    // Get size of the buffer required for texture surface, then prepare render buffer
                    pixelLayout rgbLayout = pixelLayout.PL_RGB;
                    // The texture surface reports the byte count it needs, and
                    // RenderBuffer.prepare must provide that much before the surface wraps the
                    // buffer's memory.
                    int bufferSize = texture_surface.get_buffer_size_needed(width, height, rgbLayout, true);
                    if (!renderBuffer.prepare(bufferSize)) {
                        renderError = ReaderErrors.DocumentRenderErrors.NoMemory;
                    } else {

                        // Create texture surface from buffer instance created above, erase texture surface and fill render buffer with texture surface data
                        buffer = renderBuffer.getBytePointer();
                        surface = new texture_surface(buffer, bufferSize, width, height, rgbLayout, true);
                        // Fills every byte with 0xFF before rendering, which is white in RGB.
                        surface.erase(0xFF);

                        renderBuffer.setContentHeight(height);
                        renderBuffer.setContentWidth(width);
                        // Format and type tell GL that each pixel is three unsigned bytes,
                        // matching PL_RGB.
                        renderBuffer.setFormat(GLES10.GL_RGB);
                        renderBuffer.setType(GLES10.GL_UNSIGNED_BYTE);

                        if (!view.render(surface)) {
                            Logger.e(RMSDKDocument.logTag, "Unable to render page, failed");
                            renderError = ReaderErrors.DocumentRenderErrors.PluginFailed;
                        }

                        // The texture data is fetched and the surface deleted whether or not
                        // render succeeded; only the returned code differs.
                        surface.get_texture_data();
                        surface.delete();

                        if (renderError == null)
                            renderError = ReaderErrors.DocumentRenderErrors.None;
                    }
                }
            }
        }

        return renderError;
    }

    @Override
    public ReaderErrors.DocumentRenderErrors renderPageArea(PageModel pageModel, RectF area, float scalingFactor, RenderBuffer renderbuffer) {

        // Renders a sub-rectangle of the view, given in page coordinates, at scalingFactor into
        // renderbuffer. The area must be non-null with a width and height that truncate to
        // non-zero, and negative scales are rejected while 0 passes these checks.
        ReaderErrors.DocumentRenderErrors renderError = null;

        if (renderbuffer == null) {
            renderError = ReaderErrors.DocumentRenderErrors.NoBuffer;
            return renderError;
        }

        Iview view = pageModel.getNativeView();

        if (view == null) {
            renderError = ReaderErrors.DocumentRenderErrors.ViewNotPopulated;
            Logger.e(RMSDKDocument.logTag, "Unable to render, page is not populated");
            return renderError;
        }

        if (area == null) {
            renderError = ReaderErrors.DocumentRenderErrors.InvalidDimensions;
            Logger.e(RMSDKDocument.logTag, "Unable to render, zoom area is undefined");
            return renderError;
        }

        if (scalingFactor < 0) {
            renderError = ReaderErrors.DocumentRenderErrors.InvalidDimensions;
            Logger.e(RMSDKDocument.logTag, "Unable to render, scale must be greater than 0");
            return renderError;
        }

        int width = (int) area.width();
        int height = (int) area.height();

        if (width == 0 || height == 0) {
            renderError = ReaderErrors.DocumentRenderErrors.InvalidDimensions;
            Logger.e(RMSDKDocument.logTag, "Unable to render, area width and height must be non-zero");
            return renderError;
        }

        pixelLayout rgbLayout = pixelLayout.PL_RGB;

        // The surface size is the scaled right minus the scaled left and the scaled bottom minus
        // the scaled top, each edge rounded first; e.g. area (10, 20, 110, 70) at scale 2 gives
        // 220 - 20 = 200 by 140 - 40 = 100.
        int renderAreaWidth = Math.round(area.left * scalingFactor);
        int renderAreaLeft = Math.round(area.top * scalingFactor);
        int renderAreaHeight = Math.round(area.right * scalingFactor);
        int renderAreaTop = Math.round(area.bottom * scalingFactor);

        int renderAreaRight = renderAreaHeight - renderAreaWidth;
        int renderAreaBottom = renderAreaTop - renderAreaLeft;

        // Get size of the buffer required for texture surface
        int bufferSize = texture_surface.get_buffer_size_needed(renderAreaRight, renderAreaBottom, rgbLayout, true);

        if (!renderbuffer.prepare(bufferSize)) {
            renderError = ReaderErrors.DocumentRenderErrors.NoMemory;
            return renderError;
        }

        // Create texture surface from buffer instance created above
        BytePointer buffer = renderbuffer.getBytePointer();
        texture_surface surface = new texture_surface(buffer, bufferSize, renderAreaRight, renderAreaBottom, rgbLayout, true);
        surface.erase(0xFF);

        // The area goes in unscaled and truncated to integers, together with scalingFactor, while
        // the surface was sized for the scaled result.
        boolean render = view.renderArea(surface, new rectangle((int) area.left, (int) area.top, (int) area.right, (int) area.bottom), scalingFactor);
        if (!render) {
            renderError = ReaderErrors.DocumentRenderErrors.PluginFailed;
            return renderError;
        }

        // Content size comes from what the surface reports after rendering, not from the size
        // requested.
        renderbuffer.setContentWidth(surface.get_content_width());
        renderbuffer.setContentHeight(surface.get_content_height());

        renderbuffer.setFormat(GLES10.GL_RGB);
        renderbuffer.setType(GLES10.GL_UNSIGNED_BYTE);

        surface.get_texture_data();
        surface.delete();

        renderError = ReaderErrors.DocumentRenderErrors.None;
        return renderError;
    }

    @Override
    public SearchResultModel search(String text, boolean direction, ILocationModel locModel,
                                    ReadingEnums.TextType textType, int before, int after) {

        // Finds the next match of text from locModel, or from the document start (forward) or end
        // (backward) when locModel is null, and reports its start, end and surrounding text.
        // direction true searches toward the document end and false toward its start; null text or
        // no match gives null.
        SearchResultModel res = null;

        if (text != null) {

            Ilocation loc = null;
            if (locModel != null)
                loc = this.nativeDocument.deserialize(ByteArray.byteVector(locModel.getSerialized()));

            Ilocation begin;
            Ilocation end;

            if (direction == true) {
                begin = loc == null ? this.nativeDocument.begin() : loc;
                end = this.nativeDocument.end();
            } else {
                begin = loc == null ? this.nativeDocument.end() : loc;
                end = this.nativeDocument.begin();
            }

            Ispan span = this.nativeDocument.find(text, begin, end, direction);

            if (span != null) {
                Ilocation spanBegin = span.begin();
                Ilocation spanEnd = span.end();

                if (spanBegin != null && spanEnd != null) {

                    res = new SearchResultModel();
                    res.setLocationStart(this.createLocationModel(spanBegin));
                    res.setLocationEnd(this.createLocationModel(spanEnd));

                    String spanType = textType == ReadingEnums.TextType.Word ? "word" : "character";

                    // The context widens the match by before units back and after units forward,
                    // in words or characters as in getText; e.g. before 3 with Word adds the three
                    // words preceding the match.
                    Ilocation contextBegin = spanBegin;
                    if (before > 0) {
                        Iiterator iterator = this.nativeDocument.make_iterator(spanType, spanBegin);
                        if (iterator != null) {
                            iterator.next(-before);
                            contextBegin = iterator.locate();
                            iterator.release();
                        }
                    }

                    Ilocation contextEnd = spanEnd;
                    if (after > 0) {
                        Iiterator iterator = this.nativeDocument.make_iterator(spanType, spanEnd);
                        if (iterator != null) {
                            iterator.next(after);
                            contextEnd = iterator.locate();
                            iterator.release();
                        }
                    }

                    if (contextBegin != null && contextEnd != null) {
                        Ispan contextSpan = this.nativeDocument.make_span(contextBegin, contextEnd);
                        if (contextSpan != null) {
                            res.setMatchedText(contextSpan.text());
                            contextSpan.release();
                        }
                    }

                    if (contextBegin != null && contextBegin != spanBegin)
                        contextBegin.release();

                    if (contextEnd != null && contextEnd != spanEnd)
                        contextEnd.release();

                    // If no context span could be made, the bare match text is used instead.
                    if (res.getMatchedText() == null) {
                        Ispan matchSpan = this.nativeDocument.make_span(spanBegin, spanEnd);
                        if (matchSpan != null) {
                            res.setMatchedText(matchSpan.text());
                            matchSpan.release();
                        }
                    }

                    spanBegin.release();
                    spanEnd.release();
                }
                span.release();
            }

            // begin and end are released here, including a location deserialized from locModel,
            // since begin may be that same object.
            begin.release();
            end.release();
        }

        return res;
    }

    @Override
    public boolean selectText(PageModel basePageModel, int x, int y, PageModel endPageModel, ILocationModel endLocationModel) {
        // Builds a selection from the word at (x, y) on basePageModel. With no endLocationModel
        // only that word is selected; with an end on the same page the range runs from the word to
        // that end; with an end on another page the base page is selected to its view edge and
        // endPageModel from its opposite edge to the end. Returns true when either page ends up
        // with non-blank selected text.
        boolean result = false;
        Ilocation end2Loc = null;
        Ilocation endLoc = null;

        RMSDKDocument$WordSelection wordSelection = findWordSelection(basePageModel, x, y);
        if (wordSelection != null) {

            // End loc used to determine if needs to flip word selection start/end
            Ilocation endSelectedLoc = this.locationFromModel(endLocationModel);
            // flipped is true when the drag end lies before the word's end; the anchor then
            // becomes the word's end, so the whole word stays selected when dragging backward.
            // endFlipped then says whether the anchor lies after the drag end, i.e. a reverse
            // selection.
            boolean flipped = endSelectedLoc != null && endSelectedLoc.compare(wordSelection.end) < 0;

            Ilocation baseStartLoc = flipped ? wordSelection.end : wordSelection.start;
            boolean endFlipped = endSelectedLoc != null && baseStartLoc.compare(endSelectedLoc) > 0;

            // The end location is released at once; the branches below deserialize it again where
            // it is needed.
            if (endSelectedLoc != null)
                endSelectedLoc.release();
            endSelectedLoc = null;

            try {
                if (endLocationModel == null) {
                    // Word selected from single tap only
                    baseStartLoc = wordSelection.start;
                    endSelectedLoc = wordSelection.end;

                } else if (basePageModel == endPageModel)
                    // Continue forward selection or complete reverse for this page
                    endSelectedLoc = this.locationFromModel(endLocationModel);
                    // Forward or reverse selection across two or more views
                else if (endFlipped) {
                    // Reverse selection, continue through different view
                    endSelectedLoc = basePageModel.getNativeView().begin();
                } else {
                    // Forward selection, continue through different view
                    endSelectedLoc = basePageModel.getNativeView().end();
                }

                if (endSelectedLoc != null) {

                    // Select text for page where initial tap occured
                    if (!selectTextRange(basePageModel, basePageModel.getTextSelection(), baseStartLoc, endSelectedLoc))
                        return result;

                    // Select text for different view
                    if (endPageModel != null && basePageModel != endPageModel) {

                        // End location model must be deserialized again since it was released above
                        end2Loc = this.locationFromModel(endLocationModel);

                        // Forward or reverse selection across two or more views
                        if (endFlipped) {
                            // On the end page a reverse selection runs from the drag end to that
                            // view's end, and a forward one from the view's begin to the drag end;
                            // selectTextRange orders the two. E.g. a word on page A dragged
                            // forward onto page B selects A from the word start to A's end and B
                            // from B's begin to the drag end.
                            endLoc = endPageModel.getNativeView().end();
                        } else {
                            endLoc = endPageModel.getNativeView().begin();
                        }

                        if (endLoc == null || end2Loc == null)
                            return result;

                        if (!selectTextRange(endPageModel, endPageModel.getTextSelection(), endLoc, end2Loc))
                            return result;
                    }

                    if (!StringUtils.isNullOrEmptyOrWhitespace(basePageModel.getTextSelection().getSelectedText()) ||
                            (endPageModel != null && !StringUtils.isNullOrEmptyOrWhitespace(endPageModel.getTextSelection().getSelectedText())))
                        result = true;
                }
            } finally {
                // Runs on every exit, including the early returns after a failed selectTextRange,
                // releasing the anchor and the locations made in this method.
                baseStartLoc.release();
                if (endSelectedLoc != null)
                    endSelectedLoc.release();
                if (endLoc != null)
                    endLoc.release();
                if (end2Loc != null)
                    end2Loc.release();
            }
        }

        return result;
    }

    @Override
    public boolean setLayout(IPageLayoutModel pageLayout) {

        // Rejects a null layout or a zero width or height, then creates the navigator on first use
        // or reconfigures the existing one with a rectangle of the layout size, its DPI and its
        // font scale. The page count cache is cleared before either attempt, so it is recomputed
        // even when configuration fails, and pageLayout is stored only on success.
        boolean result;
        if (pageLayout == null)
            result = false;
        else {

            if (pageLayout.getWidth() == 0 || pageLayout.getHeight() == 0) {
                Logger.e(RMSDKDocument.logTag, "Unable to set layout, width and height must both be non-zero");
                return false;
            }

            rectangle rect = new rectangle(0, 0, pageLayout.getWidth(), pageLayout.getHeight());
            layout layout = new layout(rect, pageLayout.getDPI(), pageLayout.getFontScale(), "", false);

            Logger.d(RMSDKDocument.logTag,
                    "Configuring navigator - width:" + pageLayout.getWidth() + " height:" + pageLayout.getHeight() + " dpi:" + pageLayout.getDPI() + " fontScale:" + pageLayout.getFontScale());

            this.cachedTotalPageCount = -1;

            if (this.navigator == null) {
                Inavigator nav = this.nativeDocument.make_navigator(layout, null);

                if (nav == null)
                    result = false;
                else {
                    this.navigator = nav;
                    this.pageLayout = pageLayout;
                    result = true;
                }
            } else {
                if (this.navigator.configure(layout)) {
                    this.pageLayout = pageLayout;
                    result = true;
                } else
                    result = false;
            }
        }
        return result;
    }

    @Override
    public void setPageFlow(ReadingEnums.PageFlowEnum pageFlow) {
        // A null value makes getPageFlow read bindingDirection again.
        this.pageFlow = pageFlow;
    }

    @Override
    public void setParameter(String key, String value) {
        // Null keys or values are ignored; the value goes straight to the native document, so open
        // must have created it.
        if (key != null && value != null)
            this.nativeDocument.set_parameter(key, value);
    }

    @Override
    public void updateMarkupLocation(ILocationModel locationModel) {
        // Re-reads the page position and intrinsic page of a stored location under the current
        // layout by deserializing its bytes again, then writes them into the model, which must be
        // a LocationModel. Undeserializable bytes leave the model unchanged, and null bytes give
        // it the values of the document start.
        if (locationModel != null) {
            ILocationModel pageLocationModel = getLocationFromSerialized(locationModel.getSerialized());
            if (pageLocationModel != null) {
                ((LocationModel)locationModel).setIntrinsicPage(pageLocationModel.getIntrinsicPage());
                ((LocationModel)locationModel).setPagePosition(pageLocationModel.getPagePosition());
            }
        }
    }

    @Override
    public void updatePageLocation(ILocationModel locationModel) {
        // Page locations are refreshed the same way as markup locations.
        updateMarkupLocation(locationModel);
    }

    /**
     * Rethrow the specified throwable without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable is rethrown unchanged; callers
        // infer T as RuntimeException and need no throws clause, and the return type only lets
        // them write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
