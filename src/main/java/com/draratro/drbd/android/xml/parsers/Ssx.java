/*
 * Parses an XML document from a string or a byte range into a DOM tree with the platform
 * DocumentBuilder, and wraps the root element in Xml, whose methods read text and attributes
 * through slash-separated tag paths. Parse errors go to the optional ErrorLogger and are rethrown
 * as ParseException; builder setup failures surface as IOException. Xml wraps a single Element and
 * keeps no other state, so reading a path twice gives the same result. nextSameName lets callers
 * walk repeated elements one at a time.
 */
package com.draratro.drbd.android.xml.parsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.draratro.drbd.java.net.UrlEncoder;
import com.draratro.drbd.java.util.log.ErrorLogger;

/**
 * Simple XML reader: parses a document and reads it through short paths.
 * <p>A path names child elements by their tag as written in the document, prefix included,
 * separated by '/' ("usr:security/usr:accessToken"). "@attr" reads an attribute of the node itself,
 * "a/b@attr" an attribute of the element that "a/b" names. Only the first child of a name is
 * followed; {@link Xml#nextSameName()} walks its siblings.</p>
 */
public class Ssx {
    /**
     * Receives parse errors; may be null.
     */
    private final ErrorLogger errorLogger;

    public Ssx(ErrorLogger errorLogger) {
        this.errorLogger = errorLogger;
    }

    /**
     * Parses XML text.
     * 
     * @param text XML document
     * @return the root element
     */
    public Xml parse(String text) throws IOException, ParseException {
        // The string goes in as a character reader, so an encoding named in the XML declaration
        // does not apply.
        return parse(new InputSource(new StringReader(text)));
    }

    /**
     * Parses XML bytes.
     * 
     * @param buf buffer holding the document
     * @param off offset of the document in buf
     * @param len length of the document in bytes
     * @param encoding character encoding; null or empty lets the document's declaration decide
     * @return the root element
     */
    public Xml parse(byte[] buf, int off, int len, String encoding) throws IOException, ParseException {
        InputSource source = new InputSource(new ByteArrayInputStream(buf, off, len));
        // An empty encoding is treated like null, which leaves detection to the parser, based on
        // the bytes and the declaration.
        if (encoding != null && encoding.length() > 0) {
            source.setEncoding(encoding);
        }
        return parse(source);
    }

    private Xml parse(InputSource source) throws IOException, ParseException {
        try {
            // A new factory and builder are made on every call with default settings. They are not
            // namespace-aware, so tag names keep their prefixes and paths must spell them as
            // written.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            return new Xml(builder.parse(source).getDocumentElement());
        } catch (ParserConfigurationException e) {
            // Only the text of the configuration error is kept; the cause is not chained.
            throw new IOException(e.toString());
        } catch (SAXException e) {
            if (errorLogger != null) {
                errorLogger.logError(Ssx.class.getSimpleName(), "parse: " + e.getMessage(), e);
            }
            // String.valueOf turns a null message into "null". The error offset is always 0
            // because the SAX position is not carried over.
            throw new ParseException(String.valueOf(e.getMessage()), 0);
        }
    }

    /**
     * URL-encodes a string as UTF-8.
     */
    public static String urlEncode(String s) {
        // Delegates to UrlEncoder, so a space becomes %20 and '~' stays literal.
        return UrlEncoder.encode(s);
    }

    /**
     * An element of a parsed document.
     */
    public static final class Xml {
        /**
         * The wrapped DOM element, where every read starts. Each navigation step makes a new Xml,
         * and nothing is cached.
         */
        private final Element element;

        Xml(Element element) {
            this.element = element;
        }

        /**
         * @return text of this element ("" when it has none)
         */
        public String get() {
            // Joins only the direct text and CDATA children and skips child elements along with
            // their text: for <a>x<b>y</b>z</a> the result is "xz".
            StringBuilder text = new StringBuilder();
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    text.append(child.getNodeValue());
                }
            }
            return text.toString();
        }

        /**
         * Same result as get().
         */
        public String getText() {
            return get();
        }

        /**
         * @param path element path, optionally ending in "@attr"
         * @return the element's text or the attribute's value; null when either is absent
         */
        public String get(String path) {
            // Splits at the first '@'. At position 0 it reads an attribute of this element; with
            // no '@' it reads element text; otherwise the part before '@' is the element path. For
            // "a/b@id", at is 3, node is getNode("a/b") and name is "id".
            int at = path.indexOf('@');
            Xml node = (at == 0) ? this : getNode(at < 0 ? path : path.substring(0, at));
            if (node == null) {
                return null;
            }
            if (at < 0) {
                return node.get();
            }
            String name = path.substring(at + 1);
            // hasAttribute is checked first because getAttribute returns an empty string for a
            // missing attribute, and this method must return null in that case.
            return node.element.hasAttribute(name) ? node.element.getAttribute(name) : null;
        }

        /**
         * @return as {@link #get(String)}, or defaultValue when absent
         */
        public String get(String path, String defaultValue) {
            // An empty text or attribute value is returned as it is; only a missing one gets the
            // default.
            String value = get(path);
            return (value != null) ? value : defaultValue;
        }

        /**
         * @param path element path
         * @return the first element on the path, or null
         */
        public Xml getNode(String path) {
            Element current = element;
            // Each step searches only the direct children of the current element and takes the
            // first element child whose qualified name equals the step. A path with an empty step,
            // such as "a//b", a leading '/' or an empty path, looks for an element named "" and
            // returns null. split drops trailing empty strings, so "a/" acts like "a".
            for (String name : path.split("/")) {
                Node child = current.getFirstChild();
                while (child != null && !(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))) {
                    child = child.getNextSibling();
                }
                if (child == null) {
                    return null;
                }
                current = (Element) child;
            }
            return new Xml(current);
        }

        /**
         * @return the next sibling element with this element's name, or null after the last
         */
        public Xml nextSameName() {
            // Walks only the following siblings and skips text nodes and differently named
            // elements. Starting from getNode("item"), repeated calls return the second, the third
            // and so on, and then null.
            for (Node next = element.getNextSibling(); next != null; next = next.getNextSibling()) {
                if (next.getNodeType() == Node.ELEMENT_NODE && next.getNodeName().equals(element.getNodeName())) {
                    return new Xml((Element) next);
                }
            }
            return null;
        }

        /**
         * @throws NumberFormatException when the text is not a number
         */
        public int getInt() {
            // Trims surrounding whitespace first, so "\n 42 \n" gives 42. An element without text
            // yields an empty string and throws.
            return Integer.parseInt(get().trim());
        }

        /**
         * @throws NumberFormatException when the value is absent or not a number
         */
        public int getInt(String path) {
            String value = get(path);
            if (value == null) {
                // A missing value throws the same exception type as bad text, so callers can catch
                // one type for both cases.
                throw new NumberFormatException("no value at " + path);
            }
            return Integer.parseInt(value.trim());
        }

        /**
         * @return this element and its content as XML text
         */
        public String toXml() {
            // Rebuilds the text from the DOM rather than from the input. Comments and processing
            // instructions are dropped, and attribute order follows the DOM's attribute map.
            StringBuilder xml = new StringBuilder();
            write(element, xml);
            return xml.toString();
        }

        private static void write(Element element, StringBuilder xml) {
            xml.append('<').append(element.getNodeName());
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                // Attribute values get the same escaping plus '"' as &quot;, because they are
                // written inside double quotes.
                xml.append(' ').append(attribute.getNodeName()).append("=\"")
                        .append(escape(attribute.getNodeValue()).replace("\"", "&quot;")).append('"');
            }
            // An element with any child node, even only a comment, gets an opening and a closing
            // tag; only an element with no child nodes at all is written self-closed.
            if (!element.hasChildNodes()) {
                xml.append("/>");
                return;
            }
            xml.append('>');
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    write((Element) child, xml);
                } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    // CDATA sections come out as escaped plain text, not as CDATA blocks.
                    xml.append(escape(child.getNodeValue()));
                }
            }
            xml.append("</").append(element.getNodeName()).append('>');
        }

        private static String escape(String text) {
            // '&' must be replaced first; replacing it later would turn the '&' of each inserted
            // &lt; or &gt; into &amp;.
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }
}
