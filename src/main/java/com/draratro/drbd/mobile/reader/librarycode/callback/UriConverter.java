/*
 * Asks the store service to convert a URL and returns the result as a string map. convertUri
 * builds the query "uri=<encoded url>" plus "&id=<encoded contentId>" when a content id is given,
 * and sends it as request type 6 through a fresh service from StoreOpsFactory. parseResponse then
 * reads sys:convertedUri from the XML reply. The map holds ErrorCode and, when a reply arrived,
 * downloadBookUrl. Failures are passed to ErrorActionHandler.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import android.text.TextUtils;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.UrlEncoder;
import com.draratro.drbd.reader.activation.ProxyResponse;
import com.draratro.drbd.reader.activation.StoreOpsFactory;
import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

public class UriConverter {

    private static final String TAG = UriConverter.class.getSimpleName();

    /**
     * A null reply reports the failure and gives ErrorCode "-1" with no downloadBookUrl key.
     * Otherwise ErrorCode is the service's error count as text and downloadBookUrl is the
     * converted URL, which is null if parsing failed.
     */
    private static HashMap<String, String> parseResponse(ActivationService service, ProxyResponse response)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        if(response==null)
        {
            new ErrorActionHandler().reportAction(service.getErrorCount(), service.getLastStatus(), service.getErrorType(), service.getStoreId());
            result.put("ErrorCode", String.valueOf(-1));
        }
        else
        {
            String url = null;
            try {
                Ssx.Xml xml = SsxFactory.createSsx().parse(response.content, 0, response.retryCount, "");
                url = xml.get("sys:convertedUri");
            } catch (IOException e) {
                LogAdapter.errorWithException(TAG, "parseResponse: IOException", e);
            } catch (ParseException e) {
                LogAdapter.errorWithException(TAG, "parseResponse: ParseException", e);
            }
            if(TextUtils.isEmpty(url))
            {
                // An empty URL is reported unless the error count is -40401.
                if(service.getErrorCount() != -40401)
                	new ErrorActionHandler().reportAction(service.getErrorCount(), service.getLastStatus(), service.getErrorType(), service.getStoreId());
            }
            LogAdapter.verbose(TAG, "parseResponse: url: " + url);
            result.put("ErrorCode", String.valueOf(service.getErrorCount()));
            result.put("downloadBookUrl", url);
        }
        return result;
    }

    /**
     * An empty or null url skips the request and returns null instead of a map.
     */
    public static HashMap<String, String> convertUri(String url, String contentId) {
        HashMap<String, String> result = null;
        if (!TextUtils.isEmpty(url)) {
            StringBuilder sb = new StringBuilder();
            sb.append("uri=" + UrlEncoder.encode(url));
            if (!TextUtils.isEmpty(contentId)) {
                sb.append("&");
                sb.append("id=" + UrlEncoder.encode(contentId));
            }
            String query = sb.toString();
            ActivationService service = StoreOpsFactory.create();
            ProxyResponse response = service.sendRequest(6, null, query, 0, 0, "GET", null);
            result = parseResponse(service, response);
        }
        return result;
    }
}
