/*
 * Holds one HTTP request bound for a WebApiClient as public, mutable fields, and renders it as
 * readable text. toString writes a proxy line with host and port, a separator, a request line that
 * always says HTTP/1.0, one line per header, then the user agent and content headers, a computed
 * length, a blank line and the body.
 */
package com.draratro.drbd.reader.activation;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

public final class ProxyRequest {
    /**
     * The creating client; package-private and set only by the constructor.
     */
    final WebApiClient owner;
    public String method, host;
    public int port;
    public String path;
    public String body, userAgent, contentType, contentLanguage;
    /**
     * A raw SortedMap, so toString lists headers in key order; each key and value must be a String
     * or the loop fails with ClassCastException.
     */
    public SortedMap headers;

    public ProxyRequest(WebApiClient wac, String method, String host, int port, String path, SortedMap headers, String body,
                        String userAgent, String contentType, String contentLanguage) {
        // Every argument is stored by reference, so later changes to the caller's headers map also
        // show up in toString.
        owner = wac;
        this.method = method;
        this.host = host;
        this.port = port;
        this.path = path;
        this.body = body;
        this.headers = headers;
        this.userAgent = userAgent;
        this.contentType = contentType;
        this.contentLanguage = contentLanguage;
    }

    @Override
    public final String toString() {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("Proxy: ");
        stringbuilder.append(host);
        stringbuilder.append(":");
        stringbuilder.append(port);
        stringbuilder.append("\r\n");
        stringbuilder.append("--------\r\n");
        stringbuilder.append(method);
        stringbuilder.append(" ");
        stringbuilder.append(path);
        stringbuilder.append(" HTTP/1.0\r\n");
        String s;
        // The loop's update part appends CRLF after each header, so every header line is
        // terminated; an empty map writes no header lines, and a null map throws
        // NullPointerException.
        for (Iterator iterator = headers.entrySet().iterator(); iterator.hasNext(); stringbuilder.append("\r\n")) {
            Map.Entry<String,String> entry = (Map.Entry<String,String>) iterator.next();
            s = entry.getKey();
            String value = entry.getValue();
            stringbuilder.append(s);
            stringbuilder.append(": ");
            stringbuilder.append(value);
        }

        stringbuilder.append("User Agent: ");
        stringbuilder.append(userAgent);
        stringbuilder.append("\r\n");
        stringbuilder.append("Content-Type: ");
        stringbuilder.append(contentType);
        stringbuilder.append("\r\n");
        stringbuilder.append("Content-Language: ");
        stringbuilder.append(contentLanguage);
        stringbuilder.append("\r\n");
        stringbuilder.append("Content-Length: ");
        // The length counts UTF-16 chars through String.length, not encoded bytes. For example, a
        // body "abc" gives 3, and a null body gives 0 and appends nothing after the blank line.
        if (body != null) {
            s = Integer.valueOf(body.length()).toString();
        } else {
            s = "0";
        }
        stringbuilder.append(s);
        stringbuilder.append("\r\n");
        // This second CRLF forms the blank line that separates the header block from the body.
        stringbuilder.append("\r\n");
        if (body != null) {
            stringbuilder.append(body);
        }
        return stringbuilder.toString();
    }
}
