/*
 * Request interceptor that asks servers for gzip responses, working with ResponseInterceptor in
 * the same package, which unwraps them.
 */
package com.draratro.drbd.android.http;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Asks the server for gzip compressed responses; {@link ResponseInterceptor} decompresses them.
 */
final class RequestInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // A header the caller already set is left untouched, so a request can still ask for
        // another encoding or for none.
        if (!request.containsHeader("Accept-Encoding")) {
            request.addHeader("Accept-Encoding", "gzip");
        }
    }
}
