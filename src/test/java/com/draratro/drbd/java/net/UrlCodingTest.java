/*
 * Checks UTF-8 percent coding of strings and the splitting of a URL into its base and sorted query
 * parameters.
 */
package com.draratro.drbd.java.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UrlCodingTest {

    /** Encoding for signature strings and queries: only unreserved characters stay as they are. */
    @Test
    public void encodesAndDecodesUtf8() {
        // Space becomes %20 rather than +, and * is encoded while ~ - . _ stay. é becomes its two
        // UTF-8 bytes, C3 and A9.
        assertEquals("a%20b%2A~-._%26%3D%2F%C3%A9", UrlEncoder.encode("a b*~-._&=/\u00e9"));
        // Decoding turns + into a space and rebuilds é from its two bytes.
        assertEquals("http://h/p?q=a b&r=\u00e9", UrlDecoder.decode("http%3A%2F%2Fh%2Fp%3Fq%3Da+b%26r%3D%C3%A9"));
    }

    /** The query is split into sorted parameters; each name starts after the previous '&'. */
    @Test
    public void tokenizesQueryParameters() {
        URLTokenizer tokens = URLTokenizer.tokenizeURL("https://api.example/v1/markups?lm=2013&flds=all&b=");
        assertEquals("https://api.example/v1/markups", tokens.getURL());
        // Parameters come back sorted by name (b, flds, lm), whatever their order in the URL. The
        // empty value of b= is kept as "".
        assertEquals("{b=, flds=all, lm=2013}", tokens.getQueryStringParams().toString());

        tokens = URLTokenizer.tokenizeURL("https://api.example/v1/entitlements");
        assertEquals("https://api.example/v1/entitlements", tokens.getURL());
        // Without a query, getQueryStringParams returns null, not an empty collection.
        assertNull(tokens.getQueryStringParams());
    }
}
