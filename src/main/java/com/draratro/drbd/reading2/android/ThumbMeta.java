/*
 * Produces cover thumbnails and metadata for book files through the native document and metadata
 * libraries, and classifies whether a file can be opened. A thumbnail for a CBZ comes from page 1
 * of the archive. For any other file the cover image is sought first through the metadata object,
 * then through the document, and is scaled to fit. If no cover is found, a large fixed-layout EPUB
 * 3.0 is sent to the pictorial viewer's content provider, and anything else falls back to
 * rendering the first page into a RAM surface. Metadata follows the same pattern: CBZ values are
 * taken from the file name, and other files go through the metadata object with the document as
 * fallback. Native work runs under CommonLock.instance with errors.clear() on entry and exit, and
 * every native object is released in a finally block.
 */
package com.draratro.drbd.reading2.android;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;

import com.draratro.drbd.reading2.android.document.cb.CBPage;
import com.draratro.drbd.reading2.android.document.cb.CBZFile;
import com.draratro.drbd.reading2.android.legacy.CommonLock;
import com.draratro.drbd.reading2.android.legacy.Errors;
import com.draratro.drbd.reading2.android.legacy.Errors$CoreException;
import com.draratro.drbd.reading2.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.zennevex.base.ByteArray;
import org.zennevex.base.BytePointer;
import org.zennevex.core.data.Iproperty;
import org.zennevex.core.data.property;
import org.zennevex.core.data.propertyKind;
import org.zennevex.core.data.rectangle;
import org.zennevex.core.document.Idocument;
import org.zennevex.core.document.Ilocation;
import org.zennevex.core.document.Inavigator;
import org.zennevex.core.document.document_creator;
import org.zennevex.core.document.error;
import org.zennevex.core.document.layout;
import org.zennevex.core.document.pixelLayout;
import org.zennevex.core.drm.Ipermission;
import org.zennevex.core.drm.Irights;
import org.zennevex.core.errors;
import org.zennevex.core.io.caps;
import org.zennevex.core.metadata.Iattribute;
import org.zennevex.core.metadata.Ielement;
import org.zennevex.core.metadata.Imetadata;
import org.zennevex.core.metadata.metadata_creator;
import org.zennevex.core.utility.file_stream;
import org.zennevex.core.utility.ram_surface;

public final class ThumbMeta
{
    private static final String TAG = ThumbMeta.class.getSimpleName();
    /**
     * Base content URI queried for thumbnails of large fixed-layout EPUBs. setPictorialViewerName
     * replaces it for all later calls.
     */
    private static String pictorialViewerName =
        "content://com.draratro.drbd.tablet.reader.ext.pictorial.st.ja.thumbnailprovider/thumbnail";
    /**
     * Shared read-only filter that decides which element names and attributes metadataFromDocument
     * reads.
     */
    private final static TreeMap elementFilter = new ElementFilter();
    /**
     * Returned by metadataFromMetadataClass when the file is too large for the metadata object;
     * each such failure overwrites its single entry. Metadata wraps copy the entries, so an
     * earlier result keeps the error it was built with.
     */
    static TreeMap internalErrorMetadata;
    private ThumbMeta$IInvalidCB invalidCb = null;

    static
    {
        internalErrorMetadata = new InternalErrorMetadata();
    }

    private ThumbMeta()
    {
    }

    public final void setInvalidCB(ThumbMeta$IInvalidCB cb) { invalidCb = cb; }

    public static void setPictorialViewerName(String name)
    {
        Logger.d(TAG, (new StringBuilder()).append("setPictorialViewerName :").append(name).toString());
        pictorialViewerName = name;
    }

    // True when the thumbnail has to come from the pictorial viewer: a large EPUB 3.0 viewport or a magazine.
    private static boolean isLargeFixedLayoutEpub(String path, String mimeType, TreeMap formatMap)
    {
        // Only an EPUB by MIME type can qualify. When called from thumbnail, metadata() takes
        // CommonLock again while it is already held, which works because Java monitors are
        // reentrant.
        if(ReadingEnums.DocumentType.getTypeFromMime(mimeType) != ReadingEnums.DocumentType.EPUB)
            return false;
        ThumbMeta$Metadata metadata = metadata(path, mimeType, formatMap);
        if(metadata == null)
            return false;
        // The version must trim to exactly "3.0", so "3.0.1" or "3" returns false.
        String version = metadata.getElementAtIndex("epub:version", 0);
        if(version != null && version.trim().equals("3.0"))
        {
            int viewportWidth = 0;
            // Width is read from layout:viewport, then from omf:viewport; if it is missing or not
            // an integer it stays 0, and the height below is handled the same way.
            String value = metadata.getElementAttributeAtIndex("layout:viewport", 0, "width");
            if(value == null || value.length() == 0)
                value = metadata.getElementAttributeAtIndex("omf:viewport", 0, "width");
            if(value != null && value.length() > 0)
                try
                {
                    viewportWidth = Integer.parseInt(value);
                }
                catch(NumberFormatException e) { }
            int viewportHeight = 0;
            value = metadata.getElementAttributeAtIndex("layout:viewport", 0, "height");
            if(value == null || value.length() == 0)
                value = metadata.getElementAttributeAtIndex("omf:viewport", 0, "height");
            if(value != null && value.length() > 0)
                try
                {
                    viewportHeight = Integer.parseInt(value);
                }
                catch(NumberFormatException e) { }
            // Example: a 2048 x 1536 viewport gives 2048 * 1536 * 3 = 9437184, which is at or
            // under 10485760, so the datatype decides. A 2048 x 2048 viewport gives 12582912,
            // which is over the limit and returns true at once. A viewport with no size gives 0,
            // so the datatype decides.
            int bytesPerPixel = 3;
            if(viewportWidth * viewportHeight * bytesPerPixel <= 10485760)
            {
                // Both spellings are checked: ElementFilter lists sony:datatype, while
                // comicMetadata writes sony:dataType.
                value = metadata.getElementAtIndex("sony:datatype", 0);
                if(value == null)
                    value = metadata.getElementAtIndex("sony:dataType", 0);
                if("magazine".equalsIgnoreCase(value))
                    return true;
            } else
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Lays out the document at layoutWidth x layoutHeight with the given DPI and font size,
     * renders its first view into a thumbWidth x thumbHeight RGBA buffer, and returns that buffer.
     * It returns null on any non-positive argument, a failed open, a false render result or an
     * exception during rendering. thumbnail reads the bytes as a bitmap of thumbWidth x
     * thumbHeight.
     */
    private static byte[] thumbnailFirstPageBytes(String path, String mimeType, int layoutWidth, int layoutHeight, 
            int layoutDPI, int fontSize, int thumbWidth, int thumbHeight, 
            ThumbMeta$IInvalidCB cb, TreeMap formatMap)
    {
        // Built only to appear in the debug log line below.
        StringBuilder debugInfoBuilder = new StringBuilder();
        debugInfoBuilder.append(" path:").append(path);
        debugInfoBuilder.append(" mime:").append(mimeType);
        debugInfoBuilder.append(" layoutWidth:").append(layoutWidth);
        debugInfoBuilder.append(" layoutHeight:").append(layoutHeight);
        debugInfoBuilder.append(" layoutDPI:").append(layoutDPI);
        debugInfoBuilder.append(" thumbWidth:").append(thumbWidth);
        debugInfoBuilder.append(" thumbHeight:").append(thumbHeight);
        Logger.d(TAG, (new StringBuilder()).append("thumbnailFrom1stPage: Try to create from 1st page - ").append(debugInfoBuilder.toString()).toString());
        byte bytes[] = null;
        // Arguments are checked in a fixed order, and only the first one that fails is logged.
        if(layoutWidth <= 0)
        {
            Logger.e(TAG, "Layout width must be greater than zero.");
            bytes = null;
        } else
        if(layoutHeight <= 0)
        {
            Logger.e(TAG, "Layout height must be greater than zero.");
            bytes = null;
        } else
        if(thumbWidth <= 0)
        {
            Logger.e(TAG, "Thumb width must be greater than zero.");
            bytes = null;
        } else
        if(thumbHeight <= 0)
        {
            Logger.e(TAG, "Thumb height must be greater than zero.");
            bytes = null;
        } else
        if(layoutDPI <= 0)
        {
            Logger.e(TAG, "DPI must be greater than zero.");
            bytes = null;
        } else
        if(fontSize <= 0)
        {
            Logger.e(TAG, "Font size must be greater than zero.");
            bytes = null;
        } else
        {
            // docState owns every native object opened below; the finally block closes them on
            // every exit, including the early return when the open fails.
            DocumentState docState = new DocumentState();
            ByteArray byteArray = null;
            try
            {
                if(openDocument(docState, path, mimeType, layoutWidth, layoutHeight, layoutDPI, fontSize, cb, formatMap))
                {
                    pixelLayout pl = pixelLayout.PL_RGBA;
                    // One row of the surface is bytes_per_pixel * thumbWidth bytes. For example,
                    // with 4 bytes per pixel and a 120 x 160 thumbnail, stride is 480 and size is
                    // 76800.
                    int stride = ram_surface.bytes_per_pixel(pl) * thumbWidth;
                    int size = thumbHeight * stride;
                    byteArray = new ByteArray(size);
                    try
                    {
                        BytePointer bp = byteArray.pin();
                        // The surface is built over the pinned memory of byteArray, so render
                        // writes the pixels into the array returned below. A false result discards
                        // the buffer so that null is returned.
                        docState.surface = new ram_surface(bp, size, stride, false, thumbWidth, thumbHeight, pl);
                        boolean ok = docState.view.render(docState.surface);
                        byteArray.unpin();
                        if(!ok)
                            byteArray = null;
                    }
                    catch(Exception e)
                    {
                        Logger.d(TAG, "thumbnailFrom1stPage: " + e.toString());
                        byteArray = null;
                    }
                } else
                {
                    return null;
                }
            }
            finally
            {
                docState.close();
            }
            // Reached after docState.close(), which has already deleted the surface; the ByteArray
            // outlives it and still holds the rendered pixels.
            if(byteArray != null)
            {
                Logger.d(TAG, "thumbnailFrom1stPage: Created thumbnail successfully, returning bitmap");
                return byteArray.getByteArray();
            }
        }
        return bytes;
    }
    
    /**
     * Fits the bitmap inside width x height while keeping its aspect ratio, and scales up as well
     * as down. Example: 600 x 800 into 120 x 120 gives ratios 0.2 and 0.15, so the scale is 0.15
     * and the result is 90 x 120. A null input gives null. When the size is unchanged,
     * createScaledBitmap may return the same object, which is why callers compare before
     * recycling.
     */
    private static Bitmap scaleBitmap(Bitmap sizedBitmap,int width,int height)
    {
        Bitmap newBitmap = null;

        if(sizedBitmap == null)
        {
            newBitmap = null;
        } else
        {
            int iWidth = sizedBitmap.getWidth();
            int iHeight = sizedBitmap.getHeight();
            int scaledHeight = 0;
            float widthRatio = (float)width / (float)iWidth;
            int maxHeight = height;
            float heightRatio = (float)maxHeight / (float)iHeight;
            float scale = Math.min(widthRatio, heightRatio);
            int scaledWidth = (int)((float)iWidth * scale);
            scaledHeight = (int)((float)iHeight * scale);
            newBitmap = Bitmap.createScaledBitmap(sizedBitmap, scaledWidth, scaledHeight, true);
        }
        return newBitmap;
    }

    /**
     * Builds a comic thumbnail from page 1 of the CBZ archive, fitted by scaleBitmap. It returns
     * null on non-positive sizes, a failed open, a missing page, image or decode. After a
     * successful open, each path closes the archive exactly once.
     */
    private static Bitmap thumbnailFromCbzPage(String path,int width,int height)
    {
        Bitmap outBitmap = null;
        
        if(width <= 0)
        {
            Logger.e(TAG, "Thumb width must be greater than zero.");
        }
        else if(height <= 0)
        {
            Logger.e(TAG, "Thumb height must be greater than zero.");
        }
        else
        {
            CBZFile czbFile = new CBZFile();
            if(!czbFile.open(path))
                Logger.e(TAG, "Opening failed:" + path);
            else
            {
                CBPage page = czbFile.getPage(1);
                if(page != null)
                {
                    InputStream is = czbFile.getImage(page);
                    if(is != null)
                    {
                        try
                        {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            if(page.getHeight() > height || page.getWidth() > width)
                            {
                                if(page.getWidth() > page.getHeight())
                                    options.inSampleSize = Math.round((float)page.getHeight() / (float)height);
                                else
                                    options.inSampleSize = Math.round((float)page.getWidth() / (float)width);
                            }
                            Bitmap originalBitmap = BitmapFactory.decodeStream(is);
                            if(originalBitmap != null)
                            {
                                // The decoded image is passed through scaleBitmap to fit width x
                                // height.
                                outBitmap = scaleBitmap(originalBitmap,width,height);
                                // The full-size decode is freed right after scaling, unless it
                                // already had the fitted size and so is the bitmap returned.
                                if(outBitmap != originalBitmap)
                                    originalBitmap.recycle();
                            }
                        }
                        finally
                        {
                            try
                            {
                                is.close();
                            }
                            catch(IOException io_e)
                            {
                            }
                            czbFile.close();
                        }
                        return outBitmap;
                    }
                    czbFile.close();
                    return outBitmap;
                } else
                {
                    czbFile.close();
                    return outBitmap;
                }
            }
        } 
        return outBitmap;
    }

    /**
     * Scans the metadata object's elements in order and returns the first sony, epub or mp4 cover
     * image, matched case-insensitively, whose data is non-empty. The data is decoded with
     * BitmapFactory, which gives null if it is not an image. It returns null when the stream is
     * bad, the open fails, no cover element exists, or a core exception is thrown by any call in
     * the try, including the Errors.check calls.
     */
    private static Bitmap thumbnailFromMetadata(String path)
    {
        Logger.d(TAG, "thumbnailFromMC: Try to retrieve from Metadata class");
        Imetadata mc = null;
        file_stream mc_stream = null;
        Bitmap newImage = null;
        try
        {
            mc_stream = new file_stream(path, caps.C_READ.getValue());
            Errors.check(TAG);
            if(mc_stream == null || !mc_stream.good())
            {
                Logger.d(TAG, "thumbnailFromMC: file stream is bad or null");
                newImage = null;
            }
            else
            {
                ReadingEnums.DocumentType type = ReadingEnums.DocumentType.getTypeFromFileName(path);
                // The MIME type comes from the file name's extension, not from the caller.
                mc = metadata_creator.instance().create_metadata(type.getMimeType());
                Errors.check(TAG);
                if(!mc.open(mc_stream))
                {
                    Logger.d(TAG, "thumbnailFromMC: metadata cannot open");
                    newImage = null;
                }
                else
                {
                    mc_stream.setInstancePointer(mc_stream.getInstancePointer(), true);
                    Iproperty iproperty = new property();
                    for(int j = 0; j < mc.count_elements(); j++)
                    {
                        Ielement val = mc.get_element(j);
                        try
                        {
                            String name = val.name();
                            // A matching element with empty data does not end the scan; later
                            // elements are still checked.
                            if("sony:cover-image".equalsIgnoreCase(name) || "epub:cover-image".equalsIgnoreCase(name) || "mp4:cover-image".equalsIgnoreCase(name))
                            {
                                val.value(iproperty);
                                Logger.d(TAG + " ", "thumbnailFromMC: Thumbnail property :" + name);
                                int size = (int)iproperty.data_size();
                                if(size > 0)
                                {
                                    ByteArray array = new ByteArray(size);
                                    iproperty.data(array.pin(), size);
                                    array.unpin();
                                    newImage = BitmapFactory.decodeByteArray(array.getByteArray(), 0, array.length());
                                    return newImage;
                                }
                            }
                        }
                        finally
                        {
                            // Each element is released here even when the method returns from
                            // inside the loop. mc and the stream are released by the outer
                            // finally.
                            if(val != null)
                                val.release();
                        }
                    }
                }
            }
        }
        catch(Errors$CoreException ce)
        {
            Logger.d((new StringBuilder()).append(TAG).append(" thumbnailFromMC").toString(), "Exception occurred: " + ce.getId());
            newImage = null;
        }
        finally
        {
            if(mc != null)
                mc.release();
            if(mc_stream != null)
                mc_stream.release();
        }
        return newImage;
    }

    /**
     * Second source for a cover: it opens the full document with the caller's parameters and
     * decodes the first sony:cover-image value. It returns null on a bad or zero-length stream, a
     * failed create or open, or empty data. docState.close() runs on every exit.
     */
    private static Bitmap thumbnailFromDocument(String path, TreeMap formatMap)
    {
        Bitmap bitmap = null;
        Logger.d(TAG, "thumbnailFromDoc: Try to retrieve from document class");
        DocumentState docState = new DocumentState();
        try
        {
            docState.stream = new file_stream(path, caps.C_READ.getValue());
            if(docState.stream == null || !docState.stream.good() || docState.stream.length() == 0L)
            {
                Logger.d(TAG, "thumbnailFromDoc: File stream is bad or null");
                return bitmap;
            }
            ReadingEnums.DocumentType typeFromFileName = ReadingEnums.DocumentType.getTypeFromFileName(path);
            docState.document = document_creator.instance().create_document(typeFromFileName.getMimeType());
            if(docState.document == null)
            {
                Logger.d(TAG, "thumbnailFromDoc: Document instance is null");
                return bitmap;
            }
            // Applied after create_document, because setParameter ignores the call while document
            // is null, and before open.
            DocumentState.setParameters(docState, formatMap);
            if(!docState.document.open(docState.stream))
            {
                Logger.d(TAG, "thumbnailFromDoc: Document instance is null");
                return bitmap;
            }
            docState.stream.setInstancePointer(docState.stream.getInstancePointer(), true);
            Iproperty iproperty = new property();
            docState.document.get_metadata(iproperty, "sony:cover-image", 0L);
            int size = (int)iproperty.data_size();
            if(size <= 0)
                return bitmap;
            ByteArray array = new ByteArray(size);
            iproperty.data(array.pin(), size);
            array.unpin();
            return BitmapFactory.decodeByteArray(array.getByteArray(), 0, array.length());
        }
        finally
        {
            docState.close();
        }
    }

    /**
     * Opens the document for rendering and fills docState with the stream, document, navigator and
     * view. It returns true only when all four exist. Whatever was created before a failure is
     * left in docState for the caller to close. Only a core exception raised during the open
     * reaches cb; a plain false from open, a missing location, navigator or view, and any other
     * exception all return false silently.
     */
    private static boolean openDocument(DocumentState docState,final String path,final String mimeType,int layoutWidth,int layoutHeigth,
                int layoutDpi,int fontSize,final ThumbMeta$IInvalidCB cb,final TreeMap formatMap)
    {
        boolean isOpen = false;
        String sPath = path;
        try
        {
            // docType comes from the MIME type and only decides the XMDF and DOTBOOK step below,
            // while the native document class is chosen from the file name.
            ReadingEnums.DocumentType docType = ReadingEnums.DocumentType.getTypeFromMime(mimeType);
            ReadingEnums.DocumentType typeFromFileName = ReadingEnums.DocumentType.getTypeFromFileName(sPath);
            if(docState == null)
                isOpen = false;
            else
            {
                docState.document = document_creator.instance().create_document(typeFromFileName.getMimeType());
                if(sPath.startsWith("file://"))
                    sPath = sPath.substring(7);
                if(path.startsWith("/mnt/sdcard/file://"))
                    sPath = path.substring(19);
                Logger.d(TAG, "Opening: path:" + sPath);
                docState.stream = new file_stream(sPath, caps.C_READ.getValue());
                if(docState.stream == null || !docState.stream.good() || docState.stream.length() == 0L)
                {
                    isOpen = false;
                    Logger.d(TAG + " openDocument", "file stream is bad or null");
                } else
                {
                    try
                    {
                        // Caller parameters go onto the document before open so they apply to that
                        // open.
                        if(formatMap != null)
                        {
                            java.util.Map.Entry entry;
                            for(Iterator iterator = formatMap.entrySet().iterator(); iterator.hasNext(); docState.setParameter((String)entry.getKey(), (String)entry.getValue()))
                                entry = (java.util.Map.Entry)iterator.next();

                        }
                        isOpen = docState.document.open(docState.stream);
                        if(!isOpen)
                            return false;
                        docState.stream.setInstancePointer(docState.stream.getInstancePointer(), true);
                        Errors.check(TAG);
                    }
                    catch(Errors$CoreException cexce)
                    {
                        // Turns the error id into the name passed to cb as errorName. An id not
                        // listed here gives an empty name; for example, E_DRM yields "E_DRM".
                        String method = "";
                        if(cexce.getId() == error.E_PASSWORD_REQUIRED.getValue())
                            method = "E_PASSWORD_REQUIRED";
                        else
                        if(cexce.getId() == error.E_NO_PLUGIN.getValue())
                            method = "E_NO_PLUGIN";
                        else
                        if(cexce.getId() == error.E_BAD_PARAMETER.getValue())
                            method = "E_BAD_PARAMETER";
                        else
                        if(cexce.getId() == error.E_BAD_INDEX.getValue())
                            method = "E_BAD_INDEX";
                        else
                        if(cexce.getId() == error.E_BAD_STREAM.getValue())
                            method = "E_BAD_STREAM";
                        else
                        if(cexce.getId() == error.E_BOUNDS_NOT_IN_VIEW.getValue())
                            method = "E_BOUNDS_NOT_IN_VIEW";
                        else
                        if(cexce.getId() == error.E_CANNOT_LOCATE.getValue())
                            method = "E_CANNOT_LOCATE";
                        else
                        if(cexce.getId() == error.E_DRM.getValue())
                            method = "E_DRM";
                        else
                        if(cexce.getId() == error.E_HEAVY_DOCUMENT.getValue())
                            method = "E_HEAVY_DOCUMENT";
                        else
                        if(cexce.getId() == error.E_INTERNAL_ERROR.getValue())
                            method = "E_INTERNAL_ERROR";
                        else
                        if(cexce.getId() == error.E_NOT_PERIODICAL.getValue())
                            method = "E_NOT_PERIODICAL";
                        else
                        if(cexce.getId() == error.E_BAD_PASSWORD.getValue())
                            method = "E_BAD_PASSWORD";
                        else
                        if(cexce.getId() == error.E_NO_METADATA.getValue())
                            method = "E_NO_METADATA";
                        if(cb != null)
                            cb.invalidCB("open", method, cexce.getMessage());
                        return false;
                    }
                    Ilocation ilocation;
                    Inavigator navigator;
                    // The navigator is built from this starting location, which is released as
                    // soon as make_navigator returns, whether or not it succeeded.
                    ilocation = docState.document.begin();
                    if(ilocation == null)
                        isOpen = false;
                    else
                    {
                        try
                        {
                            layout lyt = new layout(new rectangle(0L, 0L, layoutWidth, layoutHeigth), layoutDpi, fontSize, "", false);
                            docState.navigator = docState.document.make_navigator(lyt, ilocation);
                            navigator = docState.navigator;
                        }
                        finally
                        {
                            ilocation.release();
                        }
                        if(navigator == null)
                            isOpen = false;
                        else
                        {
                            // For XMDF and DOTBOOK, as judged by MIME type, the layout size is
                            // also set as secondary source dimensions after the navigator exists
                            // and before the view is made.
                            if(docType == ReadingEnums.DocumentType.XMDF || docType == ReadingEnums.DocumentType.DOTBOOK)
                            {
                                docState.setParameter("secondarySourceDimensions_width", Integer.toString(layoutWidth));
                                docState.setParameter("secondarySourceDimensions_height", Integer.toString(layoutHeigth));
                            }
                            docState.view = docState.navigator.make_view();
                            isOpen = docState.view != null;
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            Logger.d(TAG, "openDoc " + e.toString());
            isOpen = false;

        }
        return isOpen;
    }

    /**
     * Fallback metadata reader that opens the full document and reads only the elements in
     * elementFilter, taking the first instance (index 0) of each. The result maps each element
     * present to a one-entry list holding a map of "" to the flattened text, plus each filter
     * attribute to its flattened value, or to null when absent. Example: dc:title "Story" with no
     * file-as gives {"dc:title": [{"": "Story", "file-as": null}]}. It returns null on a failed
     * create or open, a bad stream or E_HEAVY_DOCUMENT. Any other core exception returns whatever
     * has been built so far, which is null if it happened before the result map was created.
     */
    private static TreeMap metadataFromDocument(String path, Map map)
    {
        java.util.Map formatMap = map;
        Idocument document = null;
        file_stream docStream = null;
        TreeMap treemap = null;
        try
        {
            Logger.d(TAG, (new StringBuilder()).append("metadataFromDoc: Try to retrieve from Document class : ").append(path).toString());
            ReadingEnums.DocumentType typeFromFileName = ReadingEnums.DocumentType.getTypeFromFileName(path);
            document = document_creator.instance().create_document(typeFromFileName.getMimeType());
            Errors.check(TAG);
            if(document == null)
                return null;
            docStream = new file_stream(path, caps.C_READ.getValue());
            treemap = null;
            Errors.check(TAG);
            if(!docStream.good())
                return null;
            // When map is non-null, the caller's own map receives deviceDPI and fontPath, and
            // these replace any values the caller set for those keys.
            if(formatMap == null)
                formatMap = new TreeMap();
            formatMap.put("deviceDPI", "167");
            formatMap.put("fontPath", ReadingConfig.getFontFolder());
            for(Iterator iterator1 = formatMap.entrySet().iterator(); iterator1.hasNext();)
            {
                java.util.Map.Entry entry1 = (java.util.Map.Entry)iterator1.next();
                // Parameters are set on the document directly, without DocumentState, so the
                // caller must hold CommonLock; metadata() does.
                document.set_parameter((String)entry1.getKey(), (String)entry1.getValue());
            }

            if(!document.open(docStream))
                return null;
            docStream.setInstancePointer(docStream.getInstancePointer(), true);
            treemap = new TreeMap();
            Iterator iterator2 = elementFilter.keySet().iterator();
            while(iterator2.hasNext())
            {
                String key = (String)iterator2.next();
                int numInstances = (int)document.count_metadata(key);
                Errors.check(TAG);
                if(numInstances != 0)
                {
                    Iproperty iproperty = new property();
                    document.get_metadata(iproperty, key, 0L);
                    TreeMap instanceTree = new TreeMap();
                    String instanceValue = "";
                    // A value of any kind other than a string is stored as "" rather than being
                    // converted.
                    if(iproperty.getkind() == propertyKind.PK_STRING)
                        instanceValue = flattenText(iproperty.getvalue());
                    Logger.d(TAG, (new StringBuilder()).append("metadataFromDoc: ").append(key).append("=").append(instanceValue).toString());
                    instanceTree.put("", instanceValue);
                    ArrayList attributes = (ArrayList)elementFilter.get(key);
                    if(attributes != null)
                    {
                        for(int i = 0; i < attributes.size(); i++)
                        {
                            String attr = (String)attributes.get(i);
                            numInstances = (int)document.count_metadata((new StringBuilder()).append(key).append("@").append(attr).toString());
                            Errors.check(TAG);
                            String attrValue = null;
                            if(numInstances != 0)
                            {
                                Iproperty attrProperty = new property();
                                document.get_metadata(attrProperty, (new StringBuilder()).append(key).append("@").append(attr).toString(), 0L);
                                attrValue = "";
                                if(attrProperty.getkind() == propertyKind.PK_STRING)
                                    attrValue = flattenText(attrProperty.getvalue());
                                Logger.d(TAG, (new StringBuilder()).append("metadataFromDoc: ").append(attr).append("=").append(attrValue).toString());
                            }
                            instanceTree.put(attr, attrValue);
                        }

                    }
                    ArrayList instances = new ArrayList();
                    instances.add(instanceTree);
                    treemap.put(key, instances);
                }
            }
        }
        catch(Errors$CoreException ce)
        {
            Logger.d(TAG, (new StringBuilder()).append("metadataFromDoc: Exception occurred :").append(ce.getId()).toString());
            if(ce.getId() == error.E_HEAVY_DOCUMENT.getValue())
                return null;
        }
        finally
        {
            if(document != null)
                document.release();
            if(docStream != null)
                docStream.release();
        }
        return treemap;
    }

    /**
     * Classifies whether the file can be opened, choosing by the type derived from the file name,
     * and holds CommonLock throughout. CBZ, DOTBOOK and XMDF report None without being opened; a
     * type with no case reports Unknown. MNB, PDF and EPUB are opened for real, with DRM checking,
     * and their errors are mapped to DocumentOpenErrors. A non-null map is modified in place with
     * fontPath and deviceDPI.
     */
    public static ReaderErrors.DocumentOpenErrors checkPlayableContent(String path,
            TreeMap map)
    {
        TreeMap formatMap;
        formatMap = map;
        if(map == null)
            formatMap = new TreeMap();
        formatMap.put("fontPath", ReadingConfig.getFontFolder());
        formatMap.put("deviceDPI", "167");
        
        ReaderErrors.DocumentOpenErrors docOpeningError;
        synchronized(CommonLock.instance)
        {
            ReadingEnums.DocumentType documentType = ReadingEnums.DocumentType.getTypeFromFileName(path);
            switch(documentType)
            {
            default:
                docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                break;
            case MNB:
                file_stream mnbStream = new file_stream(path, caps.C_READ.getValue());
                docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                Idocument mnbDoc = null;
                try
                {
                    if (!mnbStream.good())
                    {
                        docOpeningError = ReaderErrors.DocumentOpenErrors.BadStream;
                    } else
                    {
                        boolean opencomplete = false;
                        // Each attempt creates a fresh document and releases the previous one. A
                        // busy DRM error sleeps 200 ms and retries, so the wait is at most about
                        // 75 * 200 ms = 15 s before the time-out below.
                        for (int opentry = 0; opentry < 75; opentry++)
                        {
                            if (mnbDoc != null)
                            {
                                mnbDoc.release();
                            }
                            mnbDoc = document_creator.instance().create_document(documentType.getMimeType());
                            if (mnbDoc == null)
                            {
                                opencomplete = true;
                                docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                                break;
                            }

                            if (formatMap != null)
                            {
                                java.util.Map.Entry<String, String> entry;
                                for (Iterator iterator1 = formatMap.entrySet().iterator(); iterator1.hasNext(); mnbDoc.set_parameter(entry.getKey(), entry.getValue()))
                                {
                                    entry = (java.util.Map.Entry)iterator1.next();
                                }

                            }
                            // Added after the caller's parameters, so it overrides any drm:check
                            // value in the map.
                            mnbDoc.set_parameter("drm:check", "1");
                            boolean opened = mnbDoc.open(mnbStream);
                            if (opened)
                            {
                                opencomplete = true;
                                docOpeningError = ReaderErrors.DocumentOpenErrors.None;
                                break;
                            }
                            try
                            {
                                Errors.check(TAG);
                            }
                            catch (Errors$CoreException ce)
                            {
                                int errorId = ce.getId();
                                if (errorId == error.E_BAD_PASSWORD.getValue() || errorId == error.E_PASSWORD_REQUIRED.getValue())
                                {
                                    opencomplete = true;
                                    docOpeningError = ReaderErrors.DocumentOpenErrors.PasswordRequired;
                                    break;
                                }
                                if(errorId == error.E_DRM_BUSY.getValue() || errorId == org.zennevex.core.drm.error.E_BUSY.getValue()) {
                                    try {
                                        Thread.sleep(200L);
                                    } catch(InterruptedException ie) { }
                                    continue;
                                }
                                Logger.v(TAG, (new StringBuilder()).append("checkPlayableContent returning false, errorId=:").append(errorId).append(" path:").append(path).toString());
                            }
                            // Reached when the open failed and either no core error was pending or
                            // the error was neither a password nor a busy error; both cases give
                            // Unknown.
                            opencomplete = true;
                            docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                            break;
                        }
                        if (!opencomplete)
                        {
                            docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                            Logger.e(TAG, (new StringBuilder()).append("checkPlayableContent timed out while testing:").append(path).toString());
                        }
                    }
                }
                finally
                {
                    if (mnbDoc != null)
                    {
                        mnbDoc.release();
                    }
                    mnbStream.release();
                }
                break;
            case CBZ:
                docOpeningError = ReaderErrors.DocumentOpenErrors.None;
                break;
            case PDF:
            case EPUB:
                file_stream fileStream = new file_stream(path, caps.C_READ.getValue());
                Idocument epubdoc = null;
                docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                Irights rights = null;
                Ipermission permission = null;
                try
                {
                    if (!fileStream.good())
                    {
                        docOpeningError = ReaderErrors.DocumentOpenErrors.BadStream;
                    }
                    else
                    {
                        boolean failed = false;
                        // Same retry scheme as MNB: up to 75 fresh documents, with a 200 ms sleep
                        // after each busy DRM error.
                        for (int opentry = 0; opentry < 75; opentry++)
                        {
                            if (epubdoc != null)
                            {
                                epubdoc.release();
                            }
                            epubdoc = document_creator.instance().create_document(documentType.getMimeType());
                            if (epubdoc == null)
                            {
                                failed = true;
                                docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                                break;
                            }
                            if (formatMap != null)
                            {
                                java.util.Map.Entry<String, String> entry;
                                for (Iterator iterator1 = formatMap.entrySet().iterator(); iterator1.hasNext(); epubdoc.set_parameter(entry.getKey(), entry.getValue()))
                                {
                                    entry = (java.util.Map.Entry)iterator1.next();
                                }
                            }
                            boolean opened = epubdoc.open(fileStream);
                            if (opened)
                            {
                                break;
                            }
                            else
                            {
                                try
                                {
                                    Errors.check(TAG);
                                }
                                catch (Errors$CoreException ce)
                                {
                                    int errorId = ce.getId();
                                    String errorDesc = "";
                                    if (ce.getMessage() != null) {
                                        errorDesc = ce.getMessage();
                                    }

                                    if(errorId == error.E_DRM_BUSY.getValue() || errorId == org.zennevex.core.drm.error.E_BUSY.getValue()) {
                                        try {
                                            Thread.sleep(200L);
                                        }
                                        catch(InterruptedException ie) { }
                                        continue;
                                    }
                                    else if (documentType == ReadingEnums.DocumentType.EPUB)
                                    {
                                        if (errorId == error.E_DRM.getValue())
                                        {
                                            // For EPUB, a DRM error whose message contains one of
                                            // these three codes is reported as corrupted;
                                            // otherwise the error message decides between expired,
                                            // user not activated and unknown DRM errors.
                                            // E_INTERNAL_ERROR with the same codes is also
                                            // reported as corrupted.
                                            if (
                                                    ((errorDesc.contains("nautilusErrorCode:0x0000ff00")) ||
                                                     (errorDesc.contains("nautilusErrorCode:0x0000ff01")) ||
                                                     (errorDesc.contains("nautilusErrorCode:0x0000ff02")))) {
                                                docOpeningError = ReaderErrors.DocumentOpenErrors.DrmCorrupted;
                                            }
                                            else if(Errors.hasErrorWithMessage(ce, "W_ADEPT_CORE_EXPIRED")) {
                                                docOpeningError = ReaderErrors.DocumentOpenErrors.DrmExpired;
                                            }
                                            else if(Errors.hasErrorWithMessage(ce, "E_ADEPT_CORE_USER_NOT_ACTIVATED")) {
                                                docOpeningError = ReaderErrors.DocumentOpenErrors.DrmUserNotActivated;
                                            }
                                            else
                                                docOpeningError = ReaderErrors.DocumentOpenErrors.DrmUnknownError;
                                        } else if(errorId == error.E_BAD_STREAM.getValue())
                                            docOpeningError = ReaderErrors.DocumentOpenErrors.BadStream;
                                        else if(errorId == error.E_NO_METADATA.getValue())
                                            docOpeningError = ReaderErrors.DocumentOpenErrors.NoMetadata;
                                        else if(errorId == error.E_INTERNAL_ERROR.getValue())
                                        {
                                            if (
                                                    ((errorDesc.contains("nautilusErrorCode:0x0000ff00")) ||
                                                     (errorDesc.contains("nautilusErrorCode:0x0000ff01")) ||
                                                     (errorDesc.contains("nautilusErrorCode:0x0000ff02")))) {
                                                docOpeningError = ReaderErrors.DocumentOpenErrors.DrmCorrupted;
                                            }
                                            else
                                            {
                                                docOpeningError = ReaderErrors.DocumentOpenErrors.InternalError;
                                            }
                                        } else
                                        {
                                            docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                                        }
                                    }
                                    else if (documentType == ReadingEnums.DocumentType.PDF)
                                    {
                                        // PDF maps password errors and DRM errors only; every
                                        // other id is reported as Unknown.
                                        if ((errorId == error.E_PASSWORD_REQUIRED.getValue()) ||
                                            (errorId == error.E_BAD_PASSWORD.getValue()))
                                        {
                                            docOpeningError = ReaderErrors.DocumentOpenErrors.PasswordRequired;
                                        }
                                        else if (errorId == error.E_DRM.getValue())
                                        {
                                            if (Errors.hasErrorWithMessage(ce, "W_ADEPT_CORE_EXPIRED")) {
                                                docOpeningError = ReaderErrors.DocumentOpenErrors.DrmExpired;
                                            } else if (Errors.hasErrorWithMessage(ce, "E_ADEPT_CORE_USER_NOT_ACTIVATED")) {
                                                docOpeningError = ReaderErrors.DocumentOpenErrors.DrmUserNotActivated;
                                            } else {
                                                docOpeningError = ReaderErrors.DocumentOpenErrors.DrmUnknownError;
                                            }
                                        } else
                                        {
                                            docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                                        }
                                    } else
                                    {
                                        docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                                    }
                                    failed = true;
                                    break;
                                }
                                // open returned false with no pending core error.
                                failed = true;
                                docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                                break;
                            }
                        }
                        if (!failed)
                        {
                            // A PDF that opens is playable. An EPUB also needs rights holding at
                            // least one "read" permission, and permission 0 must be obtainable;
                            // any missing step reports Unknown.
                            if (documentType == ReadingEnums.DocumentType.PDF)
                            {
                                docOpeningError = ReaderErrors.DocumentOpenErrors.None;
                            } else
                            {
                                rights = epubdoc.get_rights(null);
                                if (rights == null)
                                {
                                    docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                                } else
                                {
                                    boolean readable = rights.count_permission("read") > 0L;
                                    if (!readable)
                                    {
                                        docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                                    }
                                    else
                                    {
                                        permission = rights.get_permission("read", 0L);
                                        if (permission == null)
                                        {
                                            docOpeningError = ReaderErrors.DocumentOpenErrors.Unknown;
                                        }
                                        else
                                        {
                                            docOpeningError = ReaderErrors.DocumentOpenErrors.None;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                finally
                {
                    // Released in reverse order of acquisition: permission, rights, document,
                    // stream.
                    if (permission != null)
                    {
                        permission.release();
                    }
                    if (rights != null)
                    {
                        rights.release();
                    }
                    if (epubdoc != null)
                    {
                        epubdoc.release();
                    }
                    fileStream.release();
                }
                break;

            case DOTBOOK:
            case XMDF:
                docOpeningError = ReaderErrors.DocumentOpenErrors.None;
                break;
            }
        }

        return docOpeningError;
    }

    /**
     * CBZ metadata comes from the file name, without the lock. Other files try the metadata object
     * first and use the document only when that returns null, so the internal-error map from an
     * oversized file also blocks the fallback. The result is null only when both sources return
     * null. Pending native errors are cleared before and after.
     */
    public static ThumbMeta$Metadata metadata(String path, String mime, Map map)
    {
        if(ReadingEnums.DocumentType.getTypeFromFileName(path) == ReadingEnums.DocumentType.CBZ)
            return comicMetadata(path);
        TreeMap treemap;
        synchronized(CommonLock.instance)
        {
            errors.clear();
            treemap = metadataFromMetadataClass(path, map);
            if(treemap == null)
                treemap = metadataFromDocument(path, map);
            errors.clear();
        }
        
        return treemap != null ? new ThumbMeta$Metadata(treemap) : null;
    }

    /**
     * Returns a thumbnail fitted to thumbWidth x thumbHeight, or null. CBZ files use page 1 of the
     * archive. Other files try the cover from the metadata object, then from the document, then a
     * page image from the pictorial viewer for large fixed-layout EPUBs, and finally a render of
     * the first page. A non-null formatMap is modified in place with deviceDPI and fontPath.
     */
    public static Bitmap thumbnail(ContentResolver resolver, String path, String mimeType, int layoutWidth,
            int layoutHeight, int layoutDPI, int fontSize, int thumbWidth, int thumbHeight,
            ThumbMeta$IInvalidCB cb, TreeMap formatMap)
    {
        if(ReadingEnums.DocumentType.getTypeFromFileName(path) == ReadingEnums.DocumentType.CBZ)
            return thumbnailFromCbzPage(path, thumbWidth, thumbHeight);
        Bitmap bitmap;
        synchronized(CommonLock.instance)
        {
            TreeMap params = formatMap != null ? formatMap : new TreeMap();
            params.put("deviceDPI", "167");
            params.put("fontPath", ReadingConfig.getFontFolder());
            errors.clear();
            Bitmap coverBitmap = thumbnailFromMetadata(path);
            if(coverBitmap == null)
                coverBitmap = thumbnailFromDocument(path, params);
            if(coverBitmap != null)
            {
                // The unscaled cover is recycled only when scaling produced a new bitmap, so the
                // returned bitmap is never recycled here.
                bitmap = scaleBitmap(coverBitmap, thumbWidth, thumbHeight);
                if(bitmap != coverBitmap)
                    coverBitmap.recycle();
            } else
            {
                bitmap = null;
            }
            if(bitmap == null)
            {
                byte bytes[] = null;
                int width = thumbWidth;
                int height = thumbHeight;
                if(isLargeFixedLayoutEpub(path, mimeType, params))
                {
                    String viewerName = pictorialViewerName;
                    if(resolver != null)
                    {
                        // Let the pictorial viewer render the page through its content provider.
                        StringBuilder uriBuilder = new StringBuilder(viewerName.length() + 13 + 14 + 14 + 15 + 256);
                        uriBuilder.append(viewerName);
                        uriBuilder.append("?uri=file://");
                        uriBuilder.append(path);
                        uriBuilder.append("&thumb_width=");
                        uriBuilder.append(thumbWidth);
                        uriBuilder.append("&thumb_height=");
                        uriBuilder.append(thumbHeight);
                        uriBuilder.append("&layout_width=");
                        uriBuilder.append(layoutWidth);
                        uriBuilder.append("&layout_height=");
                        uriBuilder.append(layoutHeight);
                        if(params.containsKey("fontPath"))
                        {
                            uriBuilder.append("&font_dir=");
                            uriBuilder.append((String)params.get("fontPath"));
                        }
                        // A null cursor is treated as the provider being absent, and the code
                        // falls through to rendering the first page.
                        Cursor cursor = resolver.query(Uri.parse(uriBuilder.toString()),
                                new String[] {"width", "height", "bytePerPix", "thumbnail"}, null, null, null);
                        if(cursor == null)
                        {
                            Logger.d(TAG, "thumbnail requested for epub3.0 and pictorial viewer not installed.");
                        } else
                        {
                            try
                            {
                                // Column 0 is the width, 1 the height and 3 the pixel blob;
                                // bytePerPix in column 2 is not read. width is assigned last, so
                                // an exception keeps both sizes at the requested thumbnail size. A
                                // null blob keeps the provider's size for the render fallback
                                // below.
                                cursor.moveToFirst();
                                int cursorWidth = cursor.getInt(0);
                                height = cursor.getInt(1);
                                bytes = cursor.getBlob(3);
                                width = cursorWidth;
                            }
                            catch(Exception e)
                            {
                                Logger.e(TAG + " thumbnail", e.getMessage());
                                bytes = null;
                                height = thumbHeight;
                            }
                            finally
                            {
                                cursor.close();
                            }
                        }
                    }
                }
                // Reached when the document does not qualify, the provider is absent or its query
                // failed; the first page is then rendered at width x height.
                if(bytes == null)
                    bytes = thumbnailFirstPageBytes(path, mimeType, layoutWidth, layoutHeight, layoutDPI, fontSize, width, height, cb, params);
                if(bytes == null)
                {
                    Logger.d(TAG + " thumbnail", "bytes==null");
                    errors.clear();
                    return null;
                }
                // The bytes are copied into an ARGB_8888 bitmap and drawn over a white-filled
                // RGB_565 bitmap, so transparent pixels come out white. If the copy throws, for
                // example because the buffer is too small for width x height, the error is only
                // logged and a plain white thumbnail is returned.
                Canvas canvas = new Canvas();
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                canvas.setBitmap(bitmap);
                canvas.drawARGB(255, 255, 255, 255);
                Bitmap pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                try
                {
                    pageBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
                }
                catch(RuntimeException e)
                {
                    Logger.d(TAG + " thumbnail", "RuntimeException:" + Utility.stack2string(e));
                }
                canvas.drawBitmap(pageBitmap, 0.0F, 0.0F, null);
                pageBitmap.recycle();
            }
            // Clears errors before the lock is released; the early return above clears them too.
            errors.clear();
        }
        return bitmap;
    }

    /**
     * Derives comic metadata from the file name and always adds dc:creator, dc:title and
     * sony:dataType "comic". The creator is the text inside the first "[" and "]". The title runs
     * from after the first "]" to the first ".", or from the start of the name when there is no
     * "]". Example: "[Writer]Story.cbz" gives the creator Writer and the title Story.
     * "[A.B]Story.cbz" gives the title "Story.cbz", because its first "." comes before "]".
     * Missing parts become "Unknown Creator" or "Unknown Title". If the archive fails to open, an
     * empty Metadata is returned rather than null.
     */
    private static ThumbMeta$Metadata comicMetadata(String path)
    {
        ThumbMeta$Metadata metadata = new ThumbMeta$Metadata(null);
        CBZFile file = new CBZFile();
        if(file.open(path))
            try
            {
                String fileName = (new File(path)).getName();
                String creator = null;
                int creatorStartLocation = fileName.indexOf("[") + 1;
                int creatorEndLocation = fileName.indexOf("]");
                if(creatorStartLocation != 0 && creatorEndLocation != -1 && creatorStartLocation < creatorEndLocation)
                    creator = fileName.substring(creatorStartLocation, creatorEndLocation);
                String title = null;
                int titleStartLocation = fileName.indexOf("]") + 1;
                int titleEndLocation = fileName.indexOf(".");
                if(titleStartLocation != 0)
                {
                    if(titleEndLocation != -1 && titleStartLocation < titleEndLocation)
                        title = fileName.substring(titleStartLocation, titleEndLocation);
                    else
                        title = fileName.substring(titleStartLocation);
                } else
                if(fileName != null || !fileName.isEmpty())
                {
                    if(titleEndLocation != -1)
                        title = fileName.substring(0, titleEndLocation);
                    else
                        title = fileName;
                }
                if(creator != null && !creator.isEmpty())
                    metadata.addElement("dc:creator", creator);
                else
                    metadata.addElement("dc:creator", "Unknown Creator");
                if(title != null && !title.isEmpty())
                    metadata.addElement("dc:title", title);
                else
                    metadata.addElement("dc:title", "Unknown Title");
                metadata.addElement("sony:dataType", "comic");
            }
            finally
            {
                file.close();
            }
        return metadata;
    }

    /**
     * Primary metadata reader that copies every element of the metadata object, with all of its
     * attributes, flattened to text. Elements that share a name are appended in file order, so two
     * dc:creator elements form a two-entry list. It returns null when the object cannot be created
     * or the stream or open fails, which makes metadata() fall back to the document.
     * E_FILESIZE_EXCEEDED returns the shared internal-error map. Any other core exception returns
     * the elements read so far, which is null if it happened before the result map was created.
     */
    private static TreeMap metadataFromMetadataClass(String path, Map map)
    {
        Logger.d(TAG, (new StringBuilder()).append("metadataFromMC: Try to retrieve from Metadata class : ").append(path).toString());
        ReadingEnums.DocumentType docType = ReadingEnums.DocumentType.getTypeFromFileName(path);
        Imetadata mc = null;
        file_stream mc_stream = null;
        TreeMap newThumbs = null;
        try
        { 
            mc = metadata_creator.instance().create_metadata(docType.getMimeType());
            if(mc == null)
                return null;

            // Unlike the document reader, this only reads the caller's map and never adds entries
            // to it.
            java.util.Map parameters = map;
            if(parameters == null)
                parameters = new TreeMap();
            java.util.Map.Entry param;
            for(Iterator iterator1 = parameters.entrySet().iterator(); iterator1.hasNext(); mc.set_parameter((String)param.getKey(), (String)param.getValue()))
                param = (java.util.Map.Entry)iterator1.next();
            mc_stream = new file_stream(path, caps.C_READ.getValue());
            if(!mc_stream.good())
                return null;
            if(!mc.open(mc_stream))
                return null;

            mc_stream.setInstancePointer(mc_stream.getInstancePointer(), true);
            int count = (int)mc.count_elements();
            Errors.check(TAG);
            newThumbs = new TreeMap();
            for(int elementIndex = 0; elementIndex < count; elementIndex++)
            {
                Ielement mcElem = mc.get_element(elementIndex);
                if(mcElem != null)
                    try
                    {
                        TreeMap thumbMetaElementValues = new TreeMap();
                        String elementName = mcElem.name();
                        // One property object is reused for the element value and each attribute
                        // value; each read overwrites it before it is used.
                        property propertyValue = new property();
                        mcElem.value(propertyValue);
                        String metaElementValue = "";
                        if(propertyValue.getkind() == propertyKind.PK_STRING)
                            metaElementValue = flattenText(propertyValue.getvalue());
                        Logger.d(TAG, (new StringBuilder()).append("metadataFromMC: ").append(elementName).append("=").append(metaElementValue).toString());
                        thumbMetaElementValues.put("", metaElementValue);
                        int numMetaAttrs = (int)mcElem.count_attributes();
                        for(int i = 0; i < numMetaAttrs; i++)
                        {
                            String metaElementAttrValue;
                            Iattribute mcAttr = mcElem.get_attribute(i);
                            if(mcAttr == null)
                                continue;
                            try
                            {
                                String metaAttrName = mcAttr.name();
                                mcAttr.value(propertyValue);
                                metaElementAttrValue = "";
                                if(propertyValue.getkind() == propertyKind.PK_STRING)
                                    metaElementAttrValue = flattenText(propertyValue.getvalue());
                                thumbMetaElementValues.put(metaAttrName, metaElementAttrValue);
                                Logger.d(TAG, (new StringBuilder()).append("metadataFromMC: ").append(metaAttrName).append("=").append(metaElementAttrValue).toString());
                            }
                            finally
                            {
                                mcAttr.release();
                            }
                        }

                        ArrayList list = (ArrayList)newThumbs.get(elementName);
                        if(list == null)
                        {
                            list = new ArrayList();
                            newThumbs.put(elementName, list);
                        }
                        list.add(thumbMetaElementValues);
                    }
                    finally
                    {
                        mcElem.release();
                    }
            }
        }
        catch(Errors$CoreException ce)
        {
            Logger.d(TAG, (new StringBuilder()).append("metadataFromMC: Exception occurred :").append(ce.getId()).toString());
            if(ce.getId() == org.zennevex.core.metadata.error.E_FILESIZE_EXCEEDED.getValue())
            {
                Logger.d(TAG, "metadataFromMC: E_FILESIZE_EXCEEDED occurred");
                ArrayList list1 = new ArrayList(1);
                list1.add(new ErrorMetadata(ce));
                internalErrorMetadata.put("sony:internalerror", list1);
                newThumbs = internalErrorMetadata;
            }
        }
        finally
        {
            if(mc != null)
                mc.release();
            if(mc_stream != null)
                mc_stream.release();
        }
        return newThumbs;
    }

    /**
     * Example: " a\r\nb\n" becomes "a b", and null becomes "".
     */
    private static String flattenText(String s)
    {
        // Joins lines with spaces and trims leading and trailing whitespace.
        return s != null ? s.replaceAll("\\r\\n|\\r|\\n", " ").replaceAll("\\A\\s+|\\s+\\z", "") : "";
    }
}
