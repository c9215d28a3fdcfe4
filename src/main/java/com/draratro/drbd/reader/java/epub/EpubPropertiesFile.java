/*
 * Reads and writes the XML entry META-INF/sonyreader.xml inside an EPUB zip archive.
 * readProperties finds that entry, parses it with external entities turned off, and copies the
 * storeid and entitlementid properties into an EpubProperties; every handled failure returns null.
 * writeProperties builds XML of the same shape in memory, serialises it, and passes the bytes to
 * ZipAppender.append, reporting failure as false. The two static methods share no state.
 */
package com.draratro.drbd.reader.java.epub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.draratro.drbd.java.zip.ZipAppender;

public final class EpubPropertiesFile {
    public EpubPropertiesFile() {
    }

    public static EpubProperties readProperties(String filename) {
        ZipFile zipFile = null;
        InputStream in = null;
        try {
            try {
                // Tracks whether the entry was found; the scan stops at the first match and leaves
                // its stream open for parsing below.
                boolean linked = false;

                zipFile = new ZipFile(filename);

                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String tagname = e.getName();

                    if ("META-INF/sonyreader.xml".equals(tagname)) {
                        in = zipFile.getInputStream(e);
                        linked = true;
                        break;
                    }
                }
                // An archive without the entry gives null, and the finally block still closes the
                // archive.
                if (!linked) {
                    return null;
                }
            } catch (IOException e) {
                // A missing, unreadable or non-zip file gives null instead of propagating the
                // exception.
                return null;
            } catch (IllegalStateException e) {
                return null;
            }

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // The XML comes from the archive, so external entities are not resolved.
            dbFactory.setExpandEntityReferences(false);
            try {
                // Parsers that do not support these features throw here; the exception is
                // swallowed, so parsing goes on with that parser's defaults.
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the parser does not support these features
            }
            DocumentBuilder dBuilder;
            try {
                dBuilder = dbFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                return null;
            }
            Document doc;
            try {
                doc = dBuilder.parse(in);
            } catch (SAXException e) {
                return null;
            } catch (IOException e) {
                return null;
            } catch (IllegalStateException e) {
                return null;
            }

            // This takes the document's first child, so a comment or processing instruction before
            // the root element makes the name check fail and the method return null.
            Node propertyRoot = doc.getFirstChild();
            if (propertyRoot == null || !"properties".equals(propertyRoot.getNodeName())) {
                return null;
            }

            NodeList nodes = propertyRoot.getChildNodes();
            // A root with no child nodes returns null; a root that holds only whitespace passes
            // and yields an EpubProperties with both ids null.
            if (nodes.getLength() == 0) {
                return null;
            }

            EpubProperties result = new EpubProperties();
            for (int i = 0; i < nodes.getLength(); ++i) {
                Node property = nodes.item(i);
                // Text nodes between elements and any element other than property are skipped.
                if (!"property".equals(property.getNodeName())) {
                    continue;
                }

                String value = property.getTextContent();

                NamedNodeMap attrs = property.getAttributes();
                // A property element without a name attribute makes getNamedItem return null, and
                // the NullPointerException here is not caught by this method.
                String name = attrs.getNamedItem("name").getNodeValue();
                // Other names are ignored, and when a name repeats, the later element's text
                // replaces the earlier value.
                if ("storeid".equals(name)) {
                    result.setStoreId(value);
                } else if ("entitlementid".equals(name)) {
                    result.setEntitlementId(value);
                }
            }
            return result;
        } finally {
            // This runs on every return path, including the early null returns, and closes the
            // entry stream before the archive.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Builds the XML entirely in memory before touching the archive, so a failure to build or
     * serialise returns false and leaves the file unchanged.
     */
    public static boolean writeProperties(String filename, EpubProperties value) {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            docBuilder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            return false;
        }

        Document doc = docBuilder.newDocument();
        doc.setXmlVersion("1.0");
        doc.setXmlStandalone(true);

        Element rootElement = doc.createElement("properties");
        // The namespace is added as a plain xmlns attribute: the DOM elements stay without a
        // namespace, but the serialised text declares one. readProperties does not use namespaces,
        // so it still matches the root by its plain name.
        Attr attrEmail = doc.createAttribute("xmlns");
        attrEmail.setNodeValue("http://xmlns.sony.net/e-book/2013/service");
        rootElement.getAttributes().setNamedItem(attrEmail);
        doc.appendChild(rootElement);

        // Store id first and entitlement id second, each as a property element whose name
        // attribute matches the names readProperties looks for.
        Element propertStoreId = doc.createElement("property");
        propertStoreId.setTextContent(value.getStoreId());
        Attr attrPropertyStoreId = doc.createAttribute("name");
        attrPropertyStoreId.setNodeValue("storeid");
        propertStoreId.getAttributes().setNamedItem(attrPropertyStoreId);
        rootElement.appendChild(propertStoreId);

        Element propertyEntitlementId = doc.createElement("property");
        propertyEntitlementId.setTextContent(value.getEntitlementId());
        Attr attrPropertyEntitlementId = doc.createAttribute("name");
        attrPropertyEntitlementId.setNodeValue("entitlementid");
        propertyEntitlementId.getAttributes().setNamedItem(attrPropertyEntitlementId);
        rootElement.appendChild(propertyEntitlementId);

        try {
            // A transformer with no output settings copies the DOM as it stands into a byte
            // buffer, which becomes the entry's content.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(out);
            transformer.transform(source, result);
            // The boolean from ZipAppender.append is returned unchanged as the outcome of the
            // write.
            return ZipAppender.append(
                    filename,
                    "META-INF/sonyreader.xml",
                    out.toByteArray());
        } catch (TransformerConfigurationException e) {
            return false;
        } catch (TransformerException e) {
            return false;
        }
    }
}
