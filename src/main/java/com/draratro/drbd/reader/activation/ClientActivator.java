/*
 * Activates this reader against a store web API and a DRM service, with every outcome reported
 * through the inherited setStatus and a boolean return. authenticate first runs callAuthApi, which
 * posts the store user name and password to authenticateUser and saves the returned access token,
 * secret and legacy token in the secured store. It then runs doAssociate, which posts DRM and
 * store credentials to clientAssociation and turns the service status code into an
 * ActivationStatus. Some codes lead on to disassociate, adobeDeauthorize or adobeAuthorize, and
 * then to a nested doAssociate(true) that the inherited attempts counter keeps bounded.
 * resetSession runs disassociate, then deauthorizes and clears the stored credentials.
 */
package com.draratro.drbd.reader.activation;

import android.text.TextUtils;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.util.ReaderWebApiUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

/**
 * Fills in the authenticate, doAssociate and resetSession hooks of ReaderStoreOps; callAuthApi and
 * disassociate are private helpers that only these hooks call.
 */
public class ClientActivator extends ReaderStoreOps {
    private static final String TAG3 = ClientActivator.class.getSimpleName();

    /**
     * Returns true only when the server answers with a status below 400 and the body parses; in
     * that case the three tokens have been written to the secured store. Every false return has
     * already called setStatus, except where the parse fails, which re-reports the last status
     * instead.
     */
    private boolean callAuthApi() {
        boolean result = false;

        LogAdapter.verbose(TAG3, "callAuthApi");

        // These are the same secured keys doAssociate reads later, so authentication and
        // association always use one stored store account.
        String ebsUserName = getSecured("eBSUserName");
        String ebsPassword = getSecured("eBSPassword");

        // A missing or empty user name or password makes no network call and reports NeedIdPw with
        // HTTP and service codes of 0, so the UI can ask for credentials.
        if ((ebsUserName == null) || (ebsUserName.length() <= 0) || (ebsPassword == null)
                || (ebsPassword.length() <= 0)) {
            LogAdapter.verbose(TAG3, "newState:" + ActivationStatus.NeedIdPw);
            setStatus(ActivationStatus.NeedIdPw, 0, 0);
            return result;
        }

        // Each credential goes through escapeXmlDataAsCDATA before it is put into the element, so
        // that markup characters in a password do not change the request structure.
        StringBuilder strRequestBody = new StringBuilder(
                "<?xml version='1.0' encoding='UTF-8'?><authenticationRequest xmlns=\"http://api.bookstore.example/api/ns/v1/userInfo\">");
        strRequestBody.append("<user>")
                .append(ReaderWebApiUtil.escapeXmlDataAsCDATA(ebsUserName))
                .append("</user>");
        strRequestBody.append("<password>")
                .append(ReaderWebApiUtil.escapeXmlDataAsCDATA(ebsPassword))
                .append("</password>");
        strRequestBody.append("</authenticationRequest>");

        // get("webAPI") supplies everything between the scheme and the endpoint name. The query
        // asks for a legacy token, which the success branch reads from
        // usr:security/usr:legacyToken.
        String strAuthenticationUri = "https://" + get("webAPI")
                + "authenticateUser?legacyToken=true&isTokenPerm=true";

        // must create request using web api

        ProxyRequest httpRequest = null;
        ProxyResponse httpResponse = null;

        // The body is sent as a POST with the request parameters placed as HTTP headers; the send
        // below either returns a response or throws ActivationException.
        httpRequest = getHttpClient().buildRequest("POST", strAuthenticationUri, null, null,
                strRequestBody.toString(), false,
                ParamPlacement.IncludeAsHttpHeaders);

        LogAdapter.verbose(TAG3, "SonyWebApi.createHttpRequest: return HTTPRequest.toString(): "
                + httpRequest.toString());

        // An ActivationException carries its own status and error code, and these are passed
        // straight to setStatus with an HTTP code of 0.
        if (httpRequest != null) {
            try {
                httpResponse = getHttpClient().send(httpRequest);
            } catch (ActivationException e) {
                LogAdapter.errorWithException(TAG3, "callAuthApi: caught exception: ", e);
                setStatus(e.getStatus(), 0, e.getErrorCode());
                return false;
            }
        }

        // One parser instance serves both the error branch and the success branch below.
        Ssx ssxParser = SsxFactory.createSsx();

        String error_response = null;
        int error_code = 0;
        Ssx.Xml response = null;

        // Only 4xx and 5xx codes count as errors; every other code, including 2xx and 3xx, is
        // parsed as a successful token response.
        if ((httpResponse.code >= 400) && (httpResponse.code <= 599)) {
            // error
            try {
                // The first retryCount bytes of content are decoded here just for logging and for
                // the substring fallback below; a failure in decoding is only logged.
                error_response = new String(httpResponse.content, 0, httpResponse.retryCount);

                LogAdapter.error(TAG3, "callAuthApi: service reported error, returned data:"
                        + error_response);
            } catch (Exception e) {
                LogAdapter.errorWithException(TAG3, "callAuthApi: caught exception: ", e);
            }
            try {
                // The service code is read from the code attribute of cor:error. If parsing or the
                // attribute lookup throws, error_code stays 0 and the raw body is searched for
                // known codes.
                response = ssxParser.parse(httpResponse.content, 0, httpResponse.retryCount, "");
                error_code = response.getInt("cor:error@code");
            } catch (Exception ex) {
                error_code = 0;
                LogAdapter.error(TAG3, "callAuthApi: error parsing service error code:"
                        + ex.toString());

                if (!TextUtils.isEmpty(error_response)) {
                    LogAdapter.error(TAG3, "callAuthApi: error_response:" + error_response);

                    // This substring fallback reports ClockError with code -20004 for a body
                    // containing either "-20004" or "-20003", and NeedAuthToken for "-20011";
                    // other bodies leave error_code at 0.
                    if (error_response.contains("-20004")) {
                        LogAdapter.error(TAG3, "callAuthApi: setting the clock error");
                        setStatus(ActivationStatus.ClockError, httpResponse.code, -20004);
                        return false;
                    } else if (error_response.contains("-20003")) {
                        LogAdapter.error(TAG3, "callAuthApi: setting the clock error");
                        setStatus(ActivationStatus.ClockError, httpResponse.code, -20004);
                        return false;
                    } else if (error_response.contains("-20011")) {
                        setStatus(ActivationStatus.NeedAuthToken, httpResponse.code, -20011);
                        return false;
                    }
                }
            }
            // A parsed service code takes priority over the HTTP status; only when no known code
            // matches, including code 0 from a failed parse, does the HTTP status decide the
            // state.
            switch (error_code) {
            case -20504:// account locked
                LogAdapter.error(TAG3, "callAuthApi: setting account locked with error "
                        + error_code);
                setStatus(ActivationStatus.AccountLocked, httpResponse.code, error_code);
                return false;

            case -20004:
            case -20003:
                LogAdapter.error(TAG3, "callAuthApi: setting the clock error(2)");
                setStatus(ActivationStatus.ClockError, httpResponse.code, error_code);
                return false;

            case -20011:
                setStatus(ActivationStatus.NeedAuthToken, httpResponse.code, -20011);
                return false;

            default:
                // UnknownError is the fallback for every HTTP error status except 400, 401 and
                // 503, and it is reported through the shorter setStatus form without an error type
                // or message.
                ActivationStatus newState = ActivationStatus.UnknownError;
                AdobeErrorType error;
                String errorString;

                switch (httpResponse.code) {
                // 400 and 401 both mean the credentials were rejected, so the state goes back to
                // NeedIdPw. For example, a 401 with no parsable code gives setStatus(NeedIdPw,
                // 401, 0, AuthenticationFailed, ...).
                case 401:
                case 400: {
                    newState = ActivationStatus.NeedIdPw;
                    error = AdobeErrorType.AuthenticationFailed;
                    errorString = "Authentication failed.";
                    LogAdapter.verbose(TAG3, "newState:" + newState + "httpStatusCode:"
                            + httpResponse.code + " service status code:" + error_code);
                    setStatus(newState, httpResponse.code, error_code, error, errorString);
                    return false;
                }
                // Example: a 503 whose body has no parsable code gives setStatus(StoreDown, 503,
                // 503, StoreDownForMaintenance, ...); a parsed code such as -1 would be reported
                // instead of 503.
                case 503:
                    newState = ActivationStatus.StoreDown;
                    error = AdobeErrorType.StoreDownForMaintenance;
                    errorString = "Store down for maintenance.";
                    LogAdapter.verbose(TAG3, "newState:" + newState + ", httpStatusCode:"
                            + httpResponse.code + ", service status code:" + error_code);
                    // without a service code the HTTP status is reported instead
                    setStatus(newState, httpResponse.code,
                            error_code == 0 ? httpResponse.code : error_code, error, errorString);
                    return false;
                }

                // Reached for any other 4xx or 5xx, such as a 500 with no code, which gives
                // setStatus(UnknownError, 500, 0).
                setStatus(newState, httpResponse.code, error_code);
                return false;
            }
        } else {
            try {
                // The response is parsed into one XML view that the token lookups below all share.
                response = ssxParser.parse(httpResponse.content, 0, httpResponse.retryCount, "");

                String access_token = null;
                String access_secret = null;
                String legacy_token = null;

                // Each token is looked up first under the usr: prefix and then without a prefix,
                // so replies that use the namespace prefix and replies that omit it both work.
                // putSecured is called even when both lookups come back empty.
                access_token = response.get("usr:security/usr:accessToken");

                if (TextUtils.isEmpty(access_token)) {
                    access_token = response.get("security/accessToken");
                }

                putSecured("accessToken", access_token);

                access_secret = response.get("usr:security/usr:accessSecret");
                if (TextUtils.isEmpty(access_secret)) {
                    access_secret = response.get("security/accessSecret");
                }

                putSecured("accessSecret", access_secret);

                // legacy token
                legacy_token = response.get("usr:security/usr:legacyToken");
                if (TextUtils.isEmpty(legacy_token)) {
                    legacy_token = response.get("security/legacyToken");
                }

                // The legacy token goes under DeviceKeys.tokenKey, the same key that doAssociate
                // deletes when the device is marked as lost.
                putSecured(DeviceKeys.tokenKey, legacy_token);

                result = true;
            } catch (Exception ex) {
                try {
                    String result_str = new String(httpResponse.content, 0,
                            httpResponse.retryCount);
                    LogAdapter.error(TAG3, "callAuthApi: http error, returned data:" + result_str);
                } catch (Exception e) {
                }

                // The last status is reported again with HTTP code -1 and the error count in the
                // code slot, tagged GeneralSystemFailure, so callers can tell a malformed reply
                // from an error the service reported.
                ActivationStatus status_code = getLastStatus();
                setStatus(status_code, -1, getErrorCount(), AdobeErrorType.GeneralSystemFailure,
                        "Xml parse error.");
            }
        }
        return result;
    }

    /**
     * Posts an empty body to clientDisassociation. It returns true when the server answers 200
     * with no body, or when an error body carries code -50500 or -40702; every other outcome
     * returns false.
     */
    private boolean disassociate() {
        // See if we have an internet connection
        if (!getBoolean("connectedToNetwork", false)) {
            LogAdapter.error(TAG3, "Can't disassociate: Not connected to network.");
            setStatus(ActivationStatus.NoInternet, -1, -1,
                    AdobeErrorType.NotConnectedToTheInternet,
                    "Can't disassociate: Not connected to network.");
            return false;
        }

        boolean bRet = true;
        try {

            // Unlike callAuthApi, the request is built with true as its sixth argument, the same
            // value doAssociate uses.
            String strDisassociateUrl = "https://" + get("webAPI") + "clientDisassociation";

            ProxyRequest httpRequest = getHttpClient().buildRequest("POST", strDisassociateUrl,
                    null, null, "", true, ParamPlacement.IncludeAsHttpHeaders);

            LogAdapter.verbose(TAG3, "SonyWebApi.createHttpRequest: return HTTPRequest.toString(): "
                    + httpRequest);

            ProxyResponse httpResponse = null;
            try {
                httpResponse = getHttpClient().send(httpRequest);
            } catch (ActivationException e) {
                LogAdapter.errorWithException(TAG3, "disassociate: caught exception: ", e);
                setStatus(e.getStatus(), 0, e.getErrorCode());
                return false;
            }

            // Success needs both HTTP 200 and a zero byte count; a 2xx with a body, or any other
            // code below 300, falls through to the else at the end and returns false without a new
            // status.
            if ((200 == httpResponse.code) && (0 == httpResponse.retryCount)) {
                LogAdapter.verbose(TAG3, "newState:" + ActivationStatus.DisassociationSucceeded);
                setStatus(ActivationStatus.DisassociationSucceeded, 0, 0);
                return true;
            }

            // Codes of 300 and above are handled as errors, with 503 reported as StoreDown and the
            // HTTP code repeated in the code slot.
            if (299 < httpResponse.code) {
                ActivationStatus state;
                switch (httpResponse.code) {
                case 503:
                    setStatus(ActivationStatus.StoreDown, httpResponse.code, httpResponse.code,
                            AdobeErrorType.StoreDownForMaintenance, "Store down for maintenance.");
                    bRet = false;
                    break;
                default:
                    // The body is parsed only when it has bytes. A ParseException from this parse
                    // is outside the inner try blocks, so it reaches the outer catch and is
                    // reported as NoInternet.
                    if (0 < httpResponse.retryCount) {
                        Ssx parser = SsxFactory.createSsx();
                        Ssx.Xml response = parser.parse(httpResponse.content, 0,
                                httpResponse.retryCount, null);

                        String error_response = null;
                        int error_code = 0;

                        try {
                            error_response = new String(httpResponse.content, 0,
                                    httpResponse.retryCount);
                        } catch (Exception ex) {
                        }
                        try {
                            // The service code comes from the code attribute of usr:status. If
                            // that fails, the same substring fallback as callAuthApi runs, and a
                            // body matching none of its codes leaves error_code at 0.
                            error_code = response.getInt("usr:status@code");
                        } catch (Exception ex0) {
                            error_code = 0;
                            if (!TextUtils.isEmpty(error_response)) {
                                LogAdapter.error(TAG3, "callAuthApi: error_response:"
                                        + error_response);

                                if (error_response.contains("-20004")
                                        || error_response.contains("-20003")) {
                                    LogAdapter.error(TAG3, "callAuthApi: setting the clock error");
                                    setStatus(ActivationStatus.ClockError, httpResponse.code, -20004);
                                    return false;
                                } else if (error_response.contains("-20011")) {
                                    setStatus(ActivationStatus.NeedAuthToken, httpResponse.code,
                                            -20011);
                                    return false;
                                }
                            }
                        }
                        // The status element's text is passed as the message for the default
                        // SystemError case.
                        String status = response.get("usr:status");
                        LogAdapter.verbose(TAG3, "Status: " + status);
                        // Every state in this switch reports HTTP 200 whatever the real status
                        // was. For example, a 409 whose body carries -50511 gives
                        // setStatus(DeviceNotAssociatedToAnyUser, 200, -50511) and returns false.
                        switch (error_code) {
                        default:
                            setStatus(ActivationStatus.SystemError, 200, error_code,
                                    AdobeErrorType.GeneralSystemFailure, status);
                            bRet = false;
                            break;
                        // Both of these codes count as a completed disassociation, so they set the
                        // same state as the plain 200 path and return true.
                        case -50500:
                        case -40702:
                            state = ActivationStatus.DisassociationSucceeded;
                            LogAdapter.verbose(TAG3, "newState:" + state);
                            setStatus(state, 200, error_code);
                            bRet = true;
                            break;
                        case -50501:
                            state = ActivationStatus.DeviceAssociatedToAnotherUser;
                            LogAdapter.verbose(TAG3, "newState:" + state);
                            setStatus(state, 200, error_code);
                            bRet = false;
                            break;
                        case -50511:
                            state = ActivationStatus.DeviceNotAssociatedToAnyUser;
                            LogAdapter.verbose(TAG3, "newState:" + state);
                            setStatus(state, 200, error_code);
                            bRet = false;
                            break;
                        case -20003:
                        case -20004:
                            state = ActivationStatus.ClockError;
                            LogAdapter.verbose(TAG3, "newState:" + state);
                            setStatus(state, 200, error_code);
                            bRet = false;
                            break;
                        }
                    } else {
                        // An error status with an empty body returns false without calling
                        // setStatus, so the status set before this call remains.
                        bRet = false;
                    }
                    break;
                }
            } else {
                bRet = false;
            }
        } catch (IOException ex) {
            LogAdapter.errorWithException(TAG3, "Caught Exception: " + ex.toString(), ex);
            setStatus(ActivationStatus.NoInternet, -1, -1);
            bRet = false;
        } catch (ParseException ex1) {
            LogAdapter.errorWithException(TAG3, "Caught Exception: " + ex1.toString(), ex1);
            setStatus(ActivationStatus.NoInternet, -1, -1);
            bRet = false;
        }
        return bRet;
    }

    /**
     * Association runs only after callAuthApi has stored fresh tokens; doAssociate(false) sends
     * the plain clientAssociation request.
     */
    @Override
    protected final boolean authenticate() {
        // See if we have an internet connection
        if (!getBoolean("connectedToNetwork", false)) {
            LogAdapter.verbose(TAG3, "callClientActivationApi() error end");
            setStatus(ActivationStatus.NoInternet, -1, -1,
                    AdobeErrorType.NotConnectedToTheInternet, "Not connected to network");
            return false;
        }

        // When authentication fails, its status is already set, so only a log line is added here.
        boolean bRet = callAuthApi();
        if (!bRet) {
            LogAdapter.error(TAG3, "callClientActivationApi: callAuthApi failed");
            LogAdapter.verbose(TAG3, "callClientActivationApi() error end");
        } else {
            bRet = doAssociate(false);
        }
        return bRet;
    }

    /**
     * Sends the association request and maps usr:status@code to an ActivationStatus. It returns
     * true for -50500, and for -50506 or -50510 when adobeAuthorize reports success; it returns
     * false in every other case.
     */
    @Override
    protected final boolean doAssociate(boolean do_flag_req) {
        LogAdapter.verbose(TAG3, "callClientActivationApi() begins: isFlagReq: " + do_flag_req);

        ActivationStatus newState = ActivationStatus.AllGood;
        int httpStatusCode = 0;
        int statusCode = 0;
        boolean assoc_success = false;

        // The status is reset to AllGood first, so no earlier error stays visible unless this call
        // sets a new one.
        setStatus(newState, httpStatusCode, statusCode);

        String ebsUserName = getSecured("eBSUserName", "");
        String ebsPassword = getSecured("eBSPassword", "");
        String adobeUserName = getSecured("adobeUserName", "");
        String adobePassword = getSecured("adobePassword", "");
        String adobeGUID = get("adobeGUID", "");

        // Each call adds one to the inherited attempts counter, nested calls included, and nothing
        // in this class resets it; on the fourth call the last status is reported again as
        // SignInUnsuccessful, with the error count as its code.
        this.attempts++;
        // give up after too many association attempts
        if (this.attempts > 3) {
            AdobeErrorType errorType = AdobeErrorType.SignInUnsuccessful;

            newState = getLastStatus();
            setStatus(newState, -1, getErrorCount(), errorType, "UnKnown Error");

            LogAdapter.verbose(TAG3, "callClientActivationApi() error end");
            return false;
        }

        if (!getBoolean("connectedToNetwork", false)) {
            LogAdapter.verbose(TAG3, "callClientActivationApi() error end");
            setStatus(ActivationStatus.NoInternet, -1, -1,
                    AdobeErrorType.NotConnectedToTheInternet, "Not connected to network.");
            return false;
        }

        // getSecured was already given "" as its default; these re-reads and the final ""
        // assignments make sure every credential is a non-null String before the length() calls
        // below.
        try {
            if (TextUtils.isEmpty(ebsUserName)) {
                ebsUserName = getSecured("eBSUserName", "");
            }
            if (TextUtils.isEmpty(ebsPassword)) {
                ebsPassword = getSecured("eBSPassword", "");
            }
            if (TextUtils.isEmpty(adobeUserName)) {
                adobeUserName = getSecured("adobeUserName", "");
            }
            if (TextUtils.isEmpty(adobePassword)) {
                adobePassword = getSecured("adobePassword", "");
            }
            if (TextUtils.isEmpty(ebsUserName)) {
                ebsUserName = "";
            }
            if (TextUtils.isEmpty(ebsPassword)) {
                ebsPassword = "";
            }
            if (TextUtils.isEmpty(adobeUserName)) {
                adobeUserName = "";
            }
            if (TextUtils.isEmpty(adobePassword)) {
                adobePassword = "";
            }
            LogAdapter.verbose(TAG3, "callClientActivationApi() adobeGUID: " + adobeGUID);

            ProxyRequest httpRequest;

            StringBuilder strRequestBody = new StringBuilder(
                    "<?xml version='1.0' encoding='UTF-8'?><associationRequest xmlns='http://api.bookstore.example/api/ns/v1/userInfo'>");

            // The adobeCredentials element is always sent, with each child only when its value is
            // non-empty. The store credentials block is added only when both the store user name
            // and password are present.
            strRequestBody.append("<adobeCredentials>");
            if (adobeUserName.length() > 0) {
                strRequestBody.append("<user>")
                        .append(ReaderWebApiUtil.escapeXmlDataAsCDATA(adobeUserName))
                        .append("</user>");
            }
            if (adobePassword.length() > 0) {
                strRequestBody
                        .append("<password>")
                        .append(ReaderWebApiUtil.escapeXmlDataAsCDATA(adobePassword))
                        .append("</password>");
            }
            if (adobeGUID.length() > 0) {
                strRequestBody.append("<guid>").append(adobeGUID).append("</guid>");
            }
            strRequestBody.append("</adobeCredentials>");

            if ((ebsUserName.length() > 0) && (ebsPassword.length() > 0)) {
                strRequestBody.append("<ebookstoreCredentials><user>")
                        .append(ReaderWebApiUtil.escapeXmlDataAsCDATA(ebsUserName))
                        .append("</user>");
                strRequestBody
                        .append("<password>")
                        .append(ReaderWebApiUtil.escapeXmlDataAsCDATA(ebsPassword))
                        .append("</password>");
                strRequestBody.append("</ebookstoreCredentials>");
            }

            strRequestBody.append("</associationRequest>");

            // Nested calls made after a successful authorize pass true, which adds
            // action=skipAssociation to the query; the body is identical in both forms.
            if (do_flag_req) {
                String strAssocationUrl = "https://" + get("webAPI")
                        + "clientAssociation?action=skipAssociation";

                httpRequest = getHttpClient().buildRequest("POST", strAssocationUrl, null, null,
                        strRequestBody.toString(), true, ParamPlacement.IncludeAsHttpHeaders);

                LogAdapter
                        .verbose(TAG3,
                                "SonyWebApi.createHttpRequest: return HTTPRequest.toString(): "
                                        + httpRequest);
            } else {
                String strAssocationUrl = "https://" + get("webAPI") + "clientAssociation";

                httpRequest = getHttpClient().buildRequest("POST", strAssocationUrl, null, null,
                        strRequestBody.toString(), true, ParamPlacement.IncludeAsHttpHeaders);

                LogAdapter
                        .verbose(TAG3,
                                "SonyWebApi.createHttpRequest: return HTTPRequest.toString(): "
                                        + httpRequest);
            }

            ProxyResponse httpResponse = null;
            try {
                httpResponse = getHttpClient().send(httpRequest);
            } catch (ActivationException e) {
                LogAdapter
                        .errorWithException(TAG3, "callClientActivationApi: caught exception: ", e);
                setStatus(e.getStatus(), 0, e.getErrorCode());
                return false;
            }

            // The real HTTP code is kept only for the clock, token and lock states; every other
            // state below reports 200.
            httpStatusCode = httpResponse.code;

            Ssx parser = SsxFactory.createSsx();
            // The reply is parsed whatever its HTTP status; a ParseException here skips the rest
            // and is reported as NoInternet by the outer catch.
            Ssx.Xml sonyXmlResponse = parser.parse(httpResponse.content, 0,
                    httpResponse.retryCount, null);

            String status = null;

            String error_response = null;
            int error_code = 0;
            statusCode = 0;

            try {
                error_response = new String(httpResponse.content, 0, httpResponse.retryCount);
            } catch (Exception ex) {
            }
            // When the status code cannot be read, the raw body is searched: "-20004" or "-20003"
            // gives ClockError, "-20011" gives NeedAuthToken and "-20504" gives AccountLocked. Any
            // other body leaves statusCode at 0, which falls to the default case.
            try {
                statusCode = sonyXmlResponse.getInt("usr:status@code");
            } catch (Exception ex0) {
                statusCode = 0;
                error_code = 0;
                if (!TextUtils.isEmpty(error_response)) {
                    LogAdapter.error(TAG3, "callAuthApi: error_response:" + error_response);

                    if (error_response.contains("-20004") || error_response.contains("-20003")) {
                        error_code = -20004;
                        LogAdapter.error(TAG3, "callAuthApi: setting the clock error");
                        setStatus(ActivationStatus.ClockError, httpStatusCode, error_code);
                        return false;
                    } else if (error_response.contains("-20011")) {
                        error_code = -20011;
                        setStatus(ActivationStatus.NeedAuthToken, httpStatusCode, error_code);
                        return false;
                    } else if (error_response.contains("-20504")) {
                        error_code = -20504;
                        setStatus(ActivationStatus.AccountLocked, httpStatusCode, error_code);
                        return false;
                    }
                }
            }

            status = sonyXmlResponse.get("usr:status");

            // A GUID in the reply replaces the stored one, and otherwise the value read at the
            // start is written back. put's return value is kept in previousAdobeGuid so the
            // authorize branches can restore it.
            String adobe_guid_string = sonyXmlResponse.get("usr:adobeCredentials/usr:guid");
            String previousAdobeGuid;
            if (!TextUtils.isEmpty(adobe_guid_string)) {
                previousAdobeGuid = put("adobeGUID", adobe_guid_string);
            } else {
                previousAdobeGuid = put("adobeGUID", adobeGUID);
            }

            // DRM credentials from activationCredentials replace the stored ones when present;
            // otherwise the values sent in the request are stored again.
            String adobe_user_string = sonyXmlResponse
                    .get("usr:activationCredentials/usr:user");
            if (!TextUtils.isEmpty(adobe_user_string)) {

                putSecured("adobeUserName", adobe_user_string);
            } else {
                putSecured("adobeUserName", adobeUserName);
            }

            String adobe_password_string = sonyXmlResponse
                    .get("usr:activationCredentials/usr:password");
            if (!TextUtils.isEmpty(adobe_password_string)) {
                putSecured("adobePassword", adobe_password_string);
            } else {
                putSecured("adobePassword", adobePassword);
            }
            LogAdapter.verbose(TAG3, "Status: " + statusCode);

            switch (statusCode) {
            // Any code not listed, including 0 from an unreadable reply, is reported as NoInternet
            // with the status text as the message.
            default:
                newState = ActivationStatus.NoInternet;
                assoc_success = false;
                AdobeErrorType errorType = AdobeErrorType.NotConnectedToTheInternet;
                setStatus(newState, 200, statusCode, errorType, status);
                break;

            case -50500:
                newState = ActivationStatus.AllGood;
                LogAdapter.verbose(TAG3, "newState:" + newState);
                setStatus(newState, 200, statusCode);
                assoc_success = true;
                break;
            case -50501:
                assoc_success = false;

                newState = ActivationStatus.DeviceAssociatedToAnotherUser;
                LogAdapter.verbose(TAG3, "newState:" + newState);
                setStatus(newState, 200, statusCode);
                break;
            case -50502:
                assoc_success = false;

                newState = ActivationStatus.Suspended;
                LogAdapter.verbose(TAG3, "newState:" + newState);
                setStatus(newState, 200, statusCode,
                        AdobeErrorType.ClientHasBeenSuspended, status);
                break;
            // The device is reported as lost. Its local account data is removed only if
            // disassociate succeeds; otherwise the credentials stay and only an error is logged.
            case -50503:
                assoc_success = false;

                newState = ActivationStatus.MarkedAsLost;
                LogAdapter.verbose(TAG3, "statusCode: " + statusCode + ", notice: " + newState);

                // When disassociate succeeds it has already set DisassociationSucceeded. That
                // state remains unless adobeDeauthorize returns null, which replaces it with
                // MarkedAsLost; a false Result is only logged.
                if (disassociate()) {
                    HashMap drm_status = null;
                    // do adobe de-authorization
                    HashMap so = adobeDeauthorize(drm_status);

                    if (so == null) {
                        newState = ActivationStatus.MarkedAsLost;
                        LogAdapter.verbose(TAG3, "newState:" + newState);

                        setStatus(newState, 200, statusCode);

                    } else {
                        boolean adobe_result = (Boolean) so.get("Result");

                        if (!adobe_result) {
                            LogAdapter.error(TAG3, "Couldn't deauthorize at MarkedAsLost!");
                        }
                    }
                    // These deletions and clearCredentials run whatever the deauthorize result, so
                    // a lost device always ends up with no stored name or tokens.
                    delete("First Name");
                    delete("Last Name");
                    delete("accessToken");
                    delete(DeviceKeys.tokenKey);
                    clearCredentials();
                } else {
                    LogAdapter.error(TAG3, "Couldn't disassociate at MarkedAsLost!");
                }
                break;
            // These three codes drop the stored GUID and ask for new DRM credentials through
            // NeedAdobeIdPw.
            case -50504:
            case -50505:
            case -50507:
                delete("adobeGUID");
                assoc_success = false;
                newState = ActivationStatus.NeedAdobeIdPw;
                LogAdapter.verbose(TAG3, "newState:" + newState);
                setStatus(newState, 200, statusCode);
                break;
            // Disassociates, deauthorizes and authorizes again, then re-runs association with
            // do_flag_req set. The disassociate result is ignored, and a failed deauthorize is
            // only logged before the authorize step.
            case -50506: {
                // Deactivate and reactivate
                disassociate();

                // do Adobe De authorize
                HashMap drm_status = null;
                HashMap so = adobeDeauthorize(drm_status);

                // A null result from either DRM call clears credentials and reports UnknownError
                // with the service status code.
                if (so == null) {
                    newState = ActivationStatus.UnknownError;
                    clearCredentials();
                    setStatus(newState, 200, statusCode);
                    assoc_success = false;
                    break;
                }
                assoc_success = (Boolean) so.get("Result");

                if (!assoc_success) {
                    LogAdapter.error(TAG3, "Couldn't deauthorize at Deactivate and reactivate!");
                }

                so = adobeAuthorize(drm_status);
                if (so == null) {
                    newState = ActivationStatus.UnknownError;
                    clearCredentials();
                    setStatus(newState, 200, statusCode);
                    assoc_success = false;
                    break;
                }
                assoc_success = (Boolean) so.get("Result");
                AdobeErrorType adobeError = (AdobeErrorType) so.get("Error");
                String adobeGuid = null;
                try {
                    adobeGuid = (String) so.get("adobeGUID");
                } catch (Exception ex) {
                }
                // When the authorize result names a GUID, the GUID that was stored before the put
                // above is put back.
                if (!TextUtils.isEmpty(adobeGuid)) {
                    // put the original back
                    put("adobeGUID", previousAdobeGuid);
                }

                // The failure is mapped by the order of the checks: ErrorString prefixes first,
                // then the Error type, then UnknownError. E_INTERNAL_ERROR with code -1185 gives
                // AuthFailed, while E_INTERNAL_ERROR with any other code reaches the SystemError
                // check.
                if (!assoc_success) {
                    int error_code_adobe = -1;
                    String invalid_auth_string = "";
                    // If the casts or the unboxing of ErrorCode throw, the values already assigned
                    // stay in place, so the code stays -1 when ErrorCode is absent.
                    try {
                        invalid_auth_string = (String) so.get("ErrorString");
                        error_code_adobe = (Integer) so.get("ErrorCode");
                    } catch (Exception ex) {
                    }
                    if (!TextUtils.isEmpty(invalid_auth_string)) {
                        if (invalid_auth_string.startsWith("E_SERVER_RESPONSE")
                                || invalid_auth_string.startsWith("E_BAD_STREAM")) {
                            newState = ActivationStatus.NoInternet;

                            LogAdapter.verbose(TAG3, "newState:" + newState);
                            clearCredentials();
                            setStatus(newState, 200, error_code_adobe);
                            break;
                        }
                        if (invalid_auth_string.startsWith("E_INTERNAL_ERROR")
                                && error_code_adobe == -1185) {
                            newState = ActivationStatus.AuthFailed;

                            LogAdapter.verbose(TAG3, "newState:" + newState);
                            clearCredentials();
                            setStatus(newState, 200, error_code_adobe);
                            break;
                        }
                        if (invalid_auth_string.startsWith("E_AUTH_BAD_DEVICE_KEY")
                                || invalid_auth_string.startsWith("E_INTERNAL_ERROR")
                                || invalid_auth_string.startsWith("E_INCOMPATIBLE_ACTIVATION")) {
                            newState = ActivationStatus.SystemError;
                            LogAdapter.verbose(TAG3, "newState:" + newState);
                            clearCredentials();
                            setStatus(newState, 200, error_code_adobe);
                            break;
                        }
                    }

                    // These Error type checks run only when ErrorString is empty or matched no
                    // prefix above.
                    if (adobeError == AdobeErrorType.TooManyActivations) {
                        newState = ActivationStatus.TooManyActivations;
                        LogAdapter.verbose(TAG3, "newState:" + newState);
                        clearCredentials();
                        setStatus(newState, 200, error_code_adobe);
                        break;
                    }

                    if (adobeError == AdobeErrorType.NotConnectedToTheInternet) {
                        newState = ActivationStatus.NoInternet;
                        LogAdapter.verbose(TAG3, "newState:" + newState);
                        clearCredentials();
                        setStatus(newState, 200, error_code_adobe);
                        break;
                    }
                    // Every unmatched failure clears credentials and reports UnknownError, tagged
                    // OtherAdobeError, with the raw error string as the message.
                    newState = ActivationStatus.UnknownError;
                    clearCredentials();
                    setStatus(newState, 200, error_code_adobe,
                            AdobeErrorType.OtherAdobeError, invalid_auth_string);
                    break;
                }
                // The nested call passes do_flag_req true and increments attempts again,
                // so the limit check at the top bounds this recursion. The nested call reports its
                // outcome only through setStatus; this call still returns the authorize result
                // held in assoc_success.
                doAssociate(true);
                break;
            }
            // This code sends the user back to store credential entry with NeedIdPw.
            case -50508:
                assoc_success = false;
                newState = ActivationStatus.NeedIdPw;
                LogAdapter.verbose(TAG3, "newState:" + newState);
                setStatus(newState, 200, statusCode);
                break;
            // Reported as SystemError with the service's status text as the message.
            case -50509:
                newState = ActivationStatus.SystemError;
                assoc_success = false;
                setStatus(newState, 200, statusCode, AdobeErrorType.GeneralSystemFailure,
                        status);
                break;
            // Authorizes without disassociating or deauthorizing first, then maps failures exactly
            // as the -50506 branch does. On success it re-runs association with do_flag_req set
            // and ignores that call's return value.
            case -50510: {
                HashMap drm_state = null;
                HashMap so = adobeAuthorize(drm_state);

                if (so == null) {
                    newState = ActivationStatus.UnknownError;
                    clearCredentials();
                    setStatus(newState, 200, statusCode);
                    assoc_success = false;
                    break;
                }
                assoc_success = (Boolean) so.get("Result");
                AdobeErrorType adobeError = (AdobeErrorType) so.get("Error");
                String adobeGuid = null;
                try {
                    adobeGuid = (String) so.get("adobeGUID");
                } catch (Exception ex) {
                }
                if (!TextUtils.isEmpty(adobeGuid)) {
                    // put the original back
                    put("adobeGUID", previousAdobeGuid);
                }

                if (!assoc_success) {
                    int error_code_adobe = -1;
                    String invalid_auth_string = "";

                    try {
                        invalid_auth_string = (String) so.get("ErrorString");
                        error_code_adobe = (Integer) so.get("ErrorCode");
                    } catch (Exception ex) {
                    }
                    if (!TextUtils.isEmpty(invalid_auth_string)) {
                        if (invalid_auth_string.startsWith("E_SERVER_RESPONSE")
                                || invalid_auth_string.startsWith("E_BAD_STREAM")) {
                            newState = ActivationStatus.NoInternet;
                            LogAdapter.verbose(TAG3, "newState:" + newState);
                            clearCredentials();
                            setStatus(newState, 200, error_code_adobe);
                            break;
                        }
                        if (invalid_auth_string.startsWith("E_INTERNAL_ERROR")
                                && error_code_adobe == -1185) {
                            newState = ActivationStatus.AuthFailed;
                            LogAdapter.verbose(TAG3, "newState:" + newState);
                            clearCredentials();
                            setStatus(newState, 200, error_code_adobe);
                            break;
                        }
                        if (invalid_auth_string.startsWith("E_AUTH_BAD_DEVICE_KEY")
                                || invalid_auth_string.startsWith("E_INTERNAL_ERROR")
                                || invalid_auth_string.startsWith("E_INCOMPATIBLE_ACTIVATION")) {
                            newState = ActivationStatus.SystemError;
                            LogAdapter.verbose(TAG3, "newState:" + newState);
                            clearCredentials();
                            setStatus(newState, 200, error_code_adobe);
                            break;
                        }
                    }

                    if (adobeError == AdobeErrorType.TooManyActivations) {
                        newState = ActivationStatus.TooManyActivations;
                        LogAdapter.verbose(TAG3, "newState:" + newState);
                        clearCredentials();
                        setStatus(newState, 200, error_code_adobe);
                        break;
                    }

                    if (adobeError == AdobeErrorType.NotConnectedToTheInternet) {
                        newState = ActivationStatus.NoInternet;
                        LogAdapter.verbose(TAG3, "newState:" + newState);
                        clearCredentials();
                        setStatus(newState, 200, error_code_adobe);
                        break;
                    }
                    newState = ActivationStatus.UnknownError;
                    clearCredentials();
                    setStatus(newState, 200, error_code_adobe, AdobeErrorType.OtherAdobeError,
                            invalid_auth_string);
                    break;
                }
                doAssociate(true);
                break;
            }
            // These three codes return at once and report the real HTTP status instead of 200.
            case -20003:
            case -20004:
                LogAdapter.error(TAG3, "callAuthApi: setting the clock error");
                setStatus(ActivationStatus.ClockError, httpStatusCode, statusCode);
                return false;
            case -20011:
                LogAdapter.error(TAG3, "callAuthApi: setting the token expired");
                setStatus(ActivationStatus.NeedAuthToken, httpStatusCode, statusCode);
                return false;
            case -20504: // account locked
                LogAdapter.error(TAG3, "callAuthApi: setting the account locked");
                setStatus(ActivationStatus.AccountLocked, httpStatusCode, statusCode);
                return false;
            }
        } catch (IOException e) {
            LogAdapter.errorWithException(TAG3, "Caught Exception: " + e.toString(), e);
        } catch (ParseException e1) {
            // A malformed reply is reported as NoInternet with codes of -1, and assoc_success
            // stays false.
            LogAdapter.errorWithException(TAG3, "Caught Exception: " + e1.toString(), e1);
            setStatus(ActivationStatus.NoInternet, -1, -1);
        }
        // assoc_success is true only if a case above set it and no exception cut the switch short.
        LogAdapter.verbose(TAG3,
                "callClientActivationApi() " + ((assoc_success) ? "OK" : "Failure"));
        return assoc_success;
    }

    /**
     * Deauthorizes only after a successful disassociate. If disassociate fails, its status is
     * kept, the stored credentials are left in place and false is returned.
     */
    @Override
    protected final boolean resetSession() {
        boolean result = disassociate();

        if (result) {
            // Null from adobeDeauthorize is reported as UnknownError with code -1.
            HashMap so = adobeDeauthorize(null);
            if (so == null) {
                clearCredentials();
                setStatus(ActivationStatus.UnknownError, 200, -1);
                result = false;
            } else {
                // A false Result reports UnknownError with the DRM error code and string when both
                // can be read, and -1 with "" otherwise.
                result = (Boolean) so.get("Result");
                if (!result) {
                    int error_code = -1;
                    String invalid_auth_string = "";

                    try {
                        invalid_auth_string = (String) so.get("ErrorString");
                        error_code = (Integer) so.get("ErrorCode");
                    } catch (Exception ex) {
                    }
                    LogAdapter.error(TAG3, "Couldn't adobeDeauthorize at deauthorizeDevice!");
                    setStatus(ActivationStatus.UnknownError, 200, error_code,
                            AdobeErrorType.OtherAdobeError, invalid_auth_string);
                } else {
                    setStatus(ActivationStatus.AllGood, 200, 0);
                }
            }
            // Credentials are cleared after any deauthorize outcome once disassociation has
            // succeeded, so the null path calls clearCredentials twice.
            clearCredentials();
        }
        return result;
    }
}
