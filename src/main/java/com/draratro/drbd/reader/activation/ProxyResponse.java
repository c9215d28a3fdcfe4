/*
 * Holds one reply received for a WebApiClient: raw content, receipt time, URL, retry count, status
 * code and the Apache HttpResponse. Callers set the public fields directly, and getHeader reads
 * from the stored response.
 */
package com.draratro.drbd.reader.activation;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public final class ProxyResponse {
    public byte[] content;
    public long receivedAt;
    public String url;
    final WebApiClient owner;
    public int retryCount;
    public HttpResponse response;
    public int code;

    public ProxyResponse(WebApiClient apiclient) {
        owner = apiclient;
    }

    /**
     * Returns the first header with that name, or null when no response is stored or the header is
     * absent.
     */
    public final String getHeader(String s) {
        String value = null;
        if (response != null) {
            Header header = response.getFirstHeader(s);
            if (header != null) {
                value = header.getValue();
            }
        }
        return value;
    }
}
