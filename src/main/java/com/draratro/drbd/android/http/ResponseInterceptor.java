/*
 * Response interceptor that checks the entity's Content-Encoding header and, when gzip is listed,
 * swaps in a SingleReadEntity wrapping the original, so callers read the body through that
 * wrapper.
 */
package com.draratro.drbd.android.http;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Replaces a gzip compressed response entity by one that decompresses it.
 */
final class ResponseInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return;
        }
        Header encoding = entity.getContentEncoding();
        if (encoding == null) {
            return;
        }
        // A Content-Encoding value may list several codings, such as "gzip, identity"; any element
        // named gzip, in any letter case, triggers the wrap. A response with no entity or no
        // encoding header is left as it is.
        for (HeaderElement element : encoding.getElements()) {
            if (element.getName().equalsIgnoreCase("gzip")) {
                response.setEntity(new SingleReadEntity(entity));
                return;
            }
        }
    }
}
