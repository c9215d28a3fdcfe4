package com.draratro.drbd.reading2.android.document;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Base64;

import com.draratro.drbd.reading2.android.ReaderErrors.DocumentOpenErrors;
import com.draratro.drbd.reading2.android.ReaderErrors.DocumentRenderErrors;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentLayoutEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentOrientationEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.ContentSpreadEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.DocumentType;
import com.draratro.drbd.reading2.android.ReadingEnums.MaskLifeTime;
import com.draratro.drbd.reading2.android.ReadingEnums.PageFlowEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.TextOrientationEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.TextType;
import com.draratro.drbd.reading2.android.ReadingException;
import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.graphics.RenderBuffer;
import com.draratro.drbd.reading2.android.interfaces.IDocument;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageLayoutModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.legacy.Errors;
import com.draratro.drbd.reading2.android.legacy.Errors$CoreException;
import com.draratro.drbd.reading2.android.model.DotbookLocationModel;
import com.draratro.drbd.reading2.android.model.DotbookState;
import com.draratro.drbd.reading2.android.model.DotbookState$OrientationEnum;
import com.draratro.drbd.reading2.android.model.ExternalLinkModel;
import com.draratro.drbd.reading2.android.model.ImageModel;
import com.draratro.drbd.reading2.android.model.InternalLinkModel;
import com.draratro.drbd.reading2.android.model.LocationModel;
import com.draratro.drbd.reading2.android.model.MaskAreaModel;
import com.draratro.drbd.reading2.android.model.MaskLinkAreaModel;
import com.draratro.drbd.reading2.android.model.MaskLinkModel;
import com.draratro.drbd.reading2.android.model.MaskModel;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.model.PageLayoutModel;
import com.draratro.drbd.reading2.android.model.PageModel;
import com.draratro.drbd.reading2.android.model.SearchResultModel;
import com.draratro.drbd.reading2.android.model.TextSelectionModel;
import com.draratro.drbd.reading2.android.model.TocItem;
import com.draratro.drbd.reading2.android.model.ZoomSurfaceGuard;
import com.draratro.drbd.reading2.android.settings.SettingsFactory;
import com.draratro.drbd.reading2.android.utils.Logger;
import com.draratro.drbd.reading2.android.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.zennevex.Delete;
import org.zennevex.base.BooleanPointer;
import org.zennevex.base.ByteArray;
import org.zennevex.base.BytePointer;
import org.zennevex.base.ByteVector;
import org.zennevex.base.IByteVector;
import org.zennevex.base.IStringVector;
import org.zennevex.base.StringVector;
import org.zennevex.core.data.IRectangleVector;
import org.zennevex.core.data.Iproperty;
import org.zennevex.core.data.Irectangle;
import org.zennevex.core.data.RectangleVector;
import org.zennevex.core.data.point;
import org.zennevex.core.data.property;
import org.zennevex.core.data.rectangle;
import org.zennevex.core.document.Idocument;
import org.zennevex.core.document.Ielement;
import org.zennevex.core.document.Iiterator;
import org.zennevex.core.document.Ilocation;
import org.zennevex.core.document.Inavigator;
import org.zennevex.core.document.Ispan;
import org.zennevex.core.document.Itoc_item;
import org.zennevex.core.document.Iview;
import org.zennevex.core.document.Iview_analyzer;
import org.zennevex.core.document.Iview_cache;
import org.zennevex.core.document.document_creator;
import org.zennevex.core.document.layout;
import org.zennevex.core.document.pixelLayout;
import org.zennevex.core.io.caps;
import org.zennevex.core.utility.Izoom_surface;
import org.zennevex.core.utility.file_stream;
import org.zennevex.core.utility.texture_surface;
import org.zennevex.core.utility.zoom_surface;

/**
 * IDocument implementation backed by the native document core.
 */
public class FSKDocument implements IDocument {

    // ------------------------------------------------------------------------
    // Static Members
    // ------------------------------------------------------------------------
    private static String logTag = FSKDocument.class.getSimpleName();

    // ------------------------------------------------------------------------
    // Private Members
    // ------------------------------------------------------------------------
    private ReadingEnums.DocumentType     documentType;
    /**
     * Created on the first accepted layout and only reconfigured after that. Views, view analyzers
     * and view caches are all made from it.
     */
    private Inavigator                   navigator;
    /**
     * Null until open succeeds, and again after close or a failed open step. Most public methods
     * use it without a null check, so they require an open document.
     */
    private Idocument                    document;
    /**
     * The stream the native document reads from. It is released after the document in close.
     */
    private file_stream                  fileStream;
    /**
     * Set by setPageFlow or read once from metadata during open. Once set, getPageFlow returns it
     * without asking the document.
     */
    private ReadingEnums.PageFlowEnum     pageFlow;
    /**
     * Only supplies the MIME type for creating the native document. The XMDF and Dotbook paths in
     * this class are chosen by documentType instead.
     */
    private ReadingEnums.DocumentType     fileType;
    /**
     * Japanese word segmenter, created as the very last step of a successful open. selectWordAt
     * depends on it.
     */
    private BreakIterator                wordBreakIterator;
    
    /**
     * Only created for XMDF documents. It analyzes views incrementally, and its serialized state
     * is written to disk so a later open with the same layout can reuse it.
     */
    private Iview_analyzer               viewAnalyzer = null;
    /**
     * Maps page positions to locations and back. For XMDF it is taken from the analyzer and has to
     * be fetched again after each cache_n; for other types it comes from the navigator.
     */
    private Iview_cache                  viewCache = null;
    /**
     * Path with any file scheme prefix removed. Its HMAC names the cache directory.
     */
    private String                       documentPath;
    /**
     * Set through the "cacheDirectory" parameter. buildCachePath joins it to the hash without a
     * separator, so it should end in one.
     */
    private String                       cacheDirectory;
    /**
     * Copy of the last layout accepted by setLayout. saveViewCache uses it to choose the file
     * name.
     */
    private IPageLayoutModel             layoutModel;
    /**
     * Set only for Dotbook documents, by setLayout. toLocationModel reads it for every Dotbook
     * location.
     */
    private DotbookState                 dotbookState;
    /**
     * Shared by both open retry paths and only ever incremented. Retries used by one open reduce
     * the retries left for later opens.
     */
    private int                          openRetryCount;
    
    // Mask links by mask id
    private HashMap<String, MaskLinkModel> maskLinkCache;
    
    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    /**
     * Creates an instance of this class.
     */
    public FSKDocument(ReadingEnums.DocumentType fileType, ReadingEnums.DocumentType documentType)
    {
        // Set the document type
        this.documentType = documentType;
        // fileType picks the native parser, while documentType picks the type-specific branches in
        // this class.
        this.fileType = fileType;
        
        // Kept for the object's lifetime so a toggled mask link keeps its state when the same mask
        // appears on another page.
        maskLinkCache = new HashMap<String, MaskLinkModel>();
    }

    // ------------------------------------------------------------------------
    // Private Methods
    // ------------------------------------------------------------------------

    /**
     * Finds the word under a point of the page view.
     * @return the word's start and end locations, or null if there is no word
     */
    private WordSelection selectWordAt(
            PageModel model,
            int x,
            int y) 
    {
        // Returns null when the point hits no location, the view has no text, no word boundary is
        // found, or the word is blank. The returned locations belong to the caller; every other
        // native object is released here.
        WordSelection result = null;
        Iview view = model.getNativeView();
        Ilocation spot = view.locate(new point(x,y));

        if (spot != null) {
            Ilocation viewBegin = view.begin();
            Ilocation viewEnd = view.end();
            try {
                Ispan prefix = document.make_span(viewBegin, spot);
                // Kept negative; negated again it is the character index of the tapped point
                // within the view text. A five-character prefix gives -5, which is index 5.
                final int spotOffset = -prefix.text().length();
                prefix.release();

                Ispan suffix = document.make_span(spot, viewEnd);
                // Prefix length plus suffix length is the view's text length, e.g. 5 + 7 = 12. An
                // empty view has no word to pick.
                final int viewRangeSize =
                        suffix.text().length() - spotOffset ;
                suffix.release();

                if (viewRangeSize != 0) {
                    final Ispan viewLengthSpan =
                            document.make_span(viewBegin, viewEnd);
                    final String viewText = viewLengthSpan.text();
                    viewLengthSpan.release();

                    // following returns the first boundary after the index, and previous then
                    // steps back to the boundary at or before it, so the pair encloses the index.
                    // In "hello world", index 2 yields 0 and 5, the word "hello".
                    wordBreakIterator.setText(viewText);
                    final int nextBoundary =
                            wordBreakIterator.following(-spotOffset);
                    final int previousBoundary =
                            wordBreakIterator.previous();

                    if (previousBoundary != BreakIterator.DONE &&
                            nextBoundary != BreakIterator.DONE) {
                        // The string offsets are applied as character-iterator steps from the view
                        // start, which turns them back into document locations.
                        final Iiterator itr =
                                document.make_iterator("character", viewBegin);
                        itr.next(previousBoundary);
                        final Ilocation startLocation = itr.locate();
                        itr.next(nextBoundary - previousBoundary);
                        final Ilocation endLocation = itr.locate();
                        itr.release();

                        String maybeSelectedWord = null;
                        final Ispan word =
                                document.make_span(startLocation, endLocation);
                        if (word != null) {
                            maybeSelectedWord = word.text();
                            word.release();
                        }
                        // A tap on whitespace between words produces no selection.
                        if (!StringUtils.isNullOrEmptyOrWhitespace(
                                maybeSelectedWord)) {
                            result = new WordSelection();
                            result.startLocation = startLocation;
                            result.endLocation = endLocation;
                        }
                    }
                }
            } finally {
                // spot is known to be non-null here. The view ends may be null and are checked.
                spot.release();
                if (viewBegin != null) {
                    viewBegin.release();
                }
                if (viewEnd != null) {
                    viewEnd.release();
                }
            }
        }

        return result;
    }

    /**
     * Create a color from a string representation of an rgb value.
     * The string should represent rgb values as 3 integers on a scale of 0-255
     * separated by commas (i.e. "255,255,10").
     * @param rgb - string representation of rgb values.
     * @return - a color, or black if the string is badly formed.
     */
    private static Color parseColor(String rgb) {
        // Expects "r,g,b" with each part 0-255; "255,255,10" gives 1.0, 1.0 and about 0.039. Any
        // parse failure, including a null string or a missing comma, gives black.
        Color color;
        
        try
        {
            // Separate the components
            int firstComma =rgb.indexOf(",", 0);
            // With no comma both indexes collapse to 0. The red substring is then empty, parsing
            // fails, and the black fallback applies.
            int secondComma = firstComma < 0 ? 0 : rgb.indexOf(",", firstComma + 1);
            firstComma = firstComma < 0 ? 0 : firstComma;
            
            int r = Integer.parseInt(rgb.substring(0,firstComma));
            int g = Integer.parseInt(rgb.substring(firstComma + 1,secondComma));
            int b = Integer.parseInt(rgb.substring(secondComma + 1,rgb.length()));
            
            // Set the color
            color = new Color(r / 255f, g / 255f, b / 255f);
        }
        catch (Exception ex)
        {
            // Use black if there is an error
            color = Color.BLACK;
        }
        
        return color;
    }

    
    /**
     * Converts an ILocation to a ILocationModel object
     * @param location
     * @return
     */
    private LocationModel toLocationModel(Ilocation location)
    {
        // Returns null for a null location. The location is serialized into bytes, so the model
        // outlives the native object and the caller still releases it.
        LocationModel model = null;
        
        if (location != null)
        {
            // serialize the model
            byte[] serialized = null;
            if (location != null) {
                ByteVector vector = new ByteVector();
                document.serialize(vector, location);
                serialized = ByteArray.byteArray(vector);
            }
            
            if (serialized != null)
            {            
                // Get the intrinsic page position
                double pagePosition = 0;
                if (location != null) 
                {
                    // Without a view cache every location reports position 0.
                    pagePosition = viewCache != null ? viewCache.locate(location) : 0;          
                    // IF Invalid position
                    if (pagePosition > 999999)
                    {
                        // Use the first page position
                        pagePosition = 0;
                    }
                    else if (pagePosition < 0)
                    {
                        // Positions above 999999 or below 0 both fall back to the first page, so
                        // the intrinsic page below becomes 1. A valid position of 3.4 gives
                        // intrinsic page 4.
                        pagePosition = 0;
                    }
                }
    
                // Determine the intrinsic page
                int intrinsicPage = (int) Math.floor(pagePosition) + 1;
                
                // IF Dotbook
                if (documentType == ReadingEnums.DocumentType.DOTBOOK)
                {
                    // Calculate the progress
                    double progress = 0;
                    // Progress is the position's share of the Dotbook page count, e.g. 12 / 48 =
                    // 0.25. A zero count leaves progress at 0 instead of dividing by zero.
                    // dotbookState must already have been set by setLayout.
                    if (dotbookState.value != 0) {
                        progress = pagePosition / dotbookState.value;
                    }
                    
                    // Instantiate the dotbook model
                    model = new DotbookLocationModel(serialized, pagePosition, intrinsicPage, dotbookState, progress);
                }
                else
                {
                    // Instantiate the model
                    model = new LocationModel(serialized, pagePosition, intrinsicPage);
                }
            }
        }
        
        return model;
    }
    
    /**
     * Converts an itoc_item object to a TocItem object
     * @param tocItem
     * @return tocModel - a populated TOC Model
     */
    private TocItem toTocItem(Itoc_item tocItem) {
        // Create the TOC Item
        TocItem tocModel = new TocItem();

        // Set the name
        tocModel.setName(tocItem.name());

        // Get the ILocation
        Ilocation location = tocItem.locate();

        // Convert the object
        tocModel.setLocation(toLocationModel(location));

        // The location is already serialized into the model, so it can be released here. An entry
        // without a location keeps a null location model.
        if (location != null) {
            location.release();
        }
        return tocModel;
    }
    
    /**
     * Builds a path for the view cache.
     * @param base
     * @return
     */
    private String buildCachePath(String base, IPageLayoutModel layoutModel)
    {
        // Builds base + hash + "/Layout_<dpi>_<width>_<height>_<fontScale>.cache", giving one file
        // per document and layout.
        StringBuilder sb = new StringBuilder();
        // The base is concatenated without a separator, and the hashed path becomes a directory
        // name.
        sb.append(base).append(computeHmacSha1Base64("Reader", documentPath));
        sb.append("/Layout_").append(layoutModel.getDPI()).append("_").append(layoutModel.getWidth());
        sb.append("_").append(layoutModel.getHeight()).append("_").append(layoutModel.getFontScale());
        sb.append(".cache");
        return sb.toString();
    }
    
    /**
     * Computes the HMAC string hash. 
     * @param key
     * @param value
     * @return
     */
    private static String computeHmacSha1Base64(String key, String value) {
        // HMAC-SHA1 output is 20 bytes. The array is pre-sized so that even a failure leaves 20
        // bytes to encode and a path can still be built.
        byte[] digest = new byte[20];
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
            mac.init(signingKey);
            digest = mac.doFinal(value.getBytes("UTF-8"));
        } catch (Exception e) {
            Logger.e(logTag, "Unable to compute hash: " + e.getMessage());
        }
        // The URL-safe alphabet without padding or line breaks keeps the result usable as one path
        // segment. 20 bytes encode to 27 characters.
        return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
    
    /**
     * Collects the text areas of the specified range
     * @param model
     * @param startLocation
     * @param endLocation
     * @return a list of text areas
     */
    private static List<RectF> collectTextAreas(PageModel model, Ilocation startLocation, Ilocation endLocation)
    {
        // Create the areas list
        List<RectF> areas = new ArrayList<RectF>(); 
        
        // IF Page model exists
        if (model == null)
        {
            // Returns an empty list, never null, when the model or its view is missing.
            Logger.e(logTag, "Unable to get text areas, page model is null");
        }
        else
        {
            // Get the reference to the native view
            Iview view = model.getNativeView();
            if (view == null) 
            {
                Logger.e(logTag, "Unable to get text areas, page model is not populated");
            }
            else
            {
                // Create a rectangle vector
                IRectangleVector areaRectangles = new RectangleVector();
                
                // Get an array of areas
                view.area(areaRectangles, startLocation, endLocation);
    
                // Process each rectangle
                for (int index = 0; index < areaRectangles.size(); index++)
                {
                    // Get the area
                    Irectangle rectangle = areaRectangles.at(index);
                    
                    // Add the area
                    areas.add(new RectF(
                        rectangle.left(),
                        rectangle.top(),
                        rectangle.right(),
                        rectangle.bottom()
                    ));
                }
            }
        }
        
        return areas;
    }

    /**
     * Collects the areas for an element.
     * @param element
     * @return a list of areas
     */
    private static List<RectF> collectElementAreas(Ielement element)
    {
        // Create the areas list
        List<RectF> areas = new ArrayList<RectF>(); 
        
        // IF Element exists
        if (element == null)
        {
            // A null element gives an empty list. The caller keeps ownership of the element and
            // releases it.
            Logger.e(logTag, "Unable to get element areas, element is null");
        }
        else
        {
            // Create a rectangle vector
            IRectangleVector areaRectangles = new RectangleVector();
            
            // Get an array of areas
            element.area(areaRectangles);

            // Process each rectangle
            for (int index = 0; index < areaRectangles.size(); index++)
            {
                // Get the area
                Irectangle rectangle = areaRectangles.at(index);
                
                // Add the area
                areas.add(new RectF(
                    rectangle.left(),
                    rectangle.top(),
                    rectangle.right(),
                    rectangle.bottom()
                ));
            }
        }
        
        return areas;
    }

    /**
     * Collects the image areas of a view
     * @param view
     * @return converted list of images
     */
    private static List<ImageModel> collectImages(Iview view)
    {
        // Create the images list 
        List<ImageModel> images = new ArrayList<ImageModel>(); 

        // Count and fetch use the same "image" filter, so index i is the i-th image element of the
        // view. Each element is released once its areas are copied.
        IStringVector type = new StringVector();
        type.push_back("image");
        
        long imageCount = view.count_elements(type);

        // Process each image
        for (long imageIndex = 0; imageIndex < imageCount; imageIndex ++)
        {
            // Get the image area
            Ielement imageElement = view.get_element(type, imageIndex);
            
            // IF Image exists
            if (imageElement != null)
            {
                // Create the image model
                ImageModel imageModel = new ImageModel();
                
                // Collect the areas
                imageModel.imageAreas.addAll(collectElementAreas(imageElement));

                // Store the model
                images.add(imageModel);

                // Clear the element
                imageElement.release();
            }
        }
        
        return images;
    }

    /**
     * A null model gives null. Unlike a direct deserialize, this may grow an XMDF view cache until
     * the location resolves. The caller owns and releases the result.
     */
    private Ilocation resolveLocation(ILocationModel model) {
        Ilocation result;
        if (model == null) {
            result = null;
        } else {
            result = deserializeLocation(model.getSerialized());
        }
        return result;
    }

    /**
     * Returns the native location for serialized location data.
     * Generates more view cache while the location cannot be resolved and the cache is incomplete.
     * @param serializedLocation
     * @return the native location
     */
    private Ilocation deserializeLocation(byte[] serializedLocation) {
        Ilocation result = null;
        if (serializedLocation != null) {
            // Each pass either resolves the data, adds one more cached view, or stops once the
            // analyzer is complete. Non-XMDF documents get a single attempt. Resolving a location
            // far into an XMDF book can therefore analyze many views.
            while (result == null) {
                result = document.deserialize(ByteArray.byteVector(serializedLocation));
                if (result == null) {
                    if (needsToGenerateViewCache()) {
                        generateMoreViewCache();
                    } else {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Saves first, because saveViewCache needs both the analyzer and the cache, and both are gone
     * after the release below.
     */
    private void releaseViews() {
        // Save the view cache
        if (documentType == DocumentType.XMDF) {
            saveViewCache(layoutModel);
        }
        
        // Clear the model
        if (viewCache != null) {
            viewCache.release();
            viewCache = null;
        }
        if (viewAnalyzer != null) {
            viewAnalyzer.release();
            viewAnalyzer = null;
        }
    }

    /**
     * Recurses once per TOC level, so stack depth follows the depth of the table of contents.
     */
    private void populateTocChildren(TocItem parent, Itoc_item tocItem) throws ReadingException {
        if (tocItem != null) {
            int count = (int) tocItem.count();
            // The core reports errors separately from return values, so the check must follow
            // count(). On an error this level gets no children.
            try {
                // Stop if the core reported an error
                Errors.check(logTag);
            } catch (Errors$CoreException e) {
                return;
            }

            for (int i=0; i < count; i++)
            {
                // Get the child item
                Itoc_item child = tocItem.get(i);
                
                // IF Child exists
                if (child != null) {
                    // Convert the child
                    TocItem childModel = toTocItem(child);

                    // Populate the child's children
                    parent.getChildren().add(childModel);
                    populateTocChildren(childModel, child);
                    
                    // Release the locator
                    child.release();
                }
            }
        }
    }

    /**
     * File layout: a 4-byte big-endian view count followed by the serialized analyzer, all
     * deflate-compressed; loadViewCache reads it back in the same order. Returns false when
     * anything is missing, the directory cannot be made, or writing fails.
     */
    private boolean saveViewCache(IPageLayoutModel layoutModel) {
        boolean success = false;
        if (viewAnalyzer != null && viewCache != null && layoutModel != null) {
            String path = buildCachePath(cacheDirectory, layoutModel);
            Logger.i(logTag, "Saving view cache: " + path);
    
            // Create the directory if it doesn't exist
            int index = path.lastIndexOf('/');
            // If the path has no separator after its first character, the whole path is used as
            // the directory.
            String dir = path;
            if (index > 0) {
                dir = path.substring(0, index);
            }
            File cacheFilePath = new File(dir);
            if (!cacheFilePath.exists() && !cacheFilePath.mkdirs()) {
                Logger.e(logTag, "Unable to create cache directory: " + dir);
            } else {
    
                // Save the reader's cache
                IByteVector analyzerData = new ByteVector();
                viewAnalyzer.serialize(analyzerData);
                int views = (int) viewCache.length();
                Logger.i(logTag, "Saving view cache - views:" + views);
                // ByteBuffer writes big-endian, so 300 views are stored as the bytes 00 00 01 2C.
                byte[] viewSize = ByteBuffer.allocate(4).putInt(views).array();
                byte[] data = ByteArray.byteArray(analyzerData);
                // The native vector is freed as soon as its bytes have been copied out.
                analyzerData.delete();
                try {
                    // Open the file for output
                    OutputStream out = new DeflaterOutputStream(new FileOutputStream(path));
                    out.write(viewSize);
                    out.write(data);
                    // An IOException leaves success false and is not logged.
                    out.close();
                    
                    // The save was completed successfully
                    success = true;
                } catch (IOException ex) {
                }
            }
        }
        return success;
    }

    private boolean loadViewCache(IPageLayoutModel layoutModel, Iview_analyzer analyzer) {
        // Returns true only when the analyzer was fed data from the file. A missing, unreadable,
        // short or out-of-range file returns false, and the caller then analyzes views itself.
        boolean result = false;

        // Get the actual path
        String path = buildCachePath(cacheDirectory, layoutModel);
        
        Logger.i(logTag, "Loading view cache:" + path);

        File cacheFile = new File(path);

        try {
            if (cacheFile.exists() && cacheFile.canRead()) {
                byte[] data = new byte[4];

                // Open the file for input
                InflaterInputStream in = new InflaterInputStream(new FileInputStream(cacheFile));

                try {

                    // Read a block of data
                    int read = 0;
                    // The header must arrive as exactly four bytes in the first read. Anything
                    // shorter is treated as an invalid file.
                    if ((read = in.read(data, 0, 4)) == 4) {

                        // Read big-endian to match saveViewCache. The count is not passed on; it
                        // only guards against a corrupt file, and anything outside 0 to 100000 is
                        // rejected.
                        int views = ByteBuffer.wrap(data).getInt();

                        Logger.i(logTag, "loading views:" + views);

                        // IF More than 100k views
                        if (views < 0 || views > 100000) {
                            in.close();
                            Logger.e(logTag, "Unable to load view cache: corrupt file - " + views);
                        } else {
                            data = new byte[4096];

                            // Load the views
                            // Read until empty
                            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                            // The rest of the stream is analyzer data, read in 4096-byte chunks
                            // until the inflater reports the end.
                            while((read = in.read(data)) > 0) {
                                byteOut.write(data, 0, read);
                            }
                            ByteVector in2 = ByteArray.byteVector(byteOut.toByteArray());
                            analyzer.deserialize(in2);
                            Delete.byteVector(in2);
                            byteOut.close();
                            result = true;
                        }
                    } else {
                        Logger.e(logTag, "Unable to load view cache: invalid file");
                    }
                } finally {
                    in.close();
                }
            }
        }
        // Suppress
        catch (Exception ex) {
            // Any failure, including a damaged compressed stream, is logged and reported as false.
            Logger.e(logTag, "Unable to load view cache: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Fills navigation flags, page counts and start and end locations from the model's native
     * view. A model without a view is hidden and false is returned.
     */
    private boolean populatePage(PageModel pageModel) {
        boolean result = false;
        Iview view = pageModel.getNativeView();
        if (view == null) {
            pageModel.setHidden(true);
            Logger.e(logTag, "Unable to populate, page is not populated");
        } else {

            // Load the property
            boolean canNext = false;
            Iproperty property = new property();
            // Any property value other than "0" allows the move, but the native first-view and
            // last-view flags override it.
            view.get_property(property, "canNext", 0);

            // IF Can Next
            if (!property.getvalue().equals("0") && !view.is_last_view()) {
                canNext = true;
            }

            // Load the property
            boolean canPrev = false;
            view.get_property(property, "canPrev", 0);

            // IF Can Previous
            if (!property.getvalue().equals("0") && !view.is_first_view()) {
                canPrev = true;
            }

            // Read the page number of the view
            int realPage = 0;
            try {
                view.get_property(property, "page", 0);
                // A missing or non-numeric page property leaves 0, which marks the page as first
                // below.
                realPage = Integer.parseInt(property.getvalue());
            } catch (Exception ex) {
            }
            pageModel.setPageNumber(realPage);

            // IF XMDF
            if (documentType == ReadingEnums.DocumentType.XMDF) {
                // IF Analyzer exists, is complete, and view cache exists
                if (viewAnalyzer != null && viewAnalyzer.is_complete() && viewCache != null) {
                    // Record the number of pages
                    pageModel.setPagesTotal((int) (viewCache.length() - 1));
    
                    // IF Last view
                    if (realPage >= viewCache.length() - 1) {
                        // The count is final only once analysis is complete. The last cached entry
                        // is not counted as a page, so with 11 cached views the total is 10 and
                        // page 10 is last.
                        canNext = false;
                        pageModel.setLastPage(true);
                    }
                }
            } // IF Dotbook and canNext
            else if (documentType == ReadingEnums.DocumentType.DOTBOOK && canNext) {
                // Load the property
                int totalPages = 0;
                try {
                    view.get_property(property, "pages", 0);
                    totalPages = Integer.parseInt(property.getvalue());
                } catch (Exception ex) {
                }

                // Record the total page count
                pageModel.setPagesTotal(totalPages);

                // IF Last view
                if (realPage + 1 >= totalPages) {
                    // Dotbook page numbers are 0-based here: with 48 pages, page 47 is last. A
                    // page count that failed to parse stays 0, which also ends forward navigation.
                    // This branch only runs when canNext was true.
                    canNext = false;
                    pageModel.setLastPage(true);
                }
            }

            // Record whether the model has a next page
            pageModel.setCanNext(canNext);

            // IF At the first page
            if (canPrev && realPage <= 0) {
                // A page number of 0 or less always disables going back, whatever the view
                // reports.
                canPrev = false;
                pageModel.setFirstPage(true);
            }

            // Record whether the model has a previous page
            pageModel.setCanPrevious(canPrev);

            // Find the start location
            Ilocation start = view.begin();
            // When the view has a start, the page number is replaced by that start's intrinsic
            // page. The property value read above only survives for views without a start.
            if (start != null) {
                // Convert the location model
                LocationModel startModel = toLocationModel(start);

                // Set the page start and number
                pageModel.setPageNumber(startModel.getIntrinsicPage());
                pageModel.setLocationStart(startModel);

                // Clean up the location
                start.release();
            }

            // Find the end location
            Ilocation end = view.end();
            if (end != null) {
                LocationModel endModel = toLocationModel(end);
                pageModel.setLocationEnd(endModel);

                // Clean up the location
                end.release();
            }

            // Mark the model as populated
            pageModel.setPopulated(true);
            
            result = true;
        }
        return result;
    }

    /**
     * Fills the selection model with the data between two locations.
     * @param model
     * @param selection
     * @param location1 - a location in the page
     * @param location2 - a location in the page
     * @return true if there is a valid selection, false if it is null or empty.
     */
    private boolean fillSelection(PageModel model, TextSelectionModel selection, Ilocation location1, Ilocation location2) {
        // Returns true when the range covers at least one text area. The caller keeps ownership of
        // both locations; only the span made here is released.
        boolean result = false;
        selection.clear();
        // The locations are ordered so either drag direction works. flipped tells the caller they
        // arrived reversed.
        boolean flipped = location1.compare(location2) > 0;
        Ilocation startLocation = !flipped ? location1 : location2;
        // Only LeftToRight flow is treated as horizontal text. Any other flow is handled as
        // vertical columns.
        Ilocation endLocation = !flipped ? location2 : location1;

        // Get the flow
        PageFlowEnum flow = getPageFlow();
        
        // Set the text orientation based on the page flow
        selection.setTextOrientation(flow == PageFlowEnum.LeftToRight ? TextOrientationEnum.Horizontal : TextOrientationEnum.Vertical);
        
        // Get the select areas
        List<RectF> selectedAreas = collectTextAreas(model, startLocation, endLocation);
        selection.setSelectedTextAreas(selectedAreas);

        // IF There are selected areas
        if (!selectedAreas.isEmpty()) {
            result = true;
            // Get the highlighted text
            RectF startArea = selectedAreas.get(0);
            RectF endArea = selectedAreas.get(selectedAreas.size() - 1);

            // IF Horizontal
            if (flow == PageFlowEnum.LeftToRight) {
                // Horizontal text starts at the top-left of the first area and ends at the
                // bottom-right of the last.
                selection.setStartPoint(new PointF(startArea.left, startArea.top));
                selection.setEndPoint(new PointF(endArea.right, endArea.bottom));
            } 
            // ELSE Vertical
            else {
                // Vertical columns run right to left, so the start is the first area's top-right
                // and the end is the last area's bottom-left.
                selection.setStartPoint(new PointF(startArea.right, startArea.top));
                selection.setEndPoint(new PointF(endArea.left, endArea.bottom));
            }

            // Build the selected text
            Ispan selectionSpan = document.make_span(startLocation, endLocation);
            if (selectionSpan != null) {
                String text = selectionSpan.text();
                selection.setSelectedText(text);

                selectionSpan.release();
            }

            // Both locations are serialized into models, so the caller may release the native
            // locations afterwards.
            selection.setStartLocation(toLocationModel(startLocation));
            selection.setEndLocation(toLocationModel(endLocation));
            selection.setFlipped(flipped);
        }

        return result;
    }

    /**
     * Collects the internal links of a view
     * @param view
     * @return converted list of internal links
     */
    private List<InternalLinkModel> collectInternalLinks(Iview view)
    {
        // Create the model list 
        List<InternalLinkModel> models = new ArrayList<InternalLinkModel>(); 

        // Only "internal_link" elements are counted and fetched, so the index runs over links
        // alone. Each target location is serialized before it is released.
        IStringVector type = new StringVector();
        type.push_back("internal_link");
        
        long elementCount = view.count_elements(type);

        // Process each element
        for (long elementIndex = 0; elementIndex < elementCount; elementIndex ++)
        {
            // Get the element area
            Ielement element = view.get_element(type, elementIndex);
            
            // IF Element exists
            if (element != null)
            {
                // Create the model
                InternalLinkModel elementModel = new InternalLinkModel();
                
                // Serialize the location model
                Ilocation location = element.get_location();
                ILocationModel locationModel = toLocationModel(location);
                elementModel.setLocation(locationModel);

                // Collect the areas
                List<RectF> areas = collectElementAreas(element);
                elementModel.setAreas(areas);

                // Store the model
                models.add(elementModel);

                // Clean up the internals
                location.release();

                // Clear the element
                element.release();
            }
        }
        
        return models;
    }

    /**
     * Collects the mask links of a page's view into the page model
     * @param pageModel
     */
    private void populateMaskLinks(PageModel pageModel)
    {
        // IF XMDF
        if (documentType == DocumentType.XMDF)
        {
            // Create the model list 
            List<MaskLinkAreaModel> models = new ArrayList<MaskLinkAreaModel>(); 

            // Get the view
            Iview view = pageModel.getNativeView();

            // IF View exists
            if (view == null) {
                // A missing view only logs; the model keeps whatever mask links it had before.
                Logger.e(logTag, "Unable to retrieve mask links: view is not populated");
            }
            else
            {
                // Only XMDF pages have mask links. For other types the model's mask links are left
                // untouched.
                IStringVector type = new StringVector();
                type.push_back("mask_link");
                
                int maskLinkCount = (int) view.count_elements(type);
    
                // Process each mask link
                for (int maskLinkIndex = 0; maskLinkIndex < maskLinkCount; maskLinkIndex ++)
                {
                    // Get the mask link element
                    Ielement maskLinkElement = view.get_element(type, maskLinkIndex);
                    
                    // IF Mask link exists
                    if (maskLinkElement != null)
                    {
                        Iproperty property = new property();
                        
                        // Get the mask id
                        maskLinkElement.get_property(property, "maskId", 0);
                        // A missing or empty id never hits the cache. Such links get a new model
                        // on every page, and their state is not shared.
                        String maskId = property.getvalue();
                        
                        MaskLinkModel maskLink;
                        
                        // IF An id exists
                        if (maskId != null && maskId.length() != 0 && maskLinkCache.containsKey(maskId))
                        {
                            // Get the link from the cache
                            maskLink = maskLinkCache.get(maskId);
                        }
                        else
                        {
                            // Get the lifetime
                            maskLinkElement.get_property(property, "maskLifeTime", 0);
                            // Lifetime and polygon are read only for a link not yet cached. A
                            // cached link keeps the values from the first page it appeared on.
                            String maskLifetime = property.getvalue();
                            
                            // Get the mask polygon
                            maskLinkElement.get_property(property, "polygon", 0);
                            String polygon = property.getvalue();
                            
                            // Create the mask area model
                            maskLink = new MaskLinkModel();
                            maskLink.setId(maskId);
                            maskLink.setLifetime(MaskLifeTime.parseLifetime(maskLifetime));
                            maskLink.setPolygon(polygon);
                            
                            // Store the link in the cache
                            maskLinkCache.put(maskId, maskLink);
                        }
    
                        // Collect the areas
                        List<RectF> areas = collectElementAreas(maskLinkElement);
                        
                        // Clear the element
                        maskLinkElement.release();
    
                        // The link model is shared across pages, while the areas belong to this
                        // page only.
                        models.add(new MaskLinkAreaModel(maskLink, areas));
                    }
                }
                
                pageModel.setMaskLinks(models);
            }
        }
    }

    /**
     * Collects the external links of a view
     * @param view
     * @return converted list of external links
     */
    private static List<ExternalLinkModel> collectExternalLinks(Iview view) {

        // Create the model list
        List<ExternalLinkModel> models = new ArrayList<ExternalLinkModel>();

        // Needs no document state. The URL is copied out before the element is released.
        IStringVector type = new StringVector();
        type.push_back("external_link");

        long elementCount = view.count_elements(type);

        // Process each element
        for (long elementIndex = 0; elementIndex < elementCount; elementIndex++) {
            // Get the element area
            Ielement element = view.get_element(type, elementIndex);

            // IF Element exists
            if (element != null) {
                // Create the model
                ExternalLinkModel elementModel = new ExternalLinkModel();

                // Get the url
                elementModel.setUrl(element.url());

                // Collect the areas
                List<RectF> areas = collectElementAreas(element);
                elementModel.setAreas(areas);

                // Store the model
                models.add(elementModel);

                // Clear the element
                element.release();
            }
        }

        return models;
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so a checked
        // Exception passes through undeclared. The return type only exists so callers can write
        // throw sneakyThrow(e).
        throw (T) thrown;
    }

    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------
    @Override
    public void cancelRender() {
    }    
    
    /**
     * Stops a find running in the native document. Requires an open document.
     */
    @Override
    public void cancelSearch() {
        document.abort_find();
    }

    /**
     * Releases in order of dependence: views (saving the XMDF cache first), then the navigator,
     * the document, and finally the stream the document reads. Repeated calls do nothing further,
     * because every field is nulled after release.
     */
    @Override
    public void close()
    {
        releaseViews();
        
        // IF Navigator exists
        if (navigator != null) 
        {
            // Release the navigator
            navigator.release();
            navigator = null;
        }
        
        // IF Document exists
        if (document != null) 
        {
            // Release the document
            document.release();
            document = null;
        }
    
        // IF File stream exists
        if (fileStream != null) 
        {
            // Release the fileStream
            fileStream.release();
            fileStream = null;
        }
        Logger.v(logTag, "close");
    }
    
    /**
     * Also clears the types, cache directory, mask link cache and layout, so open cannot be used
     * on this object afterwards.
     */
    @Override
    public void destroy() {
        // Close the document
        close();

        // Clean up references
        wordBreakIterator = null;
        cacheDirectory = null;
        documentType = null;
        fileType = null;
        maskLinkCache = null;
        layoutModel = null;
    }

    /**
     * Adds at most one view to an XMDF cache, and writes the analyzer to disk only when a view was
     * actually added. Other types, or a missing analyzer, do nothing.
     */
    @Override
    public void generateMoreViewCache() {
        // IF XMDF and an analyzer exists
        if (documentType == DocumentType.XMDF && viewAnalyzer != null) 
        {
            // Create 1 more cache.  This method may fail to populate the cache
            boolean wasCached = viewAnalyzer.cache_n(1);
            
            // Update the cache
            if (viewCache != null) {
                // The old cache object is released and fetched again from the analyzer so it
                // includes the view just added.
                viewCache.release();
                viewCache = null;
            }

            Logger.i(logTag, "Generating cache...");
            viewCache = viewAnalyzer.get_cache();
    
            // IF A cache was generated
            if (wasCached) {
                // Save the view cache
                saveViewCache(layoutModel);
            }
        }
    }

    /**
     * Always Reflow for this class.
     */
    @Override
    public ContentLayoutEnum getContentLayout() {
        // Default to Reflow
        ContentLayoutEnum layout = ContentLayoutEnum.Reflow;
        
        return layout;
    }

    /**
     * Only XMDF reports an orientation, taken from the "orientation" parameter. Any other value or
     * document type gives None.
     */
    @Override
    public ContentOrientationEnum getContentOrientation() {
        // Default to None
        ContentOrientationEnum orientation = ContentOrientationEnum.None;
        
        // IF This is an Xmdf file
        if (documentType == DocumentType.XMDF) {
            // Get the orientation parameter
        	String paramOrientation = document.get_parameter("orientation"); 
        	
        	// IF Portrait
        	if ("portrait".equals(paramOrientation)) {
        		orientation = ContentOrientationEnum.Portrait;
        	}
        	// ELSE IF Landscape
        	else if ("landscape".equals(paramOrientation)) {
        		orientation = ContentOrientationEnum.Landscape;
        	}
        }
        
        return orientation;
    }

    /**
     * Always Auto for this class.
     */
    @Override
    public ContentSpreadEnum getContentSpread() {
        // Default to Auto
        ContentSpreadEnum spread = ContentSpreadEnum.Auto;
        
        return spread;
    }

    /**
     * Intrinsic pages are 1-based and page positions 0-based. Page 1 maps to position 0, and pages
     * of 0 or less clamp to 0.
     */
    @Override
    public ILocationModel getLocationFromIntrinsicPage(int intrinsicPage)
    {
        int pagePosition = intrinsicPage - 1;
        
        if (pagePosition < 0) {
            pagePosition = 0;
        }
        
        return getLocationFromPagePosition(pagePosition);
    }

    /**
     * The fractional part is dropped, so 2.7 looks up view 2. Returns null when there is no view
     * cache or the position is not cached.
     */
    @Override
    public ILocationModel getLocationFromPagePosition(double pagePosition)
    {
        LocationModel locationModel = null;
        
        // IF View cache exists
        if (viewCache != null)
        {
            Ilocation location = viewCache.locate((long) Math.floor(pagePosition));
            if (location != null) 
            {
                locationModel = toLocationModel(location);
                location.release();
            }
        }
        
        return locationModel;
    }

    /**
     * Null data yields the first page. For XMDF, resolving may grow the view cache; null is
     * returned if the data still cannot be resolved.
     */
    @Override
    public ILocationModel getLocationFromSerialized(byte[] serialized)
    {
        ILocationModel locationModel = null;
        
        // IF No serialized data exists
        if (serialized == null)
        {
            // Use the first page
            locationModel = getLocationFromPagePosition(0);
        }
        else
        {
            // Convert the serialized data
                Ilocation location = deserializeLocation(serialized);
            
            // IF Successful
            if (location != null)
            {
                locationModel = toLocationModel(location);
                location.release();
            }
            else 
            {
                locationModel = null;
            }
        }
        
        return locationModel;
    }
    
    @Override
    public float getMaxZoom() {
        return 4;
    }

    /**
     * A stored flow, from open or setPageFlow, wins. Otherwise "right" binding gives LeftToRight,
     * and "left", a missing value or any other value gives RightToLeft.
     */
    @Override
    public PageFlowEnum getPageFlow() {
            // Cache the page flow
            PageFlowEnum flow = null;
            
            // IF The flow has been previously set
            if (pageFlow != null) {
                flow = pageFlow;
            } 
            // ELSE Check the metadata
            else {
                // Get the binding direction
            	String paramBindingdirection = document.get_parameter("bindingDirection");
                
                // IF Binding direction exists and is left or right
                if ("left".equals(paramBindingdirection))
                {
                    // This document's native flow is right to left
                    flow = PageFlowEnum.RightToLeft;
                }
                else if ("right".equals(paramBindingdirection))
                {
                    // This document's native flow is left to right
                    flow = PageFlowEnum.LeftToRight;
                }
                else
                {
                    // Default to right to left
                    flow = PageFlowEnum.RightToLeft;
                }
            }
        
        return flow;
    }

    /**
     * Returns an empty list when there is no root or the core reports an error. Entries whose
     * fetch reports an error are skipped.
     */
    @Override
    public List<TocItem> getTableOfContents() {
        List<TocItem> tocItems = new ArrayList<TocItem>();
        Itoc_item item = document.toc_root();

        // IF Retrieved the item
        if (item != null)
        {
            try {
                // Stop if the core reported an error
                Errors.check(logTag);
            } catch (Errors$CoreException e) {
                return tocItems;
            }

            // Process children
            int count = (int) item.count();
            // The check must follow count(), since the core reports errors separately from return
            // values.
            try {
                // Stop if the core reported an error
                Errors.check(logTag);
            } catch (Errors$CoreException e) {
                return tocItems;
            }

            for (int i=0; i < count; i++)
            {
                // Read the next node
                Itoc_item child = item.get(i);
                if (child != null)
                {
                    try {
                        // Skip the child if the core reported an error
                        Errors.check(logTag);
                    } catch (Errors$CoreException e) {
                        continue;
                    }

                    // Convert the item
                    TocItem tocModel = toTocItem(child);

                    // Convert child's children
                    try {
                        // A failure deeper in the tree keeps this entry, with whatever children
                        // were added before the failure.
                        populateTocChildren(tocModel, child);
                    } catch (ReadingException ex) {
                    }
                    
                    // Cleanup deep data
                    child.release();

                    // Store the model
                    if (tocModel != null) {
                        tocItems.add(tocModel);
                    }
                }
            }
        }

        return tocItems;
    }

    /**
     * Returns the text from the start location forward by charactersAfter units of words or
     * characters. Returns null when the start cannot be resolved, or when copying and no view or
     * view start exists.
     */
    @Override
    public String getText(ILocationModel startLocationModel, boolean copyToClipboard, TextType textType,  
            int charactersBefore, int charactersAfter)
    {
        String selectedText = null;

        // Resolve the location
        Ilocation startLocation = resolveLocation(startLocationModel);
        
        if (startLocation != null)
        {
            // IF Should copy to clipboard
            if (copyToClipboard) {
                // Navigate to the location
                navigator.go(startLocation);

                // Release the old location
                startLocation.release();
                // For copying, the given location is replaced by the beginning of the view that
                // contains it, so the text starts at the top of that page.
                startLocation = null;
                
                // Get the view and start location
                Iview view = navigator.make_view();
                
                // IF No view
                if (view == null) {
                    return null;
                }
                
                // Get the start point of the view
                startLocation = view.begin();
                
                // Clean up
                view.release();
                
                // IF Unavailable
                if (startLocation == null) {
                    return null;
                }
            }

            // Counts are in units of this iterator: words for TextType.Word, otherwise characters.
            String iterator = textType == TextType.Word ? "word" : "character";

            // Begin the before location with the start location
            Ilocation beforeLocation = startLocation;
            
            // IF Needs numerator space
            if (charactersBefore > 0)
            {
                // Create the iterator
                Iiterator beforeIterator = document.make_iterator(iterator, startLocation);

                // IF Created
                if (beforeIterator != null)
                {
                    // Move the iterator to the ending
                    beforeIterator.next(-charactersBefore);
                    
                    // Replace the location
                    beforeLocation = beforeIterator.locate();
                    
                    // Clean up
                    beforeIterator.release();
                }
            }

            // Begin the after location with the start location
            Ilocation afterLocation = startLocation;
            
            // IF Needs denominator space
            if (charactersAfter > 0)
            {
                // Create the iterator
                Iiterator afterIterator = document.make_iterator(iterator, startLocation);
                
                // IF Created
                if (afterIterator != null)
                {
                    // Move the iterator to the ending
                    afterIterator.next(charactersAfter);
                    
                    // Replace the location
                    afterLocation = afterIterator.locate();
                    
                    // Clean up
                    afterIterator.release();
                }
            }
            
            // IF Before and after locations exist
            if (beforeLocation != null && afterLocation != null)
            {
                // Get the final selection
                Ispan selectionSpan = document.make_span(startLocation, afterLocation);

                // IF Selection span exists
                if (selectionSpan != null)
                {
                    // Get the text
                    selectedText = selectionSpan.text();
                    
                    // Clean up
                    selectionSpan.release();
                }
            }
            
            // IF Before location is not start location
            if (beforeLocation != null && beforeLocation != startLocation)
            {
                // Only locations produced by an iterator are released here. One still equal to
                // startLocation is released once below, which avoids a double release.
                beforeLocation.release();
            }
            
            // IF After location is not start location
            if (afterLocation != null && afterLocation != startLocation)
            {
                afterLocation.release();
            }
            
            // IF Start location exists
            if (startLocation != null)
            {
                // Clean up
                startLocation.release();
            }
        }
        
        return selectedText;
    }

    @Override
    public List<RectF> getTextAreas(PageModel model, ILocationModel startLocationModel, ILocationModel endLocationModel)
    {
        // Returns null, not an empty list, when either location cannot be resolved. A resolved
        // pair on a model without a view also gives null.
        List<RectF> areas = null;
        
        // Resolve the locations
        Ilocation startLocation = resolveLocation(startLocationModel);
        Ilocation endLocation = resolveLocation(endLocationModel);
        
        // IF Both locations exist
        if (startLocation != null && endLocation != null)
        {
            // Get the page view
            Iview view = model.getNativeView();

            Ilocation areaStartLocation;
            Ilocation areaEndLocation;

            // IF View exists
            if (view != null)
            {
                // IF The start location is before the view
                areaStartLocation = view.begin();
                // The range is clipped to the view, so a selection that started on another page
                // yields only this page's areas. Whichever location is not used is released at
                // once.
                if (startLocation.compare(areaStartLocation) < 0)
                {
                    // Prevent revealing too many areas
                    startLocation.release();
                }
                else
                {
                    // Use the original start location
                    areaStartLocation.release();
                    areaStartLocation = startLocation;
                }
                
                // IF The end location is greater than the view end
                areaEndLocation = view.end();
                if (endLocation.compare(areaEndLocation) > 0)
                {
                    // Prevent revealing too many areas
                    endLocation.release();
                }
                else
                {
                    // Use the original end location
                    areaEndLocation.release();
                    areaEndLocation = endLocation;
                }
                
                // Collect the areas
                areas = collectTextAreas(model, areaStartLocation, areaEndLocation);
            }
            else
            {
                // Without a view nothing is collected, but both resolved locations are still
                // released below.
                areaStartLocation = startLocation;
                areaEndLocation = endLocation;
            }
            
            // Clean up
            areaStartLocation.release();
            areaEndLocation.release();
        }
        
        return areas;
    }

    @Override
    public double getTotalPageCount() {
        // XMDF counts the views analyzed so far, so its total grows as the cache is generated.
        // Dotbook reads the "pages" parameter. Any other type, or an unparsable value, gives 0.
        double pagesTotal = 0;
        
        // IF XMDF
        if (documentType == DocumentType.XMDF) 
        {
            // IF A view cache exists
            if (viewCache != null) {
                // Record the number of pages
                pagesTotal = (int) viewCache.length();
            }
        } // IF Dotbook 
        else if (documentType == DocumentType.DOTBOOK) 
        {
            // Get the parameter
            String paramPages = document.get_parameter("pages");
            
            // Load the property
            try {
                pagesTotal = Integer.parseInt(paramPages);
            } catch (Exception ex) {
            }
        }

        return pagesTotal;
    }

    @Override
    public int getViewportHeight() {
        // Viewport size is not tracked here and is always reported as 0.
        return 0;
    }

    @Override
    public int getViewportWidth() {
        return 0;
    }

    @Override
    public boolean hasLeftRightPages() {
        // Return true
        return true;
    }

    @Override
    public boolean isLocationInPage(PageModel model, ILocationModel locationModel)
    {
        // A page covers the half-open range [begin, end): its begin location counts as inside, its
        // end location does not. Hidden pages report false.
        boolean inRange = false;

        // A null argument, an unpopulated visible page or an unresolvable location throws a plain
        // Exception to the caller, even though the method declares none.
        try {
            // IF A model is missing
            if (model == null || locationModel == null) {
                // Throw an exception to the caller
                throw new Exception();
            }

            // IF The model is not hidden
            if (!model.isHidden()) {

                // IF The page is not populated
                if (!model.isPopulated()) {
                    throw new Exception();
                }

                // Resolve the location
                Ilocation location = resolveLocation(locationModel);

                // IF The location does not exist
                if (location == null) {
                    throw new Exception();
                }

                // Get the start location
                Ilocation beginModel = model.getNativeView().begin();

                // IF The model for the page exists
                if (beginModel != null) {
                    // IF The location is not before the view
                    if (location.compare(beginModel) >= 0) {
                        // Get the end location
                        Ilocation endModel = model.getNativeView().end();

                        // IF The end location exists
                        if (endModel != null) {
                            // IF The location is in the range
                            inRange = location.compare(endModel) < 0;
    
                            // Clean up
                            endModel.release();
                        }
                    }
                    beginModel.release();
                }

                location.release();
            }
        } catch (Exception ex) {
            // Pass the failure on to the caller unchanged
            throw sneakyThrow(ex);
        }
        
        return inRange;
    }

    /**
     * Creates a new navigator object with the specified layout
     * @param layoutModel
     * @return
     */
    public boolean make_navigator(IPageLayoutModel layoutModel) {
        // Repeats the navigator steps of setLayout without the cache setup. A zero width or height
        // returns false and leaves the views untouched.
        boolean result = false;
        // IF The model exists
        if (layoutModel == null) {
            result = false;
        }
        // ELSE IF Page not set
        else if (layoutModel.getWidth() == 0 || layoutModel.getHeight() == 0) {
            Logger.e(logTag, "Unable to set layout, width and height must both be non-zero");
        } else {
        
            // Release the old views
            releaseViews();
            
            // IF XMDF
            if (documentType == DocumentType.XMDF)
            {
                // Set the secondary dimensions
                setParameter("secondarySourceDimensions_width", Integer.toString(layoutModel.getWidth()));
                setParameter("secondarySourceDimensions_height", Integer.toString(layoutModel.getHeight()));
            }
            
            // Set the page size
            rectangle pageSize = new rectangle(0, 0, layoutModel.getWidth(), layoutModel.getHeight());
            
            // The layout is always built at 167 dpi, and the device DPI enters through the font
            // scale instead. Scale 100 at 334 dpi becomes round(100 * 334 / 167) = 200.
            long dpi = 167;
            
            // Compute the scaled value of the font scale factor - it expect a ratio 1-based value
            int fontScale = Math.round(layoutModel.getFontScale() * layoutModel.getDPI() / (float) dpi);
    
            // Set the FSK layout
            layout layout = new layout(pageSize, dpi, fontScale, "", false);
            Logger.d(logTag, "Configuring navigator - width:" + layoutModel.getWidth() + " height:" + layoutModel.getHeight() + " dpi: " + dpi +" fontScale:" + fontScale);
            
            // IF No navigator exists
            if (navigator == null)
            {
                // If the navigator cannot be created, the document and stream are released, and
                // the object must be opened again before further use.
                result = false;
                
                // Create a new navigator
                Inavigator newNavigator = document.make_navigator(layout, null);
                
                // IF Navigator exists
                if (newNavigator == null) {
                    // Clean up
                    document.release();
                    document = null;
                    
                    fileStream.release();
                    fileStream = null;
                } else {
                    navigator = newNavigator;
                    result = true;
                }
            }
            else
            {
                // Update the layout
                result = navigator.configure(layout);
            }
        }
        
        return result;
    }

    @Override
    public boolean needsToGenerateViewCache()
    {
        // Only XMDF with an incomplete analyzer ever needs more views. deserializeLocation loops
        // on this check.
        boolean result = documentType == DocumentType.XMDF && viewAnalyzer != null && !viewAnalyzer.is_complete();
        return result;
    }

    @Override
    public DocumentOpenErrors open(String filePath, IPageLayoutModel layoutModel, Map<String, String> parameters)
    {
        // Initialize the result
        DocumentOpenErrors result = DocumentOpenErrors.Unknown;
        
        // IF No file path was specified
        if (filePath == null)
        {
            Logger.e(logTag,"Unable to open document, no file path set");
            result = DocumentOpenErrors.NoFilePathSpecified;
        }
        else
        {
        	// IF Starts with file://
        	if (filePath.startsWith("file://")) {
        		filePath = filePath.substring("file://".length());
        	}

        	// Checked after the scheme, so a path with this prefix is reduced to whatever follows
        	// it.
        	if (filePath.startsWith("/mnt/sdcard/file://")) {
        		filePath = filePath.substring("/mnt/sdcard/file://".length());
        	}

        	// Store the document path
        	documentPath = filePath;
        	
        	// IF No layout was specified
            if (layoutModel == null)
            {
                Logger.e(logTag,"Unable to open document, no layout defined");
                result = DocumentOpenErrors.NoLayout;
            }
            // IF Layout is too small
            else if (layoutModel.getWidth() < 50 || layoutModel.getHeight() < 50)
            {
                // Either side under 50 pixels is refused before any file is opened.
                Logger.e(logTag,"Unable to open document, invalid layout");
                result = DocumentOpenErrors.InvalidLayout;
            }
            else
            {
                // Open the document
                fileStream = new file_stream(filePath, caps.C_READ.getValue());
                
                // IF File cannot be read
                if (!fileStream.good())
                {
                    // Clean up
                    fileStream.release();
                    fileStream = null;
                    
                    Logger.e(logTag,"Unable to open document, cannot open file: " + filePath);
                    result = DocumentOpenErrors.FileNotFound;
                }
                else
                {
                    fileStream.setInstancePointer(fileStream.getInstancePointer(), true);
                    // A MIME type the core cannot handle gives null.
                    document = document_creator.instance().create_document(fileType.getMimeType());
                    
                    // IF Document does not exist
                    if (document == null)
                    {
                        // Clean up
                        fileStream.release();
                        fileStream = null;

                        Logger.e(logTag,"Unable to open document, unsupported file type: " + fileType);
                        result = DocumentOpenErrors.UnsupportedFileType;
                    }
                    else
                    {
                        // IF Parameters exist
                        if (parameters != null)
                        {
                            // Process and set each of the parameters
                            for (Entry<String, String> entry : parameters.entrySet())
                            {
                                // Caller parameters go first, so the text scale table and
                                // deviceDPI set below override caller values with the same names.
                                // "cacheDirectory" is captured here as well.
                                setParameter(entry.getKey(), entry.getValue());
                            }
                        }

                        // Each configured font scale is rescaled by DPI / 167 and the results are
                        // joined by "::". At 334 dpi, 80, 100 and 120 become "160::200::240".
                        int[] fontScales = (int[]) SettingsFactory.createSettings(documentType).getFontScaleArraySetting().getValue();

                        StringBuilder fontScalesBuilder = new StringBuilder();
                        for (int i = 0; i < fontScales.length; ++i) {
                            int fontScale = fontScales[i];
                            fontScale = Math.round(fontScale * layoutModel.getDPI() / 167.0f);
                            fontScalesBuilder.append(fontScale);
                            if (i+1 != fontScales.length) {
                                fontScalesBuilder.append("::");
                            }
                        }
                        // The core is told 167 dpi, the same fixed value the layout uses in
                        // setLayout and make_navigator.
                        setParameter("text_scale_table", fontScalesBuilder.toString());
                        
                        // Set the device DPI
                        setParameter("deviceDPI", "167");

                        // Open the document
                        if (!document.open(fileStream))
                        {
                            // Clean up
                            document.release();
                            document = null;
                            
                            fileStream.release();
                            fileStream = null;
                            
                            // Read the pending core error
                            try {
                                // If open failed but the core holds no pending error, the result
                                // stays Unknown.
                                Errors.check(logTag);
                                result = DocumentOpenErrors.Unknown;
                            } catch (Errors$CoreException e)
                            {
                                int error = e.getId();
                                String errorString = e.getMessage() != null ? e.getMessage() : "";
                                
                                // Messages carrying one of the listed codes are reported as
                                // DrmCorrupted and never retried, both for DRM errors and for
                                // internal errors.
                                Logger.e(logTag, "Unable to open document, error:" + error + " message:" + errorString);
                                
                                // IF DRM
                                if (error == org.zennevex.core.document.error.E_DRM.getValue())
                                {
                                	// IF A specific failure
                                    if (errorString.contains("nautilusErrorCode:0x0000ff00") || errorString.contains("nautilusErrorCode:0x0000ff01") || errorString.contains("nautilusErrorCode:0x0000ff02"))
                                    {
                                    	// Do not retry
                                    	result = DocumentOpenErrors.DrmCorrupted;
                                    }
                                    // ELSE DRM is temporarily invalid
                                    else
                                    {
                                        // Other DRM errors are retried after 20 ms by running open
                                        // again from the start. With the shared counter starting
                                        // at 0, that allows at most four more attempts before
                                        // DrmUnknownError.
                                        openRetryCount++;
                                        // IF Retry Count is not exceeded
                                        if (openRetryCount < 5)
                                        {
                                            try {
                                                Thread.sleep(20);
                                            } catch (InterruptedException ex) {
                                            }

                                            // The retry repeats every step on the already stripped
                                            // path and blocks the calling thread while it sleeps.
                                            // An interrupt only cuts the sleep short.
                                            result = open(filePath, layoutModel, parameters);
                                        }
                                        else
                                        {
                                            result = DocumentOpenErrors.DrmUnknownError;
                                        }
                                    }
                                }
                                // ELSE IF Bad Stream 
                                else if (error == org.zennevex.core.document.error.E_BAD_STREAM.getValue())
                                {
                                	// Issue the error
                                	result = DocumentOpenErrors.BadStream;
                                }
                                // ELSE IF Missing metadata
                                else if (error == org.zennevex.core.document.error.E_NO_METADATA.getValue())
                                {
                                	// Issue the error
                                	result = DocumentOpenErrors.NoMetadata;
                                }
                                // ELSE IF Internal Error
                                else if (error == org.zennevex.core.document.error.E_INTERNAL_ERROR.getValue())
                                {
                                	// IF DRM embedded in error message
                                    if (errorString.contains("nautilusErrorCode:0x0000ff00") || errorString.contains("nautilusErrorCode:0x0000ff01") || errorString.contains("nautilusErrorCode:0x0000ff02"))
                                    {
                                    	// Do not retry
                                    	result = DocumentOpenErrors.DrmCorrupted;
                                    }
                                    // ELSE Unknown Internal Error
                                    else
                                    {
                                    	// Issue the error
                                    	result = DocumentOpenErrors.InternalError;
                                    }
                                }
                                // ELSE IF DRM is busy
                                else if (error == org.zennevex.core.document.error.E_DRM_BUSY.getValue() || error == org.zennevex.core.drm.error.E_BUSY.getValue())
								{
									// A busy DRM is retried every 100 ms while the shared counter
									// stays below 20. That is at most 19 retries, or about 1.9 s
									// of sleeping, when no other retry ran before.
									openRetryCount++;
                                	if (openRetryCount < 20)
									{
										try {
											Thread.sleep(100);
										} catch (InterruptedException ex) {
										}
		
										result = open(filePath, layoutModel, parameters);
								
									} else {
										result = DocumentOpenErrors.DrmBusy;
									}
								}
                                // ELSE Unknown Error
                                else
                                {
                                	result = DocumentOpenErrors.Unknown;
                                }
                            }
                        }
                        // ELSE IF Cannot create the navigator
                        else if (!make_navigator(layoutModel))
                        {
                            // Clean up
                            document.release();
                            document = null;
                            
                            fileStream.release();
                            fileStream = null;
                            
                            Logger.e(logTag,"Unable to open document, cannot create navigator");
                            result = DocumentOpenErrors.CannotCreateNavigator;
                        }
                        else
                        {
                            // Get the document's page flow
                            pageFlow = getPageFlow();
                            
                            // Get the beginning of the document
                            Ilocation beginLocation = document.begin();
                            
                            // IF The beginning is invalid
                            if (beginLocation == null)
                            {
                                // Clean up
                                document.release();
                                document = null;
                                
                                fileStream.release();
                                fileStream = null;
                                
                                Logger.e(logTag,"Unable to open document, document beginning is null");
                                result = DocumentOpenErrors.InternalError;
                            }
                            else
                            {
                                // Clean up the begin location
                                beginLocation.release();
                                
                                // IF Cannot create the navigator
                                if (!setLayout(layoutModel))
                                {
                                    // Clean up
                                    document.release();
                                    // Reaching here means setLayout failed after make_navigator
                                    // had already created the navigator. setLayout only
                                    // reconfigures that navigator and builds the view analyzer and
                                    // cache.
                                    document = null;
                                    
                                    fileStream.release();
                                    fileStream = null;
                                    
                                    Logger.e(logTag,"Unable to open document, cannot create navigator");
                                    result = DocumentOpenErrors.CannotCreateNavigator;
                                } else {
                                    // Create the word segmenter
                                    wordBreakIterator = BreakIterator.getWordInstance(Locale.JAPAN);
                                    // The word iterator exists only after a complete open, so text
                                    // selection requires one.
                                    result = DocumentOpenErrors.None;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Collects masks (XMDF only), mask links, text areas, images and links for a page that has a
     * view. Returns false and changes nothing when the view is missing.
     */
    @Override
    public boolean populatePageElementInfo(PageModel model)
    {
        // Processing key
        boolean processed = false;

        // Get the view
        Iview view = model.getNativeView();
        
        // IF Populated
        if (view == null)
        {
        }
        else
        {
            // IF Document type is xmdf
            if (documentType == DocumentType.XMDF)
            {
                // Create the model list 
                List<MaskAreaModel> models = new ArrayList<MaskAreaModel>(); 

                // Get the view
                Iview masksView = model.getNativeView();

                // IF View exists
                if (masksView == null) 
                {
                    Logger.e(logTag, "Unable to retrieve masks: view is not populated");
                }
                else
                {
                    StringVector maskType = new StringVector();
                    maskType.push_back("mask");
                    
                    int maskCount = (int) masksView.count_elements(maskType);
        
                    // Process each mask
                    for (int maskIndex = 0; maskIndex < maskCount; maskIndex ++)
                    {
                        // Get the mask element
                        Ielement maskElement = masksView.get_element(maskType, maskIndex);
                        
                        // IF Mask exists
                        if (maskElement != null)
                        {
                            Iproperty property = new property();
    
                            // Get the mask id
                            maskElement.get_property(property, "maskId", 0);
                            String maskId = property.getvalue();
                            
                            // Get the color of the mask
                            maskElement.get_property(property, "maskRgb", 0);
                            String rgb = property.getvalue();

                            // Determine the initial visibility
                            maskElement.get_property(property, "maskInitial", 0);
                            // Only "1" means initially visible. Any other value means hidden.
                            boolean initialVisibility = property.getvalue().equals("1"); 
                            
                            // Collect the location models
                            Ilocation startLocation = maskElement.get_location();
                            Ilocation endLocation = maskElement.get_location();
                            LocationModel startLocationModel = toLocationModel(startLocation);
                            LocationModel endLocationModel = toLocationModel(endLocation);
                            
                            // Collect the mask areas
                            List<RectF> areas = collectElementAreas(maskElement);
                            
                            // Clear the element
                            maskElement.release();
                            // The element is released first; both locations were already
                            // serialized into models.
                            startLocation.release();
                            endLocation.release();
        
                            // Create the mask area model
                            MaskModel mask = new MaskModel();
                            mask.setId(maskId);
                            mask.setInitiallyVisible(initialVisibility);
                            
                            // IF Has a mask id and the mask exists in the dictionary
                            if (maskId != null && maskId.length() != 0 && maskLinkCache.containsKey(maskId))
                            {
                                // Get the mask link
                                MaskLinkModel maskLink = maskLinkCache.get(maskId);
                                
                                // IF The mask link was toggled
                                if (maskLink.isToggled())
                                {
                                    // A toggled link inverts the initial visibility. The link
                                    // object is shared across pages through maskLinkCache, so a
                                    // toggle made on one page shows on the others.
                                    mask.setVisible(!initialVisibility);
                                }
                                // ELSE no change in visibility
                                else
                                {
                                    mask.setVisible(initialVisibility);
                                }
                            }
                            // ELSE Use the initial visibility
                            else
                            {
                                // This also covers a mask whose link is not cached yet. Mask links
                                // are gathered after the masks, so on a page's first visit only
                                // links cached from earlier pages apply.
                                mask.setVisible(initialVisibility);
                            }
                            
                            // A malformed color falls back to black.
                            mask.setColor(parseColor(rgb));
                            mask.setLocationStart(startLocationModel);
                            mask.setLocationEnd(endLocationModel);
     
                            models.add(new MaskAreaModel(mask, areas));
                        }
                    }
                    
                    // Store the models
                    model.setMasks(models);
                }
            }
            
            // Collect the mask links
            populateMaskLinks(model);

            // Get the start and end of the view
            Ilocation startLocation = view.begin();
            // Both locations are released once the areas are collected; the view itself stays with
            // the model.
            Ilocation endLocation = view.end();

            // Collect the text areas
            List<RectF> areas = collectTextAreas(model, startLocation, endLocation);
            
            // Set the areas
            model.getTextSelection().setTextAreas(areas);
            
            // Clear the view
            startLocation.release();
            endLocation.release();

            // Collect the images
            model.setImages(collectImages(view));

            // Collect the external links
            model.setExternalLinks(collectExternalLinks(view));

            // Collect the internal links
            model.setInternalLinks(collectInternalLinks(view));
            
            processed = true;
        }
        
        return processed;
    }

    /**
     * Populates every model in the group: it jumps to the start location, or to the document
     * beginning, and steps jumpOffset - zeroOffset views from there. Models that cannot be reached
     * are hidden, and the method always returns true.
     */
    @Override
    public boolean populatePageNavigationInfo(PageGroupModel group, ILocationModel startLocation, int zeroOffset)
    {
        // FOR Each page model that needs to be populated
        for (IPageModel pageModel : group)
        {
            PageModel model = (PageModel) pageModel;
            // Cache the location
            Ilocation location = null;
            
            // IF A location was specified
            if (startLocation != null) {
                // Instantiate the starting location
                location = deserializeLocation(startLocation.getSerialized());
                // IF Invalid
                if (location == null)
                {
                    // Only this model is hidden; the rest of the group is still processed.
                    Logger.e(logTag, "Unable to populate page, cannot deserialize location");
                    model.setHidden(true);
                    continue;
                }
            } 
            // ELSE Start at the beginning
            else {
                // Get the beginning of the document
                location = document.begin();

                // IF The beginning is invalid
                if (location == null)
                {
                    Logger.e(logTag, "Unable to populate page, document beginning is null");
                    model.setHidden(true);
                    continue;
                }
            }
            
            // IF XMDF
            if (documentType == DocumentType.XMDF)
            {
                // IF The location is beyond the cache
                if (viewAnalyzer != null && !viewAnalyzer.contains(location) && !viewAnalyzer.is_complete()) 
                {
                    // IF The cache doesn't exist
                    if (viewCache == null)
                    {
                        // The cache is fetched here because cache_n below is sized against its
                        // length.
                        viewCache = viewAnalyzer.get_cache();
                    }
                    
                    // Determine the position of the location
                    double locationPagePosition = location.page_position();
                    // Views are analyzed up to the one holding the location. Position 9.3 with 5
                    // cached views asks for ceil(10.3) - 5 = 6 more.
                    long cachePagePosition = viewCache.length();

                    // Calculate the number of cache objects to create
                    long cacheCount = ((long) Math.ceil(locationPagePosition + 1)) - cachePagePosition;
                    
                    // Create the cache
                    viewAnalyzer.cache_n(cacheCount);

                    // Fetch the cache again so it includes the views just added
                    viewCache.release();
                    viewCache = viewAnalyzer.get_cache();
                }
            }
            
            // Jump to the location
            boolean jumped = navigator.go(location);

            // IF The jump was successful
            if (!jumped)
            {
                // A failed jump hides this model only.
                Logger.e(logTag, "Could not populate:" + model.getJumpOffset() + ", unable to jump");
                model.setHidden(true);
            }
            else
            {
                // Get the view
                Iview view = navigator.make_view();
                
                // IF The navigator could not make a view
                if (view == null)
                {
                    Logger.e(logTag, "Could not populate:" + model.getJumpOffset() + ", unable to make view");
                    model.setHidden(true);
                }
                else
                {
                        // Load the property
                        Iproperty property = new property();
                        
                        // Determine the number of pages to shift
                        int shift = model.getJumpOffset() - zeroOffset;

                        // Cleared when the view cannot be shifted
                        boolean shifted = true;
                        
                        // IF The view needs to be shifted forward
                        if (shift > 0)
                        {
                            // Local tracking variable
                            Iview working = view;
                            
                            // FOR Each page
                            for (int index=0; index < shift; index++)
                            {
                                // Load the property
                                working.get_property(property, "canNext", 0);

                                // IF Can Next
                                boolean canNext = false;

                                // Determine if the model has a next page
                                if (!property.getvalue().equals("0") && !working.is_last_view()) {
                                    // A view may move forward only when its canNext property is
                                    // not "0" and it is not the last view. This is the same rule
                                    // populatePage uses.
                                    canNext = true;
                                }
                                
                                // IF The model does not have a next page
                                if (!canNext)
                                {
                                    // Tell the next model to exit
                                    model.setHidden(true);
                                    // Stepping stops at the first view without a next one. The
                                    // model is hidden instead of being shown on the wrong page.
                                    shifted = false;
                                    
                                    // Exit the loop
                                    break;
                                }

                                // Get the next view
                                Iview nextView = working.next(1);
                                
                                // Clean up the working view
                                working.release();
                                
                                // IF This is not the first view but it doesn't have a next one
                                if (nextView == null)
                                {
                                    // The working view was already released above, so nothing is
                                    // left to hand to the model.
                                    Logger.v(logTag, "Could not populate:" + model.getJumpOffset() + ", unable to shift view");
                                    
                                    // Tell the next model to exit
                                    model.setHidden(true);
                                    shifted = false;
                                    
                                    // Exit the loop
                                    break;
                                }
                                
                                // Reset the working view
                                working = nextView;
                            }
                            
                            // Populate it
                            view = working;
                        }
                        // ELSE IF The view needs to be shifted backward
                        else if (shift < 0)
                        {
                            // Local tracking variable
                            Iview working = view;
                            
                            // FOR Each page
                            for (int index=0; index < -shift; index++)
                            {
                                // Load the property
                                working.get_property(property, "canPrev", 0);

                                // can previous
                                boolean canPrev = false;

                                // Determine if the model has a previous page
                                if (!property.getvalue().equals("0") && !working.is_first_view()) {
                                    // Mirror of the forward rule, using canPrev and is_first_view.
                                    canPrev = true;
                                }
                                
                                // IF The model does not have a previous page
                                if (!canPrev)
                                {
                                    // Tell the next model to exit
                                    model.setHidden(true);
                                    shifted = false;
                                    
                                    // Exit the loop
                                    break;
                                }

                                // Get the previous view
                                Iview previousView = working.next(-1);
                                
                                // Clean up the working view
                                working.release();
                                
                                // IF This is not the first view but it doesn't have a previous one
                                if (previousView == null)
                                {
                                    Logger.v(logTag, "Could not populate:" + model.getJumpOffset() + ", unable to shift view");
                                    
                                    // Tell the next model to exit
                                    model.setHidden(true);
                                    shifted = false;
                                    
                                    // Exit the loop
                                    break;
                                }
                                
                                // Reset the working view
                                working = previousView;
                            }
                            
                            // Populate it
                            view = working;
                        }
    
                        // IF The view was shifted
                        if (shifted)
                        {
                            // Populate the model
                            model.setNativeView(view);

                            // The model takes the final view; the views in between were released
                            // while stepping.
                            populatePage(model);
                        }
                }
            }
            
            // Clean up
            location.release();
        }

        // The outcome for each model is recorded in its hidden flag, not in the return value.
        return true;
    }

    /**
     * Populates a group by stepping from a view of an already populated neighbor instead of
     * jumping. Returns false only when that reference page has no view.
     */
    @Override
    public boolean populatePageNavigationInfo(PageGroupModel group, IPageGroupModel populatedGroup)
    {
        // Determine which model is higher
        PageModel higherPage;
        // When this group lies after the populated one, steps start from the populated higher
        // page; otherwise they start from its lower page.
        int lowerJumpOffset = group.getLowerPage().getJumpOffset();
        int higherJumpOffset = populatedGroup.getLowerPage().getJumpOffset();
        
        // IF The lower page is higher than the populated group
        if (lowerJumpOffset > higherJumpOffset)
        {
            // Use the higher page for jumping
            higherPage = (PageModel) populatedGroup.getHigherPage();
        }
        // ELSE The lower page is lower than the populated group
        else
        {
            // Use the lower page for jumping
            higherPage = (PageModel) populatedGroup.getLowerPage();
        }

        // Get the view from the model
        Iview view = higherPage.getNativeView();
        
        // Cache the jump offset
        int zeroOffset = higherPage.getJumpOffset();
        
        // Processing variable
        boolean result = false;
        
        // IF View exists
        if (view == null)
        {
            Logger.e(logTag, "Unable to populate, page is not populated");
        }
        else
        {
            // Process each model
            for (IPageModel pageModel : group)
            {
                PageModel model = (PageModel) pageModel;
                // View variable
                Iview jumpView = null;
                
                // Determine how far the model is below the higher view
                int shift = model.getJumpOffset() - zeroOffset;

                // IF The model can jump
                if (higherPage.getPageNumber() + shift > 0) {
                    
                    // Jump to that point
                    jumpView = view.next(shift);
                }
                
                // IF The model has an invalid view
                if (jumpView == null)
                {
                    // Models that would land on page 0 or earlier, or whose step fails, keep their
                    // previous state and are not hidden.
                    Logger.v(logTag, "Could not populate:" + model.getJumpOffset() + ", unable to shift view");
                }
                else
                {
                    // Populate the model
                    model.setNativeView(jumpView);

                    populatePage(model);
                }
            }
            
            result = true;
        }
        
        return result;
    }

    /**
     * Renders the whole page into the buffer as RGB with unsigned bytes over a white background.
     * Each failure maps to its own error: NoBuffer, ViewNotPopulated, InvalidDimensions, NoMemory
     * or PluginFailed.
     */
    @Override
    public DocumentRenderErrors renderPage(PageModel pageModel, RenderBuffer buffer)
    {
        DocumentRenderErrors result;
        
        // IF No buffer has been specified
        if (buffer == null)
        {
            result = DocumentRenderErrors.NoBuffer;
        }
        else
        {
            // Get the page model width and height
            Iview view = pageModel.getNativeView();
            
            // IF The view was not initialized
            if (view == null)
            {
                Logger.e(logTag, "Unable to render, page is not populated");
                result = DocumentRenderErrors.ViewNotPopulated;
            }
            else
            {
                // Get the page model width and height
                int width = pageModel.width();
                int height = pageModel.height();
                
                // IF There is an invalid width or height
                if (width == 0 || height == 0)
                {
                    Logger.e(logTag, "Unable to render, width and height must be non-zero");
                    result = DocumentRenderErrors.InvalidDimensions;
                }
                else
                {
                    // Use the native RGB pixel layout
                    pixelLayout pixelLayout = org.zennevex.core.document.pixelLayout.PL_RGB;
                    
                    // Determine the size of the buffer
                    int bufferSize = texture_surface.get_buffer_size_needed(width, height, pixelLayout, true);

                    // The buffer is prepared for the size the texture surface needs at these
                    // dimensions; if that fails, the result is NoMemory.
                    if (!buffer.prepare(bufferSize)) {  
                    	result = DocumentRenderErrors.NoMemory;
                    }
                    else
                    {
                        // Get the byte pointer
                        BytePointer dcArray = buffer.getBytePointer();
                    
                        // Create the surface
                        texture_surface surface = new texture_surface(dcArray, bufferSize, width, height, pixelLayout, true);
                        
                        // Initialize the surface to white
                        surface.erase(255);
                        
                        // Store the content and buffer dimensions
                        buffer.setContentHeight(height);
                        buffer.setContentWidth(width);
                        
                        // Set the buffer format and type
                        buffer.setFormat(GLES20.GL_RGB);
                        // The GL format and type describe the PL_RGB layout used for the surface,
                        // so the two must change together.
                        buffer.setType(GLES20.GL_UNSIGNED_BYTE);
    
                        // Render the page
                        boolean rendered = view.render(surface);
                        
                        // Process the surface
                        surface.get_texture_data();
                        
                        // get_texture_data has to run before the surface is deleted.
                        surface.delete();
                        
                        // IF Rendered unsuccessfully
                        if (!rendered)
                        {
                            // Log the error
                            Logger.e(logTag, "Unable to render page, failed");
                            result = DocumentRenderErrors.PluginFailed;
                        }
                        else
                        {
                            // Mark the result as successful
                            result = DocumentRenderErrors.None;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Renders the page once at the given ratio into a zoom surface kept on the model, then copies
     * the requested area, given in unscaled page coordinates, out of it. Later calls with the same
     * ratio reuse that surface.
     */
    @Override
    public DocumentRenderErrors renderPageArea(PageModel model, RectF area, float ratio, RenderBuffer buffer)
    {
        DocumentRenderErrors result;
        
        // IF No buffer has been specified
        if (buffer == null)
        {
            result = DocumentRenderErrors.NoBuffer;
        }
        else
        {
            // Get the page model width and height
            Iview view = model.getNativeView();
            
            // IF The view has not been initialized
            if (view == null)
            {
                Logger.e(logTag, "Unable to render, page is not populated");
                result = DocumentRenderErrors.ViewNotPopulated;
            }
            else
            {
                // Get the page model width and height
                int width = (int) model.getSize().width();
                int height = (int) model.getSize().height();
                
                // IF There is an invalid width or height
                if (width == 0 || height == 0)
                {
                    Logger.e(logTag, "Unable to render, page width and height must be non-zero");
                    result = DocumentRenderErrors.InvalidDimensions;
                }
                // ELSE IF There is an invalid area
                else if (area == null)
                {
                    Logger.e(logTag, "Unable to render, zoom area is undefined");
                    result = DocumentRenderErrors.InvalidDimensions;
                }
                // ELSE IF There is an invalid area height or width
                else if (area.width() == 0 || area.height() == 0)
                {
                    Logger.e(logTag, "Unable to render, area width and height must be non-zero");
                    result = DocumentRenderErrors.InvalidDimensions;
                }
                else
                {
                    // Use the native RGB pixel layout
                    pixelLayout pixelLayout = org.zennevex.core.document.pixelLayout.PL_RGB;
                    
                    // Calculate the width and height of the zoomed screen
                    int zoomWidth  = (int) Math.ceil(width * ratio);
                    // Zoomed sizes round up: a 600 x 800 page at ratio 2.5 gives 1500 x 2000.
                    int zoomHeight = (int) Math.ceil(height * ratio);
                    
                    // Cache the zoom surface
                    ZoomSurfaceGuard zoomSurfaceGuard = model.getZoomSurface();
                    
                    // IF The ratio has changed
                    if (ratio != model.getZoomScale() || zoomSurfaceGuard == null)
                    {
                        // Free the old memory
                        if (zoomSurfaceGuard != null) {
                            zoomSurfaceGuard.release();
                        }
                        // The old surface is dropped and the scale reset first. A failed render
                        // below therefore leaves the model with no stale surface.
                        model.setZoomSurface(null);
                        model.setZoomScale(1.0f);

                        // Make a copy of the view
                        Iview zoomView = view.next(0);
                        
                        if (zoomView == null) {
                            // Returning here leaves the model without a zoom surface, so the next
                            // call renders again.
                            return DocumentRenderErrors.PluginFailed;
                        }
                        
                        // Rendering must occur to get the boundsBuffer for the zoom
                        Izoom_surface zoomSurface = new zoom_surface(zoomWidth, zoomHeight, pixelLayout);
                        
                        // Initialize the surface to white
                        zoomSurface.erase(255);
                        
                        // Render the page in the zSrf buffer
                        boolean rendered = zoomView.render(zoomSurface);
                        
                        // Clean up
                        zoomView.release();
                        
                        // IF the page rendered unsuccessfully
                        if (!rendered)
                        {
                            // Properly delete the zoom surface and free its memory
                            zoomSurface.delete();
                            
                            // Log the error
                            Logger.e(logTag, "Unable to render page area, plugin failed");
                            return DocumentRenderErrors.PluginFailed;
                        }

                        // Create the guard
                        zoomSurfaceGuard = new ZoomSurfaceGuard(zoomSurface);
                    }
                        
                    // IF No buffer
                    if (!zoomSurfaceGuard.checkOut())
                    {
                        // Set the result
                        result = DocumentRenderErrors.NoBuffer;
                    }
                    else
                    {
                        // Get the render surface
                        Izoom_surface zoomSurface = zoomSurfaceGuard.getSurface();
                        
                        // IF The surface is missing
                        if (zoomSurface == null)
                        {
                            // Set the result
                            result = DocumentRenderErrors.NoBuffer;
                        }
                        else
                        {
                            // Store the rectangle
                            int left   = Math.round(area.left * ratio);
                            // The area is scaled and rounded into zoomed pixels: (10, 20, 110,
                            // 220) at ratio 2 becomes (20, 40, 220, 440), a 200 x 400 copy.
                            int top    = Math.round(area.top * ratio);
                            int right  = Math.round(area.right * ratio);
                            int bottom = Math.round(area.bottom * ratio);
                            
                            int areaWidth  = right - left;
                            int areaHeight = bottom - top;
                            
                            // Determine the size of the buffer
                            int bufferSize = texture_surface.get_buffer_size_needed(areaWidth, areaHeight, pixelLayout, true);
                            
                            if (!buffer.prepare(bufferSize)) {  
                                result = DocumentRenderErrors.NoMemory;
                            }
                            else
                            {
                                // Get the byte pointer
                                BytePointer dcArray = buffer.getBytePointer();

                                // Create the surface
                                texture_surface surface = new texture_surface(dcArray, bufferSize, areaWidth, areaHeight, pixelLayout, true);
                                
                                // Store the content width and height
                                buffer.setContentWidth(surface.get_content_width());
                                // The content size is taken from the surface rather than from the
                                // area size.
                                buffer.setContentHeight(surface.get_content_height());
                                
                                // Set the buffer format and type
                                buffer.setFormat(GLES20.GL_RGB);
                                buffer.setType(GLES20.GL_UNSIGNED_BYTE);
                                
                                // Create a rectangle
                                rectangle zoomRect = new rectangle(left, top, right, bottom);
                                
                                // Copy the section
                                zoomSurface.data(dcArray, buffer.getSize(), zoomRect);
                                
                                // Process the surface
                                surface.get_texture_data();
                                
                                // Clean up the surface and buffer
                                surface.delete();
                                
                                // Check in the item
                                zoomSurfaceGuard.checkIn();
                                
                                // Store the updated values
                                model.setZoomScale(ratio);
                                // Scale and surface are recorded only after a successful copy, so
                                // the next call with the same ratio can reuse this surface.
                                model.setZoomSurface(zoomSurfaceGuard);

                                // The buffer was collected successfully
                                result = DocumentRenderErrors.None;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Finds the next match in the given direction, starting from the start location or a document
     * end. Returns its locations plus the match with surrounding context, or null for null text or
     * no match.
     */
    @Override
    public SearchResultModel search(String searchText, boolean fromBeginning, ILocationModel startLocationModel, TextType textType, 
            int charactersBefore, int charactersAfter)
    {
        // Cache the result
        SearchResultModel result = null;
        
        // IF The search text is null
        if (searchText == null)
        {
            // Return null
            return result;
        }
        
        // Search from no location assuming beginning
        Ilocation startLocation = null;

        // IF A start location was specified
        if (startLocationModel != null)
        {
            // Instantiate the starting location
            startLocation = document.deserialize(ByteArray.byteVector(startLocationModel.getSerialized()));
        } 

        // Set the start location based on direction
        Ilocation beginLocation;
        // Unlike resolveLocation, the start is deserialized directly, so the XMDF view cache is
        // not grown. An unresolvable start falls back to a document end.
        Ilocation endLocation;
        // A backward search runs from the start location, or the document end, back to the
        // document beginning.
        if (fromBeginning) {
            // Search from beginning of document
            beginLocation = startLocation != null ? startLocation : document.begin();
            endLocation = document.end();
        } else {
            // Search from end of document
            beginLocation = startLocation != null ? startLocation : document.end();
            endLocation = document.begin();
        }

        // Search the document
        Ispan searchResult = document.find(searchText, beginLocation, endLocation, fromBeginning);
        
        // IF Found
        if (searchResult != null)
        {
            // Get the beginning and end locations of the match
            Ilocation matchStart = searchResult.begin();
            Ilocation matchEnd = searchResult.end();
            
            // IF Successful
            if (matchStart != null && matchEnd != null)
            {
                // Create the search result
                result = new SearchResultModel();
                
                // Cache the start location
                result.setLocationStart(toLocationModel(matchStart));

                // Cache the end location
                result.setLocationEnd(toLocationModel(matchEnd));
                
                // Determine whether using character or word tokens, default to character tokens
                String iterator = textType == TextType.Word ? "word" : "character";

                // Begin the before location with the start location
                Ilocation beforeLocation = matchStart;
                
                // IF Needs numerator space
                if (charactersBefore > 0)
                {
                    // Keep the before location within the view of the match
                    navigator.go(matchStart);
                    // Context before the match is limited to the view that contains the match, so
                    // the navigator is moved there first.
                    Iview view = navigator.make_view();
                    
                    if (view != null)
                    {
                        Ilocation firstLocation = view.begin();
                        
                        // Tries the farthest step back first and shrinks by one until the
                        // candidate lies inside the view: with charactersBefore 3 it tries -3, -2,
                        // then -1. If none fits, the context starts at the match.
                        if (firstLocation != null)
                        {
                            // Go backwards as far as the beginning of the view allows
                            for (int index = 0; index < charactersBefore; index++)
                            {
                                // Create the iterator
                                Iiterator beforeIterator = document.make_iterator(iterator, matchStart);
                                
                                // IF Created
                                if (beforeIterator != null)
                                {
                                    // Move the iterator back
                                    beforeIterator.next(index - charactersBefore);
                                    
                                    // Get the candidate location
                                    Ilocation candidateLocation = beforeIterator.locate();
    
                                    // Clean up
                                    beforeIterator.release();
                                    
                                    // IF The new location is valid
                                    if (candidateLocation != null)
                                    {
                                        // IF The new location is within the view
                                        if (candidateLocation.compare(firstLocation) >= 0)
                                        {
                                            // The accepted candidate is released later as
                                            // beforeLocation; rejected candidates are released
                                            // below.
                                            beforeLocation = candidateLocation;
                                            break;
                                        }

                                        // Clean up the invalid location
                                        candidateLocation.release();
                                    }
                                }
                            }
                            
                            // Clean up
                            firstLocation.release();
                        }

                        view.release();
                    }
                }
                
                // Begin the after location with the end location
                Ilocation afterLocation = matchEnd;
                
                // IF Needs denominator space
                if (charactersAfter > 0)
                {
                    // Create the iterator
                    Iiterator afterIterator = document.make_iterator(iterator, matchEnd);
                    
                    // IF Created
                    if (afterIterator != null)
                    {
                        // Move the iterator to the ending
                        afterIterator.next(charactersAfter);
                        
                        // Replace the location
                        afterLocation = afterIterator.locate();
                        
                        // Clean up
                        afterIterator.release();
                    }
                }

                // IF Before and after locations exist
                if (beforeLocation != null && afterLocation != null)
                {
                    // Get the selection span
                    Ispan selectionSpan = document.make_span(beforeLocation, afterLocation);

                    // IF Selection span exists
                    if (selectionSpan != null)
                    {
                        // Get the text
                        String piecedText = selectionSpan.text();
                        
                        // Set the matched text
                        result.setMatchedText(piecedText);
                        
                        // Clean up
                        selectionSpan.release();
                    }
                }
                
                // IF Before location is not the match start
                if (beforeLocation != null && beforeLocation != matchStart)
                {
                    // Only locations created here are released; the match ends are released once,
                    // at the end.
                    beforeLocation.release();
                }
                
                // IF After location is not the match end
                if (afterLocation != null && afterLocation != matchEnd)
                {
                    afterLocation.release();
                }
                
                // IF No matched text was pieced together
                if (result.getMatchedText() == null)
                {
                    // Use the search result
                    Ispan matchedSpan = document.make_span(matchStart, matchEnd);
                    
                    // Set the text
                    if (matchedSpan != null)
                    {
                        // Get the text
                        String matchedText = matchedSpan.text();
                        
                        // Set the matched text
                        result.setMatchedText(matchedText);
                        
                        // Clean up
                        matchedSpan.release();
                    }
                }
                
                // Clean up the match locations
                matchStart.release();
                // The match ends are released only after the fallback span above, which still
                // needs them.
                matchEnd.release();
            }

            // Clean up
            searchResult.release();
        }
        
        // Clean up the search range
        beginLocation.release();
        // beginLocation may be the deserialized start location, so this also releases that.
        endLocation.release();
        
        return result;
    }
    
    /**
     * Selects the word under (x, y) on startModel and may extend the selection to endPointModel,
     * which can lie on endModel. Returns true only when at least one page ends up with non-blank
     * text.
     */
    @Override
    public boolean selectText(PageModel startModel, int x, int y, PageModel endModel, ILocationModel endPointModel)
    {
        // Processing key
        boolean wasSelected = false;
        
        // Get the word under the point
        WordSelection selectionModel = selectWordAt(startModel, x,y);
        
        // IF Successful
        if (selectionModel != null)
        {
            // When the end point lies before the word's end, the selection is anchored at the
            // word's end, so dragging backwards keeps the whole word.
            boolean useTail;

            // Resolve the end point
            Ilocation endPoint = resolveLocation(endPointModel);
            
            // IF The end point lies before the end of the word
            if (endPoint != null && endPoint.compare(selectionModel.endLocation) < 0)
            {
                // Anchor at the end of the word
                useTail = true;
            }
            // ELSE 
            else
            {
                // Anchor at the start of the word
                useTail = false;
            }

            // The fixed end of the selection
            Ilocation anchor = useTail ? selectionModel.endLocation : selectionModel.startLocation;
            
            // flipped is true when the end point lies before the anchor. It decides which edge of
            // each page joins the two parts.
            boolean flipped;
            
            // IF Has an end point
            if (endPoint != null)
            {
                // Determine if the anchor lies after the end point
                flipped = anchor.compare(endPoint) > 0;
                
                // Clean up
                endPoint.release();
            } 
            // ELSE Set default to false
            else
            {
                flipped = false;
            }

            // Locations that need to be released
            Ilocation firstWordEnd = null;
            Ilocation secondWordStart = null;
            Ilocation secondWordEnd = null;
            
            try {
                // IF There is no end model
                if (endModel == null)
                {
                    // Use the selection model's start and end points
                    anchor = selectionModel.startLocation;
                    // Without an end model, only the tapped word is selected.
                    firstWordEnd = selectionModel.endLocation;
                }
                // ELSE IF Both point to the model
                else if (startModel == endModel)
                {
                    // Use the main end point
                    firstWordEnd = resolveLocation(endPointModel);
                }
                // ELSE IF Flipped use the model's beginning
                else if (flipped)
                {
                    // A backward selection runs from the anchor to the top of the start page, and
                    // the end page is then filled from its bottom to the end point.
                    firstWordEnd = startModel.getNativeView().begin();
                }
                // ELSE use the model's ending
                else
                {
                    // A forward selection runs to the bottom of the start page and continues from
                    // the top of the end page.
                    firstWordEnd = startModel.getNativeView().end();
                }
                
                // IF Can process the first model
                if (firstWordEnd != null
                        && fillSelection(startModel, startModel.getTextSelection(), anchor, firstWordEnd))
                {
                    boolean processed = true;

                    // IF A continuation end model was provided
                    if (endModel != null && startModel != endModel)
                    {
                        // Process end point
                        secondWordEnd = resolveLocation(endPointModel);

                        // IF Flipped use the model's end, else its beginning
                        if (flipped)
                        {
                            secondWordStart = endModel.getNativeView().end();
                        }
                        else
                        {
                            secondWordStart = endModel.getNativeView().begin();
                        }

                        // Process the second model
                        processed = secondWordStart != null && secondWordEnd != null
                                && fillSelection(endModel, endModel.getTextSelection(), secondWordStart, secondWordEnd);
                    }

                    // IF Processed and either selection has text
                    if (processed)
                    {
                        // Non-blank text on either page counts as a selection.
                        wasSelected = !StringUtils.isNullOrEmptyOrWhitespace(
                                startModel.getTextSelection().getSelectedText())
                            || (endModel != null && !StringUtils.isNullOrEmptyOrWhitespace(
                                endModel.getTextSelection().getSelectedText()));
                    }
                }
            } finally {
                // Clean up
                anchor.release();

                if (firstWordEnd != null)
                {
                    firstWordEnd.release();
                }

                if (secondWordStart != null)
                {
                    secondWordStart.release();
                }

                if (secondWordEnd != null)
                {
                    secondWordEnd.release();
                }
            }
        }
        
        return wasSelected;
    }
    
    /**
     * Applies a new page size and font scale. It first releases the old views, which saves the
     * XMDF cache under the old layout's file name, then reconfigures or creates the navigator and
     * rebuilds the view cache and the Dotbook state. Returns false for a missing or zero-sized
     * layout or a navigator failure.
     */
    @Override
    public boolean setLayout(IPageLayoutModel layoutModel)
    {
        // Default the result
        boolean result = false;
        
        // IF The model exists
        if (layoutModel == null)
        {
            result = false;
        }
        // ELSE IF Page not set
        else if (layoutModel.getWidth() == 0 || layoutModel.getHeight() == 0)
        {
            Logger.e(logTag, "Unable to set layout, width and height must both be non-zero");
        }
        // ELSE Use the layout
        else
        {
            // Mark the request as successful
            result = true;
            
            // Release the old views
            releaseViews();
            
            // IF XMDF
            if (documentType == DocumentType.XMDF)
            {
                // Set the secondary dimensions
                setParameter("secondarySourceDimensions_width", Integer.toString(layoutModel.getWidth()));
                setParameter("secondarySourceDimensions_height", Integer.toString(layoutModel.getHeight()));
            }
            
            // Set the page size
            rectangle pageSize = new rectangle(0, 0, layoutModel.getWidth(), layoutModel.getHeight());
            
            // Same fixed 167 dpi as make_navigator; the device DPI only enters through the font
            // scale.
            long dpi = 167;
            
            // Compute the scaled value of the font scale factor - it expect a ratio 1-based value
            int fontScale = Math.round(layoutModel.getFontScale() * layoutModel.getDPI() / (float) dpi);
    
            // Set the FSK layout
            layout layout = new layout(pageSize, dpi, fontScale, "", false);
            Logger.d(logTag, "Configuring navigator - width:" + layoutModel.getWidth() + " height:" + layoutModel.getHeight() + " dpi: " + dpi +" fontScale:" + fontScale);
    
            // IF This is the initial configure
            if (navigator == null)
            {
                // Create a new navigator
                Inavigator newNavigator = document.make_navigator(layout, null);
                
                // IF Could not create the navigator
                if (newNavigator == null)
                {
                    // Clean up
                    document.release();
                    // A failed first navigator leaves the object without a document, so it must be
                    // opened again.
                    document = null;
                    
                    fileStream.release();
                    fileStream = null;
                    
                    // Mark the request as a failure
                    result = false;
                }
                else
                {
                    // Store the navigator
                    navigator = newNavigator;
                }
            }
            else
            {
                // Update the layout
                result = navigator.configure(layout);
            }
        }
        
        // IF The Navigator was initialized 
        if (result)
        {
            // Mark the layout model
            this.layoutModel = new PageLayoutModel(layoutModel);
            
            // IF There was no layout specified
            if (layoutModel == null)
            {
                Logger.e(logTag, "Not loading view cache: No layout");
            }
            else
            {
                // Free reader
                if (viewCache != null)
                {
                    // Cached views belong to the previous layout, so the cache and the analyzer
                    // are always rebuilt.
                    viewCache.release();
                    viewCache = null;
                }
                
                if (viewAnalyzer != null)
                {
                    viewAnalyzer.release();
                    viewAnalyzer = null;
                }
                
                // Initialize the reader's cache for xmdf
                if (documentType == DocumentType.XMDF)
                {
                    // A cache file for the same document and layout restores earlier analysis.
                    // Without one, three views are analyzed up front.
                    viewAnalyzer = navigator.make_view_analyzer();
                    
                    // IF The cache could not be loaded
                    if (!loadViewCache(layoutModel, viewAnalyzer))
                    {
                        // Generate 3 view descriptors in cache
                        viewAnalyzer.cache_n(3);
                    }

                    viewCache = viewAnalyzer.get_cache();
                }
                // ELSE Use the navigator's view cache
                else 
                {
                    // Make the view cache, document is build as needed
                    BooleanPointer presentPointer = new BooleanPointer(false);
                    // Other types take the navigator's cache. The presence flag it fills is not
                    // used here.
                    viewCache = navigator.make_view_cache(presentPointer);
                }
            }
            
            // IF Dotbook
            if (documentType == DocumentType.DOTBOOK)
            {
                // Initialize the dotbook state
                dotbookState = new DotbookState();
                
                // IF Landscape
                if (this.layoutModel.getWidth() > this.layoutModel.getHeight())
                {
                    // Width greater than height means landscape, and a square page counts as
                    // portrait. The page count stored below becomes the divisor for location
                    // progress.
                    dotbookState.orientation = DotbookState$OrientationEnum.Landscape;
                }
                // ELSE Portrait
                else
                {
                    dotbookState.orientation = DotbookState$OrientationEnum.Portrait;
                }
                
                // Use the value of the total page count
                dotbookState.value = (long) getTotalPageCount();
            }
        }
        
        return result;
    }

    /**
     * Overrides the metadata flow for getPageFlow and for the orientation of text selections.
     */
    @Override
    public void setPageFlow(PageFlowEnum pageFlow) {
        this.pageFlow = pageFlow;
    }

    /**
     * Ignores a null name or value. "cacheDirectory" is also kept locally for cache paths. Every
     * parameter, that one included, is passed to the document, which must already exist.
     */
    @Override
    public void setParameter(String parameter, String value) 
    {
        // IF Parameter and value exist
        if (parameter != null && value != null) 
        {
            // IF Cache directory
            if ("cacheDirectory".equals(parameter)) {
                // Store the cache directory
                this.cacheDirectory = value;
            }
            
            // Set the parameter
            document.set_parameter(parameter, value);
        }
    }

    /**
     * Refreshes the intrinsic page and position of a stored location under the current layout,
     * keeping its serialized data. The model must be a LocationModel.
     */
    @Override
    public void updateMarkupLocation(ILocationModel locationModel)
    {
        // IF The location exists
        if (locationModel != null)
        {
            // Seek deserial location
            ILocationModel updatedModel = getLocationFromSerialized(locationModel.getSerialized());
            // IF Successful seek
            if (updatedModel != null)
            {
                // Store changes
                ((LocationModel)locationModel).setIntrinsicPage(updatedModel.getIntrinsicPage());
                ((LocationModel)locationModel).setPagePosition(updatedModel.getPagePosition());
            }
        }
    }

    /**
     * Dotbook locations saved under another orientation or page count are re-derived from progress
     * when they fell on the first or last page: 0.25 of 48 pages gives position 12. Every other
     * location only has its page data refreshed.
     */
    @Override
    public void updatePageLocation(ILocationModel locationModel) 
    {
        boolean processed = false;
        
        // IF Dotbook
        if (documentType == DocumentType.DOTBOOK && locationModel instanceof DotbookLocationModel)
        {
            DotbookLocationModel dotbookLocation = (DotbookLocationModel) locationModel;
            
            // IF The state is different
            if (!dotbookLocation.getState().equals(dotbookState))
            {
                // Instantiate the starting location
                Ilocation location = deserializeLocation(dotbookLocation.getSerialized());
                // -1 marks an unresolvable location and never matches the first-page or last-page
                // test.
                long locationPosition = -1;
                if (location != null) 
                {
                    // viewCache is expected here; setLayout sets it for Dotbook documents.
                    locationPosition = viewCache.locate(location);
                    location.release();
                }
                
                // IF The location is on the first or last page of a multi-page document
                if ((locationPosition == 0 || locationPosition == dotbookState.value - 1) && dotbookState.value > 1)
                {
                    // Create a new position model from the progress
                    DotbookLocationModel model = (DotbookLocationModel) getLocationFromPagePosition(Math.min(Math.round(dotbookLocation.getProgress() * dotbookState.value), dotbookState.value - 1));
                    
                    // Replace the serialized data
                    dotbookLocation.setSerialized(model.getSerialized());
                    
                    // Setup the state
                    dotbookLocation.setIntrinsicPage(model.getIntrinsicPage());
                    dotbookLocation.setPagePosition(model.getPagePosition());
                    // Storing the current state keeps the same location from being re-derived
                    // again.
                    dotbookLocation.setState(dotbookState);
                    
                    // Mark the location as processed
                    processed = true;
                }
            }
        }
        
        // IF The location was not processed
        if (!processed)
        {
            updateMarkupLocation(locationModel);
        }
    }
}
