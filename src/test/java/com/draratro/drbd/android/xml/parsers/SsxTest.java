/*
 * Drives the Ssx XML reader through the kinds of reply it meets: authentication and error replies,
 * feeds with repeated entries, region settings and a broken document. Each test parses a string or
 * byte range into an Ssx.Xml tree and queries it with paths. In a path, / steps into a child, @
 * picks an attribute, and prefixes must match exactly as written. Siblings of the same name are
 * walked with nextSameName until it returns null. Missing values come back as null or the given
 * default, while getInt on a missing one throws NumberFormatException.
 */
package com.draratro.drbd.android.xml.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.draratro.drbd.java.util.log.ErrorLogger;

public class SsxTest {

    /**
     * The accessSecret element is empty, and its value is expected as "" rather than null.
     */
    private static final String AUTH_REPLY = "<?xml version='1.0' encoding='UTF-8'?>"
            + "<usr:authenticationResponse xmlns:usr='urn:u'>"
            + "<usr:security><usr:accessToken>tok</usr:accessToken><usr:accessSecret></usr:accessSecret>"
            + "</usr:security></usr:authenticationResponse>";

    /**
     * Mixes several things on purpose. It has namespace prefixes, a number padded with spaces, and
     * two dc:identifier siblings told apart by attribute. One element declares its own prefix, and
     * an unrelated <other/> sits between the two entries.
     */
    private static final String FEED = "<feed xmlns:cat='urn:c' xmlns:dc='urn:d' xmlns:openSearch='urn:o'>"
            + "<updated>2013-01-02T03:04:05Z</updated><openSearch:totalResults> 3 </openSearch:totalResults>"
            + "<entry><id>e1</id><dc:identifier cat:type='storeId'>S1</dc:identifier>"
            + "<dc:identifier cat:type='sonyBookId'>B1</dc:identifier><link rel='web-detail' href='http://d'/>"
            + "<usr:position xmlns:usr='urn:u' start='P0' percent='12'/></entry>"
            + "<other/><entry><id>e2</id></entry></feed>";

    /** Store replies: prefixed paths as written, length bound, error codes read through getInt. */
    @Test
    public void readsStoreReplyPaths() throws Exception {
        // Text after the reply is kept out by parsing only AUTH_REPLY.length() bytes from offset
        // 0. This works because the reply is ASCII, so chars and bytes count the same.
        byte[] content = (AUTH_REPLY + "garbage after the reply").getBytes(StandardCharsets.UTF_8);
        Ssx.Xml reply = new Ssx(null).parse(content, 0, AUTH_REPLY.length(), "");

        assertEquals("tok", reply.get("usr:security/usr:accessToken"));
        // An empty element yields "", which keeps it apart from a missing one, which yields null.
        assertEquals("", reply.get("usr:security/usr:accessSecret"));
        // names match as written: the unprefixed fallback path finds nothing
        assertNull(reply.get("security/accessToken"));
        // getNode returns null for a path that matches no element.
        assertNull(reply.getNode("usr:security/usr:legacyToken"));

        Ssx.Xml error = new Ssx(null).parse("<cor:errors xmlns:cor='urn:c'><cor:error code='-20003'>"
                + "<cor:message>clock</cor:message></cor:error></cor:errors>");
        // The attribute text "-20003" is read as a signed int.
        assertEquals(-20003, error.getInt("cor:error@code"));
        assertEquals("clock", error.get("cor:error/cor:message"));
        try {
            // A missing attribute has no default in getInt, so it throws instead of returning a
            // value.
            error.getInt("cor:error@missing");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    /** Sync and entitlement feeds: entries walked with nextSameName, attributes with prefixes. */
    @Test
    public void walksFeedEntriesAndAttributes() throws Exception {
        Ssx.Xml feed = new Ssx(null).parse(FEED);
        assertEquals("2013-01-02T03:04:05Z", feed.get("updated"));
        // The text is " 3 ", so getInt must ignore the surrounding spaces to give 3.
        assertEquals(3, feed.getNode("openSearch:totalResults").getInt());
        // Prefixes match case-sensitively: openSearch and opensearch differ.
        assertNull(feed.getNode("opensearch:totalResults"));

        List<String> ids = new ArrayList<String>();
        // The walk skips <other/> and stops at null after e2, giving exactly two ids.
        for (Ssx.Xml entry = feed.getNode("entry"); entry != null; entry = entry.nextSameName()) {
            ids.add(entry.get("id"));
        }
        assertEquals("[e1, e2]", ids.toString());

        Ssx.Xml entry = feed.getNode("entry");
        Ssx.Xml identifier = entry.getNode("dc:identifier");
        // The attribute is found only under its prefixed name: "@cat:type" matches and "@type"
        // below does not.
        assertEquals("storeId", identifier.get("@cat:type"));
        // get() with no path and getText() both give the element's own text.
        assertEquals("S1", identifier.get());
        assertEquals("B1", identifier.nextSameName().getText());
        assertNull(identifier.get("@type"));
        assertEquals("http://d", entry.get("link@href"));
        assertEquals("P0", entry.get("usr:position@start"));
        assertNull(entry.get("usr:position@end"));
        // A missing attribute returns the default, here "", where the plain get above returned
        // null.
        assertEquals("", entry.get("usr:position@code", ""));
        // A missing element also falls back to the default.
        assertEquals("dflt", entry.get("usr:readingPosition@code", "dflt"));
        // toXml writes the element alone with double-quoted attributes, and without the namespace
        // declarations held by its ancestors.
        assertEquals("<dc:identifier cat:type=\"storeId\">S1</dc:identifier>", identifier.toXml());
    }

    /** Region settings: attributes of the node itself and values with defaults. */
    @Test
    public void readsRegionSettings() throws Exception {
        Ssx.Xml root = new Ssx(null).parse("<regions><zoomViewSupport>true</zoomViewSupport>"
                + "<version><countryList>7</countryList></version>"
                + "<region code='US' store='yes'><webAPI>api.example/</webAPI></region>"
                + "<region code='JP' parentRegion='ASIA'/></regions>");
        // A present value wins over the default.
        assertEquals("true", root.get("zoomViewSupport", "false"));
        // A null default is accepted and has no effect when the child exists.
        assertEquals("7", root.getNode("version").get("countryList", null));
        // A child that does not exist gives the default.
        assertEquals("pdf,epub", root.get("mediaTypes", "pdf,epub"));

        Ssx.Xml us = root.getNode("region");
        // "@code" with no element name reads an attribute of the node itself.
        assertEquals("US", us.get("@code", ""));
        assertEquals("yes", us.get("@store", "no"));
        assertEquals("api.example/", us.get("webAPI", ""));
        Ssx.Xml jp = us.nextSameName();
        assertEquals("ASIA", jp.get("@parentRegion", ""));
        // JP has no store attribute, so the default "no" comes back.
        assertEquals("no", jp.get("@store", "no"));
        // JP is the last region, so the walk ends with null.
        assertNull(jp.nextSameName());
    }

    /** A broken reply throws ParseException and goes to the error logger. */
    @Test
    public void reportsParseErrors() throws Exception {
        final List<String> logged = new ArrayList<String>();
        // The logger records only the client argument, so the count below counts calls.
        ErrorLogger logger = new ErrorLogger() {
            @Override
            public void logError(String client, String format, Throwable obj) {
                logged.add(client);
            }
        };
        // <entry> is never closed, so the document is malformed.
        byte[] content = "<feed><entry></feed>".getBytes(StandardCharsets.UTF_8);
        try {
            // null is accepted as the last argument.
            new Ssx(logger).parse(content, 0, content.length, null);
            fail();
        } catch (ParseException expected) {
        }
        // One failed parse gives exactly one log call.
        assertEquals(1, logged.size());
    }
}
