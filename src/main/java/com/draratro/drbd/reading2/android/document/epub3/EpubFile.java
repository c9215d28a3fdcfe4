/*
 * Finds the package document through META-INF/container.xml, parses it with a namespace-aware DOM,
 * and copies what the reader needs into a fresh EpubPackage. The second open builds the same kind
 * of package from engine metadata instead of the zip. Both open methods reset epubPackage first
 * and set it only at the end, so getPackage gives null after any failure. The static helpers match
 * elements by local name, so prefixed and unprefixed OPF markup are read the same way.
 */
package com.draratro.drbd.reading2.android.document.epub3;

import com.draratro.drbd.reading2.android.ThumbMeta$Metadata;
import com.draratro.drbd.reading2.android.document.epub3.model.BindingItem;
import com.draratro.drbd.reading2.android.document.epub3.model.EpubPackage;
import com.draratro.drbd.reading2.android.document.epub3.model.ManifestItem;
import com.draratro.drbd.reading2.android.document.epub3.model.SpineItemRef;
import com.draratro.drbd.reading2.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the package document (OPF) of an EPUB container into an EpubPackage: version, rendition
 * layout, orientation and spread, page progression, viewport, manifest, spine and bindings.
 */
public class EpubFile {
    private static final String TAG = EpubFile.class.getSimpleName();

    /**
     * Left open after a successful open(String) until close is called.
     */
    private ZipFile zipFile;
    /**
     * Null until an open succeeds, and reset to null at the start of every open.
     */
    private EpubPackage epubPackage;
    /**
     * True by default, so center spreads are kept unless a caller turns this off before open.
     */
    private boolean supportCenterSpread = true;

    public EpubFile() {
    }

    /**
     * Whether spine items marked page-spread-center keep that spread; otherwise they get none.
     */
    public void setSupportCenterSpread(boolean supportCenterSpread) {
        this.supportCenterSpread = supportCenterSpread;
    }

    public EpubPackage getPackage() {
        return epubPackage;
    }

    /**
     * Opens the container at path and parses its package document. Returns false when the file
     * is not a zip, or has no container.xml or no readable package document.
     */
    public boolean open(String path) {
        // The earlier zip is released and the old package is cleared before anything new is read.
        close();
        epubPackage = null;
        try {
            zipFile = new ZipFile(path);
            Document container = parse(zipFile, "META-INF/container.xml");
            // firstElement searches all descendants, so when there are several rootfile elements
            // the first in document order wins.
            Element rootFile = container == null ? null : firstElement(container.getDocumentElement(), "rootfile");
            String opfPath = rootFile == null ? null : rootFile.getAttribute("full-path");
            // DOM getAttribute returns "" for a missing attribute, so the empty string is treated
            // as no path.
            Document opf = opfPath == null || opfPath.length() == 0 ? null : parse(zipFile, opfPath);
            if (opf == null) {
                return false;
            }
            EpubPackage result = new EpubPackage();
            // "OEBPS/content.opf" gives "OEBPS/"; "content.opf" at the root gives "".
            int slash = opfPath.lastIndexOf('/');
            result.setOPFRelativePath(slash < 0 ? "" : opfPath.substring(0, slash + 1));
            // Only the entry's presence is checked; the file itself is not read here.
            result.setEncrypted(zipFile.getEntry("META-INF/encryption.xml") != null);
            readPackage(opf.getDocumentElement(), result);
            epubPackage = result;
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "Unable to read package of " + path + ": " + e);
            close();
            return false;
        }
    }

    /**
     * Fills the package from metadata the document engine read: epub:version,
     * rendition:layout, rendition:orientation, rendition:spread, omf:version and the
     * layout:viewport or omf:viewport size. The manifest and spine stay empty.
     */
    public boolean open(ThumbMeta$Metadata metadata) {
        epubPackage = null;
        if (metadata == null) {
            return false;
        }
        EpubPackage result = new EpubPackage();
        // parseVersion and applyProperty both accept null, so a value missing from the metadata
        // leaves the package default in place.
        result.setEpubVersion(parseVersion(metadata.getElementAtIndex("epub:version", 0)));
        applyProperty(result, "rendition:layout", metadata.getElementAtIndex("rendition:layout", 0));
        applyProperty(result, "rendition:orientation", metadata.getElementAtIndex("rendition:orientation", 0));
        applyProperty(result, "rendition:spread", metadata.getElementAtIndex("rendition:spread", 0));
        applyProperty(result, "omf:version", metadata.getElementAtIndex("omf:version", 0));
        String width = metadata.getElementAttributeAtIndex("layout:viewport", 0, "width");
        String height = metadata.getElementAttributeAtIndex("layout:viewport", 0, "height");
        // If layout:viewport lacks either attribute, both are read again from omf:viewport, so a
        // width from one source is never paired with a height from the other.
        if (width == null || height == null) {
            width = metadata.getElementAttributeAtIndex("omf:viewport", 0, "width");
            height = metadata.getElementAttributeAtIndex("omf:viewport", 0, "height");
        }
        setViewport(result, width, height);
        epubPackage = result;
        return true;
    }

    public void close() {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
                // nothing left to release
            }
            zipFile = null;
        }
    }

    private void readPackage(Element root, EpubPackage result) {
        // A missing version attribute reads as "" and so gives Version2.
        result.setEpubVersion(parseVersion(root.getAttribute("version")));

        Element metadata = firstElement(root, "metadata");
        if (metadata != null) {
            // Only direct meta children of metadata are read, in document order, so a later meta
            // overrides an earlier one for the same setting.
            for (Element meta : elements(metadata, "meta")) {
                String property = meta.getAttribute("property");
                if (property.length() > 0) {
                    applyProperty(result, property, meta.getTextContent());
                } else if ("original-resolution".equals(meta.getAttribute("name"))) {
                    // "1200x1600" and "1200X1600" both give width 1200 and height 1600;
                    // setViewport trims spaces around each part, and any other part count is
                    // ignored.
                    String[] size = meta.getAttribute("content").toLowerCase().split("x");
                    if (size.length == 2) {
                        setViewport(result, size[0], size[1]);
                    }
                }
            }
        }

        Element manifest = firstElement(root, "manifest");
        if (manifest != null) {
            for (Element item : elements(manifest, "item")) {
                // Missing attributes come through as "", not null.
                result.add(new ManifestItem(item.getAttribute("id"), item.getAttribute("href"), item.getAttribute("media-type"),
                        item.getAttribute("properties"), item.getAttribute("media-overlay")));
            }
        }

        Element spine = firstElement(root, "spine");
        if (spine != null) {
            // Any value other than exactly "ltr" or "rtl", including none at all, leaves the
            // package's page progression unchanged.
            String direction = spine.getAttribute("page-progression-direction");
            if ("ltr".equals(direction)) {
                result.setPageProgression(EpubPackage.PageProgressionEnum.LeftToRight);
            } else if ("rtl".equals(direction)) {
                result.setPageProgression(EpubPackage.PageProgressionEnum.RightToLeft);
            }
            for (Element itemRef : elements(spine, "itemref")) {
                SpineItemRef.PageSpreadEnum pageSpread = SpineItemRef.PageSpreadEnum.None;
                // An empty properties attribute splits to [""], which matches nothing and keeps
                // None. When several spread properties are listed, the last one wins, so
                // "page-spread-left page-spread-right" gives Right.
                for (String property : itemRef.getAttribute("properties").split("\\s+")) {
                    if (property.equals("page-spread-left") || property.equals("rendition:page-spread-left")) {
                        pageSpread = SpineItemRef.PageSpreadEnum.Left;
                    } else if (property.equals("page-spread-right") || property.equals("rendition:page-spread-right")) {
                        pageSpread = SpineItemRef.PageSpreadEnum.Right;
                    } else if (property.equals("rendition:page-spread-center") && supportCenterSpread) {
                        pageSpread = SpineItemRef.PageSpreadEnum.Center;
                    }
                }
                result.add(new SpineItemRef(itemRef.getAttribute("idref"), pageSpread));
            }
        }

        Element bindings = firstElement(root, "bindings");
        if (bindings != null) {
            for (Element mediaType : elements(bindings, "mediaType")) {
                result.add(new BindingItem(mediaType.getAttribute("handler"), mediaType.getAttribute("media-type")));
            }
        }
    }

    private static EpubPackage.EpubVersion parseVersion(String version) {
        // "3.0" and " 3.1" give Version3; "2.0", "" and null give Version2.
        return version != null && version.trim().startsWith("3") ? EpubPackage.EpubVersion.Version3 : EpubPackage.EpubVersion.Version2;
    }

    private static void applyProperty(EpubPackage result, String property, String value) {
        if (value == null) {
            return;
        }
        value = value.trim();
        // Only the exact value "pre-paginated" gives Fixed; every other value, such as
        // "reflowable", gives Reflow.
        if (property.equals("rendition:layout")) {
            result.setRendition("pre-paginated".equals(value) ? EpubPackage.RenditionEnum.Fixed : EpubPackage.RenditionEnum.Reflow);
        } else if (property.equals("rendition:orientation")) {
            if ("portrait".equals(value)) {
                result.setOrientation(EpubPackage.OrientationEnum.Portrait);
            } else if ("landscape".equals(value)) {
                result.setOrientation(EpubPackage.OrientationEnum.Landscape);
            } else {
                result.setOrientation(EpubPackage.OrientationEnum.Auto);
            }
        } else if (property.equals("rendition:spread")) {
            if ("none".equals(value)) {
                result.setPageSpread(EpubPackage.PageSpreadEnum.Full);
            } else if ("both".equals(value) || "landscape".equals(value) || "portrait".equals(value)) {
                result.setPageSpread(EpubPackage.PageSpreadEnum.Double);
            } else {
                result.setPageSpread(EpubPackage.PageSpreadEnum.Auto);
            }
        } else if (property.equals("omf:version")) {
            try {
                // "1.5" gives 1.5f; a value that is not a number leaves the earlier OMF version in
                // place.
                result.setOMFVersion(Float.parseFloat(value));
            } catch (NumberFormatException e) {
                // not a version number
            }
        }
    }

    private static void setViewport(EpubPackage result, String width, String height) {
        try {
            // Both sizes must parse. "1024" and " 768 " work, but "1024px" throws, and the
            // viewport stays as it was.
            if (width != null && height != null) {
                result.setViewport(Integer.parseInt(width.trim()), Integer.parseInt(height.trim()));
            }
        } catch (NumberFormatException e) {
            // no usable size
        }
    }

    private static Document parse(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return null;
        }
        InputStream in = zip.getInputStream(entry);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness fills in getLocalName and lets the "*" namespace lookup in
            // firstElement match.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
    }

    private static String localName(Node node) {
        // Falls back to the node name when there is no local name and strips a prefix, so
        // "opf:item" compares as "item".
        String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    private static Element firstElement(Element parent, String name) {
        // The "*" lookup matches the local name in any namespace anywhere below parent. The
        // plain-name lookup covers nodes that carry no namespace data.
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        if (nodes.getLength() == 0) {
            nodes = parent.getElementsByTagName(name);
        }
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        // Unlike firstElement, this looks only at direct children, so nested elements of the same
        // name are not included.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && localName(child).equals(name)) {
                result.add((Element) child);
            }
        }
        return result;
    }
}
