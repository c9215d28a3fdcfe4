/*
 * Drives device activation against the store web API and the MBBS registration service, and
 * records each outcome in a shared status through setStatus and in small stored entries read and
 * written with get, put and their secured forms. authenticate checks the network flag and runs
 * callAuthApi, which logs in with a saved token or with a user name and password. It then runs
 * doAssociate, which registers with MBBS and calls the DRM authorize step, and only after that
 * stores the user id that callAuthApi left in pendingUserId. Depending on the MBBS ResultCode,
 * doAssociate may run disassociate, a DRM deauthorize or authorize, and a repeated doAssociate.
 * disassociate undoes the association at the store, then at MBBS, then at the DRM, and
 * resetSession clears credentials when it succeeds. The stored isRegistered entry links these
 * steps: doAssociate skips all network work when it reads "true", and callAuthApi uses it to
 * decide whether to ask for an MBBS address.
 */
package com.draratro.drbd.reader.activation;

import android.text.TextUtils;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.drm.DrmType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Device activation against the reader store: user authentication,
 * MBBS registration and Marlin DRM authorization.
 */
public class DeviceActivation extends ReaderStoreOps {
    /**
     * Log tag passed to every LogAdapter call in this class.
     */
    private static final String TAG4 = DeviceActivation.class.getSimpleName();
    /**
     * Holds the user id parsed from the last login reply until authenticate can store it as
     * "uInfo2" after a successful association, so a failed association never replaces the saved
     * user. callAuthApi does not assign it on the token-expired re-login path, so it keeps
     * whatever value it already had.
     */
    private String pendingUserId = null;

    /**
     * Authenticates the user and then associates the device.
     * Requires a network connection.
     * @return true if can continue at caller state
     */
    @Override
    final protected boolean authenticate() {
        // Becomes true only when callAuthApi and doAssociate both succeed; every early exit keeps
        // it false.
        boolean ok = false;
        // The do-while(false) acts as a block that each failing step leaves with break, so every
        // path reaches the single return below.
        do {
            // A missing "connectedToNetwork" entry reads as FALSE, so the device counts as
            // offline: the status becomes NoInternet with -1 codes and no request is sent.
            if (!getBoolean("connectedToNetwork", Boolean.FALSE)) {
                LogAdapter.verbose(TAG4, "callClientActivationApi() error end");
                setStatus(
                        ActivationStatus.NoInternet,
                        -1,
                        -1,
                        AdobeErrorType.NotConnectedToTheInternet,
                        "Not connected to network.");
                break;
            }
            // callAuthApi publishes its own status on every failure, so this branch only logs and
            // leaves.
            ok = callAuthApi();
            if (ok == false) {
                LogAdapter
                        .error(TAG4, "callClientActivationApi: callAuthApi failed");
                LogAdapter.verbose(TAG4, "callClientActivationApi() error end");
                break;
            }
            // Passes false because this is the first association attempt in the call, not the
            // repeat that doAssociate makes for itself after a DRM authorize.
            ok = doAssociate(false);
            if (ok) {
                // Null means callAuthApi stored no new id, for example on the token-expired path,
                // so the existing "uInfo2" entry stays as it is.
                if (pendingUserId != null) {
                    LogAdapter.verbose(TAG4, "authorizeDevice: new userID=\""
                            + pendingUserId + "\" : saved");
                    // set the user id after associate completes.
                    put("uInfo2", pendingUserId);
                }
            }
        } while (false);
        return ok;
    }

    /**
     * Registers the device at MBBS and authorizes the Marlin DRM,
     * unless the device is already registered.
     * @param isFlagReq only logged
     * @return true if can continue at caller state
     */
    @Override
    final protected boolean doAssociate(boolean isFlagReq) {
        // Stays false unless the device is already registered or the DRM authorize call reports
        // Result true.
        boolean ok = false;
        do {
            LogAdapter.verbose(TAG4, "callClientActivationApi() begins: isFlagReq: " +
                    isFlagReq);
            // The status is reset before any check, so the already-registered shortcut and the
            // empty-mbbsUrl exit both return with AllGood as the published status.
            setStatus(ActivationStatus.AllGood, 0, 0);
            // check if this has already been determined to be registered
            String isRegistered = get("isRegistered");
            LogAdapter.verbose(TAG4, "ReaderStoreOps: IS_REGISTERED(2): "
                    + isRegistered);
            // Only the exact text "true" skips registration; null, "false" or any other value go
            // on to contact MBBS.
            if (isRegistered != null && isRegistered.equals("true")) {
                ok = true;
            } else {
                // "mbbsUrl" is written by callAuthApi from the login reply; it is empty when the
                // store sent no MBBS address.
                String mbbsUri = get("mbbsUrl");
                if (mbbsUri == null || mbbsUri.length() == 0) {
                    // Without an MBBS address no request is made; the method returns false and the
                    // status stays AllGood from above.
                    break;
                }
                try {
                    // Builds a GET on the client's own host and port, with mbbsUrl as the target
                    // and the stored "HTTPUserAgent" value. requireNonNull throws
                    // NullPointerException when there is no client, and the outer catch turns that
                    // into NoInternet.
                    ProxyRequest mbbsRequest = new ProxyRequest(
                            Objects.requireNonNull(getHttpClient()),
                            "GET",
                            getHttpClient().getHost(),
                            getHttpClient().getPort(),
                            mbbsUri,        // Target url
                            null,
                            null,
                            this.get("HTTPUserAgent"),
                            null,
                            null
                    );
                    // Send request
                    ProxyResponse mbbsResponse;
                    // Any transport failure from send arrives as an ActivationException.
                    try {
                        mbbsResponse = getHttpClient().send(
                                mbbsRequest);
                    } catch (ActivationException mbbs) {
                        LogAdapter.errorWithException(TAG4,
                                "callClientActivationApi: caught exception: ", mbbs);
                        // The exception carries its own status and error code and they are
                        // published as they are; the return skips the final result log.
                        this.setStatus(mbbs.getStatus(), 0, mbbs.getErrorCode());
                        // Returns directly instead of breaking, so the "OK"/"Failure" log at the
                        // end is not written on this path.
                        return false;
                    }
                    int httpStatusCode = mbbsResponse.code;
                    // Only exactly 200 counts as success; 204 or any redirect code takes this
                    // failure branch.
                    if (httpStatusCode != 200) {
                        LogAdapter.verbose(TAG4,
                                "callAuthDeviceJP() fail : httpStatusCode="
                                        + httpStatusCode);
                        int service_status = 0;
                        // retryCount is used as the body length here and in every parse below.
                        // When it is zero nothing is parsed, service_status stays 0, and the
                        // switch reports UnknownError.
                        if (mbbsResponse.retryCount > 0) {
                            // The parse runs outside the inner try, so a body that cannot be
                            // parsed throws to the outer catch and is reported as NoInternet, not
                            // by the switch below.
                            Ssx ssx = SsxFactory.createSsx();
                            Ssx.Xml xml = ssx.parse(mbbsResponse.content, 0, mbbsResponse.retryCount, "");
                            try {
                                // Reads the numeric code attribute of the error element. If it is
                                // missing or not a number, the catch falls back to searching the
                                // raw text.
                                service_status = xml.getInt("cor:error@code");	// e.g. -20003
                            } catch (Exception e) {
                                /*
                                 * check for -20004 - system clock incorrect
                                 * otherwise throw unknown error
                                 */
                                String error_response = "";
                                // Rebuilds the raw body text for the substring search; if this
                                // fails the text stays empty and no code is found.
                                try {
                                    error_response = new String(
                                            mbbsResponse.content,
                                            0,
                                            mbbsResponse.retryCount);
                                } catch (Exception ex) {
                                    // leave it empty
                                }
                                // Example: a body containing "-20003" that could not be read as a
                                // number sets ClockError with the fixed code -20004, not the code
                                // that was found.
                                if (!TextUtils.isEmpty(error_response)) {
                                    LogAdapter.error(TAG4,
                                            "callAuthApi: error_response:"
                                                    + error_response);
                                    // set system clock error
                                    if (error_response.contains("-20004")
                                            || error_response.contains("-20003")) {
                                        LogAdapter
                                                .error(TAG4,
                                                        "callAuthApi: setting the clock error");
                                        setStatus(ActivationStatus.ClockError,
                                                httpStatusCode,
                                                -20004);
                                        return false;
                                    }

                                    // A -20011 found in the text is reported as UnknownError
                                    // carrying -20011; callAuthApi maps the same code to
                                    // NeedAuthToken instead.
                                    if (error_response.contains("-20011")) {
                                        setStatus(
                                                ActivationStatus.UnknownError,
                                                httpStatusCode,
                                                -20011);
                                        return false;
                                    }
                                }
                            }
                        }
                        // Example: a parsed code of -20003 gives ClockError with -20003 itself.
                        // Any other value, including 0 when nothing was parsed, gives
                        // UnknownError.
                        switch (service_status) {
                            case -20004:
                            case -20003:
                                LogAdapter
                                        .error(
                                                TAG4,
                                                "callAuthApi: setting the clock error");
                                setStatus(
                                        ActivationStatus.ClockError,
                                        httpStatusCode,
                                        service_status);
                                break;
                            default:
                                setStatus(
                                        ActivationStatus.UnknownError,
                                        httpStatusCode,
                                        service_status);
                                break;
                        }
                        // Every non-200 reply ends the call with false once the status has been
                        // set.
                        return false;
                    }
                    // The 200 body is parsed as the SOAP registration reply.
                    Ssx ssx = SsxFactory.createSsx();
                    Ssx.Xml xml = ssx.parse(mbbsResponse.content, 0, mbbsResponse.retryCount, "");
                    LogAdapter.verbose(TAG4, "mbbs xml : " + xml.toXml());
                    // The four ReplyRegistration fields: SVCUID is only logged, while StoreID and
                    // ATURL feed the DRM parameters.
                    String svcKey = xml.get("soap:Body/ReplyRegistration/SVCUID");
                    String storeId = xml.get("soap:Body/ReplyRegistration/StoreID");
                    String pageUrl = xml.get("soap:Body/ReplyRegistration/ATURL");
                    String rsp = xml.get("soap:Body/ReplyRegistration/ResultCode");
                    // A missing or non-numeric ResultCode throws NumberFormatException, which the
                    // outer catch reports as NoInternet.
                    int result = Integer.parseInt(rsp);
                    LogAdapter.verbose(TAG4, "SVCUID : " + svcKey);
                    LogAdapter.verbose(TAG4, "StoreID : " + storeId);
                    LogAdapter.verbose(TAG4, "ATURL : " + pageUrl);
                    LogAdapter.verbose(TAG4, "ResultCode : " + rsp);
                    // One parameter map is shared by every authorize and deauthorize call below:
                    // the DRM type, the store id as serviceID, and ATURL as actionTokenUrl.
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("DRM", DrmType.MARLIN.toString());
                    params.put("serviceID", storeId);    // serviceID
                    params.put("actionTokenUrl", pageUrl);
                    // The ReplyKeydist block is optional; only its ATURL is used, and the other
                    // three fields are logged.
                    String svcKey2 = xml.get("soap:Body/ReplyKeydist/SVCUID");
                    String storeId2 = xml.get("soap:Body/ReplyKeydist/StoreID");
                    String pageUrl2 = xml.get("soap:Body/ReplyKeydist/ATURL");
                    String rsp2 = xml.get("soap:Body/ReplyKeydist/ResultCode");
                    LogAdapter.verbose(TAG4, "Keydist SVCUID : " + svcKey2);
                    LogAdapter.verbose(TAG4, "Keydist StoreID : " + storeId2);
                    LogAdapter.verbose(TAG4, "Keydist ATURL : " + pageUrl2);
                    LogAdapter.verbose(TAG4, "Keydist ResultCode : " + rsp2);
                    // keydistUrl is added only when the reply carries a Keydist ATURL, so callers
                    // of the DRM step see the key absent rather than null.
                    if (pageUrl2 != null) {
                        params.put("keydistUrl", pageUrl2);
                    }
                    // ResultCode 0 skips this block and goes on to DRM authorization; any other
                    // value ends the call with false at the end of the block.
                    if (result != 0) {
                        LogAdapter.verbose(TAG4,
                                "callAuthDeviceJP() fail : mbbs resultCode=" + rsp);
                        // A first status is chosen here from the code; the switch below replaces
                        // it in every case that calls setStatus.
                        if (result == 2) {    // ILLEGAL_PARAMS
                            this.setStatus(ActivationStatus.IllegalMbbsRequestParameters, 0, result);
                        } else {
                            this.setStatus(ActivationStatus.InernalContentsServerError, 0, result);
                        }
                        LogAdapter.verbose(TAG4, "Status: " + result);
                        switch (result) {
                            // -50503: the device is treated as lost. It is disassociated first,
                            // and only if that succeeds is the DRM deauthorized and the user's
                            // local data removed.
                            case -50503:
                                LogAdapter.verbose(TAG4, "statusCode: " + result
                                        + ", notice: " + ActivationStatus.MarkedAsLost);
                                // disassociate publishes its own status, and that status is what
                                // remains unless the deauthorize below returns null.
                                boolean dd = this.disassociate();
                                if (dd) {
                                    HashMap<String, Object> map = this
                                            .adobeDeauthorize(params);
                                    // A null map from deauthorize is the only case that publishes
                                    // MarkedAsLost; with a map, the status stays as the calls
                                    // above left it.
                                    if (map == null) {
                                        LogAdapter.verbose(TAG4, "newState:"
                                                + ActivationStatus.MarkedAsLost);
                                        this.setStatus(ActivationStatus.MarkedAsLost, 200, result);
                                    } else {
                                        // Result is read only to log a failed deauthorize; the
                                        // removal below happens either way.
                                        boolean ok2 = (Boolean) map.get("Result");
                                        map.get("Error");
                                        if (ok2 == false) {
                                            LogAdapter
                                                    .error(TAG4,
                                                            "Couldn't deauthorize at MarkedAsLost!");
                                        }
                                    }
                                    // Names, access token and legacy token entries and the saved
                                    // credentials are removed only after a successful
                                    // disassociate.
                                    this.delete("First Name");
                                    this.delete("Last Name");
                                    this.delete("accessToken");
                                    this.delete(DeviceKeys.legacyToken);
                                    this.clearCredentials();
                                } else {
                                    // When disassociate fails nothing local is removed, and its
                                    // status stands.
                                    LogAdapter.error(TAG4,
                                            "Couldn't disassociate at MarkedAsLost!");
                                }
                                break;
                            // -50502 maps to Suspended with an empty message.
                            case -50502:
                                LogAdapter.verbose(TAG4, "newState:"
                                        + ActivationStatus.Suspended);
                                this.setStatus(ActivationStatus.Suspended, 200, result, AdobeErrorType.ClientHasBeenSuspended,
                                        "");
                                break;
                            // -50501 maps to DeviceAssociatedToAnotherUser.
                            case -50501:
                                LogAdapter.verbose(TAG4, "newState:"
                                        + ActivationStatus.DeviceAssociatedToAnotherUser);
                                this.setStatus(
                                        ActivationStatus.DeviceAssociatedToAnotherUser,
                                        200,
                                        result);
                                break;
                            // -50500 publishes AllGood, but the method still returns false at the
                            // end of this block.
                            case -50500:
                                LogAdapter.verbose(TAG4, "newState:"
                                        + ActivationStatus.AllGood);
                                this.setStatus(ActivationStatus.AllGood, 200, result);
                                break;
                            // -50510: the DRM must be authorized first; if that works, the whole
                            // association is run again.
                            case -50510:
                                HashMap<String, Object> map = adobeAuthorize(params);
                                // No answer from authorize: credentials are cleared and
                                // UnknownError is published.
                                if (map == null) {
                                    this.clearCredentials();
                                    this.setStatus(ActivationStatus.UnknownError, 200, result);
                                } else {
                                    boolean ok2 = (Boolean) map.get("Result");
                                    AdobeErrorType err2 = (AdobeErrorType) map.get("Error");
                                    // The GUID is read inside a try so that a value of the wrong
                                    // type is logged instead of ending the case.
                                    String adobeAuthId2 = null;
                                    try {
                                        adobeAuthId2 = (String) map.get("adobeGUID");
                                    } catch (Exception e) {
                                        LogAdapter.errorWithException(TAG4,
                                                "callClientActivationApi: caught exception: ", e);
                                    }
                                    // The GUID entry is written only when a non-empty value came
                                    // back, so an earlier GUID is not overwritten with nothing.
                                    if (!TextUtils.isEmpty(adobeAuthId2)) {
                                        this.put("adobeGUID", adobeAuthId2);
                                    }
                                    if (ok2 == true) {
                                        // The repeated call publishes its own status, but its
                                        // return value is not used; this call still returns false
                                        // at the end of the block.
                                        doAssociate(true);    // success: do association again
                                    } else {
                                        // Defaults used when the map lacks these entries. Example:
                                        // ErrorString "E_BAD_STREAM" with no ErrorCode fails on
                                        // unboxing the null, so the string is kept and the code
                                        // stays -1.
                                        int errorCode = -1;
                                        String errorString = "";
                                        try {
                                            errorString = (String) map.get("ErrorString");
                                            errorCode = (Integer) map.get("ErrorCode");
                                        } catch (Exception e) {
                                            // empty string is okay
                                        }
                                        // The string prefixes are checked before the error type.
                                        // Example: "E_BAD_STREAM..." gives NoInternet even when
                                        // the type is TooManyActivations. Every branch clears
                                        // credentials.
                                        if (!TextUtils.isEmpty(errorString)
                                                && (errorString.startsWith("E_SERVER_RESPONSE") || errorString.startsWith("E_BAD_STREAM"))) {
                                            LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.NoInternet);
                                            // The credentials are cleared before NoInternet is
                                            // published, as in every failure branch below.
                                            this.clearCredentials();
                                            // publish CL status:
                                            this.setStatus(ActivationStatus.NoInternet, 200, errorCode);
                                        } else if (!TextUtils.isEmpty(errorString) && (errorString.startsWith("E_AUTH_BAD_DEVICE_KEY") || errorString.startsWith("E_INTERNAL_ERROR")
                                                || errorString.startsWith("E_INCOMPATIBLE_ACTIVATION"))) {
                                            LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.SystemError);
                                            this.clearCredentials();
                                            this.setStatus(ActivationStatus.SystemError, 200, errorCode);
                                        } else if (err2 == AdobeErrorType.TooManyActivations) {
                                            LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.TooManyActivations);
                                            this.clearCredentials();
                                            this.setStatus(ActivationStatus.TooManyActivations, 200, errorCode);
                                        } else if (err2 == AdobeErrorType.NotConnectedToTheInternet) {
                                            LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.NoInternet);
                                            this.clearCredentials();
                                            // publish CL status:
                                            this.setStatus(ActivationStatus.NoInternet, 200, errorCode);
                                        } else {
                                            // Any other failure keeps the raw error string in the
                                            // published status.
                                            this.clearCredentials();
                                            // publish CL status:
                                            this.setStatus(ActivationStatus.UnknownError, 200, errorCode, AdobeErrorType.OtherAdobeError, errorString);
                                        }
                                    }
                                }
                                break;
                            // -50504, -50505 and -50507 remove the stored GUID entry and ask for
                            // the DRM account id and password.
                            case -50504:
                            case -50505:
                            case -50507:
                                this.delete("adobeGUID");
                                LogAdapter.verbose(TAG4, "newState:"
                                        + ActivationStatus.NeedAdobeIdPw);
                                this.setStatus(ActivationStatus.NeedAdobeIdPw, 200, result);
                                break;
                            // -50508 asks for the store user id and password again.
                            case -50508:
                                LogAdapter.verbose(TAG4, "newState:"
                                        + ActivationStatus.NeedIdPw);
                                this.setStatus(ActivationStatus.NeedIdPw, 200, result);
                                break;
                            // -50509 maps to SystemError with a general failure type and an empty
                            // message.
                            case -50509:
                                this.setStatus(ActivationStatus.SystemError, 200, result, AdobeErrorType.GeneralSystemFailure, "");
                                break;
                            // -50506: deactivate and reactivate. The disassociate result is
                            // ignored, the DRM is deauthorized, then authorized again, then the
                            // association is repeated.
                            case -50506:
                                this.disassociate();
                                HashMap<String, Object> map_2 = this.adobeDeauthorize(params);
                                if (map_2 == null) {
                                    this.clearCredentials();
                                    this.setStatus(ActivationStatus.UnknownError, 200, result);
                                } else {
                                    // A failed deauthorize is only logged; authorization is still
                                    // attempted.
                                    boolean ok_deauth = (Boolean) map_2.get("Result");
                                    map_2.get("Error");
                                    if (ok_deauth == false) {
                                        LogAdapter
                                                .error(TAG4,
                                                        "Couldn't deauthorize at Deactivate and reactivate!");
                                    }
                                    // Same handling as the -50510 case: a null map gives
                                    // UnknownError, and a successful Result repeats the
                                    // association.
                                    HashMap<String, Object> map2 = this.adobeAuthorize(params);
                                    if (map2 == null) {
                                        this.clearCredentials();
                                        this.setStatus(ActivationStatus.UnknownError, 200, result);
                                    } else {
                                        boolean ok2 = (Boolean) map2.get("Result");
                                        AdobeErrorType err2 = (AdobeErrorType) map2.get("Error");
                                        String adobeAuthId2 = null;
                                        try {
                                            adobeAuthId2 = (String) map2.get("adobeGUID");
                                        } catch (Exception e) {
                                            // empty string is okay
                                        }
                                        if (!TextUtils.isEmpty(adobeAuthId2)) {
                                            this.put("adobeGUID", adobeAuthId2);
                                        }
                                        // As above, the repeated call's status stands, but this
                                        // call returns false.
                                        if (ok2 == true) {
                                            doAssociate(true);    // success: do association again
                                        } else {
                                            int errorCode = -1;
                                            String errorString = "";
                                            try {
                                                errorString = (String) map2.get("ErrorString");
                                                errorCode = (Integer) map2.get("ErrorCode");
                                            } catch (Exception e) {
                                                // empty string is okay
                                            }
                                            // Same mapping order as before: string prefixes first,
                                            // then the error type, then UnknownError carrying the
                                            // string.
                                            if (!TextUtils.isEmpty(errorString)
                                                    && (errorString.startsWith("E_SERVER_RESPONSE") || errorString.startsWith("E_BAD_STREAM"))) {
                                                LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.NoInternet);
                                                this.clearCredentials();
                                                // publish CL status:
                                                this.setStatus(ActivationStatus.NoInternet, 200, errorCode);
                                            } else if (!TextUtils.isEmpty(errorString) && (errorString.startsWith("E_AUTH_BAD_DEVICE_KEY") || errorString.startsWith("E_INTERNAL_ERROR")
                                                    || errorString.startsWith("E_INCOMPATIBLE_ACTIVATION"))) {
                                                LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.SystemError);
                                                this.clearCredentials();
                                                this.setStatus(ActivationStatus.SystemError, 200, errorCode);
                                            } else if (err2 == AdobeErrorType.TooManyActivations) {
                                                LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.TooManyActivations);
                                                this.clearCredentials();
                                                this.setStatus(ActivationStatus.TooManyActivations, 200, errorCode);
                                            } else if (err2 == AdobeErrorType.NotConnectedToTheInternet) {
                                                LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.NoInternet);
                                                this.clearCredentials();
                                                // publish CL status:
                                                this.setStatus(ActivationStatus.NoInternet, 200, errorCode);
                                            } else {
                                                this.clearCredentials();
                                                // publish CL status:
                                                this.setStatus(ActivationStatus.UnknownError, 200, errorCode, AdobeErrorType.OtherAdobeError, errorString);
                                            }
                                        }
                                    }
                                }
                                break;
                            // Every ResultCode not listed above ends here and replaces the status
                            // chosen before the switch with NoInternet.
                            default:
                                this.setStatus(ActivationStatus.NoInternet, 200, result,
                                        AdobeErrorType.NotConnectedToTheInternet, "");
                                break;
                        }
                        // All non-zero ResultCodes return false, including -50500 and the cases
                        // that re-associated.
                        return false;
                    }
                    // DRM authorization call
                    HashMap<String, Object> map_1 = adobeAuthorize(params);
                    // A null map leaves ok false and publishes UnknownError with code -1.
                    if (map_1 == null) {
                        this.setStatus(ActivationStatus.UnknownError, 200, -1);
                    } else {
                        // Unboxes the Result entry as the return value of the whole call.
                        ok = (Boolean) map_1.get("Result");
                        AdobeErrorType err = (AdobeErrorType) map_1.get("Error");
                        // On success the device is marked registered, so later doAssociate calls
                        // return at once without network traffic, and the two DRM failure flags
                        // are reset to "false".
                        if (ok == true) {
                            this.setStatus(ActivationStatus.AllGood, 200, 0);
                            this.put("isRegistered", "true");
                            this.put("isDrmCorrupted", "false");
                            this.put("isMarlinDrmDeauthFailed", "false");
                        } else {
                            // Example: ErrorString present but ErrorCode missing leaves the string
                            // set and the code -1, because the unboxing fails after the string is
                            // assigned.
                            int errorCode = -1;
                            String errorString = "";
                            try {
                                errorString = (String) map_1.get("ErrorString");
                                errorCode = (Integer) map_1.get("ErrorCode");
                            } catch (Exception e) {
                                // empty string is okay
                            }
                            // Same order as in the ResultCode cases: server and stream prefixes
                            // first, then device-key, internal and incompatible-activation
                            // prefixes, then the error type.
                            if (!TextUtils.isEmpty(errorString)
                                    && (errorString.startsWith("E_SERVER_RESPONSE") || errorString.startsWith("E_BAD_STREAM"))) {
                                LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.NoInternet);
                                this.clearCredentials();
                                this.setStatus(ActivationStatus.NoInternet, 200, errorCode);
                            } else if (!TextUtils.isEmpty(errorString) && (errorString.startsWith("E_AUTH_BAD_DEVICE_KEY") || errorString.startsWith("E_INTERNAL_ERROR")
                                    || errorString.startsWith("E_INCOMPATIBLE_ACTIVATION"))) {
                                LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.SystemError);
                                this.clearCredentials();
                                this.setStatus(ActivationStatus.SystemError, 200, errorCode);
                            } else if (err == AdobeErrorType.TooManyActivations) {
                                LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.TooManyActivations);
                                this.clearCredentials();
                                this.setStatus(ActivationStatus.TooManyActivations, 200, errorCode);
                            } else if (err == AdobeErrorType.NotConnectedToTheInternet) {
                                LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.NoInternet);
                                this.clearCredentials();
                                this.setStatus(ActivationStatus.NoInternet, 200, errorCode);
                            } else {
                                this.clearCredentials();
                                this.setStatus(ActivationStatus.UnknownError, 200, errorCode, AdobeErrorType.OtherAdobeError, errorString);
                            }
                            // Returns false here, before the final log, after credentials were
                            // cleared in every branch above.
                            return ok;
                        }
                    }
                } catch (Exception e) {
                    // Any unexpected exception from building, parsing or the DRM calls ends here.
                    LogAdapter.errorWithException(TAG4, "Caught Exception: " + e.toString(), e);
                    // Every such exception is reported as NoInternet with -1 codes, whatever its
                    // cause.
                    this.setStatus(ActivationStatus.NoInternet, -1, -1);
                    ok = false;
                }
                // Reached on success and after the outer catch; the early returns above skip it.
                LogAdapter.verbose(TAG4, "callClientActivationApi() "
                        + (ok == true ? "OK" : "Failure"));
            }
        } while (false);
        return ok;
    }

    /**
     * Disassociates the device and clears the credentials on success.
     * @return true if can continue at caller state
     */
    @Override final protected boolean resetSession() {
        // The credentials are cleared only when disassociate returns true, so a failed reset keeps
        // them for a retry.
        boolean res = disassociate();
        if (res) {
            clearCredentials();
        }
        return res;
    }

    /**
     * Logs in to the store web API and stores the returned tokens, the user id and the MBBS
     * address. It returns true only when a reply outside the 400 to 599 range parses and passes
     * the re-login check; every other path sets a status and returns false.
     */
    private boolean callAuthApi() {
        boolean ok = false;
        do {
            LogAdapter.verbose(TAG4, "callAuthApi");
            String token = get("authToken");
            // The request body is built as text; a saved token is preferred over user name and
            // password.
            String xmlRequest = "<?xml version='1.0' encoding='UTF-8'?>" + "<authenticationRequest xmlns=\"http://api.bookstore.example/api/ns/v1/userInfo\">";
            if (token != null && token.length() > 0) {
                // The token is escaped like the other values so markup characters cannot break the
                // XML.
                xmlRequest += "<authToken>" + TextUtils.htmlEncode(token) + "</authToken>";
            } else {
                // Without a token, both the stored user name and password must be non-empty, or no
                // request is sent.
                String userName = getSecured("eBSUserName");
                String accessSecret = getSecured("eBSPassword");
                if (userName == null || userName.length() <= 0 || accessSecret == null ||
                        accessSecret.length() <= 0) {
                    LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.NeedIdPw);
                    // NeedIdPw with zero codes tells the caller to ask the user for credentials.
                    this.setStatus(ActivationStatus.NeedIdPw, 0, 0);
                    break;
                }
                // htmlEncode escapes markup characters, so a password "a<b" is sent as "a&lt;b"
                // and cannot break the XML.
                xmlRequest += "<user>" + TextUtils.htmlEncode(userName) + "</user>" + "<password>" + TextUtils.htmlEncode(accessSecret) + "</password>";
            }
            // The closing tag is added on both the token and the password path.
            xmlRequest += "</authenticationRequest>";
            // Create parameters to set on HTTP request to instruct the web service
            String isRegistered = get("isRegistered");
            LogAdapter.verbose(TAG4, "ReaderStoreOps: IS_REGISTERED(1): "
                    + isRegistered);
            boolean isRegistered_b;
            // Only null, empty or exactly "false" mean not registered; any other value, such as
            // "true" or "yes", counts as registered.
            if (isRegistered == null || isRegistered.length() == 0 || isRegistered.equals("false")) {
                isRegistered_b = false;
            } else {
                isRegistered_b = true;
            }
            Map<String, String> params = new HashMap<String, String>();
            // tell the API we need mbbsUrl
            params.put("mbbsUrl", isRegistered_b ? "false" : "true");

            // The stored "webAPI" value is the host and path prefix; the query asks for a legacy
            // and a permanent token.
            String serviceUri = "https://" + get("webAPI") + "authenticateUser?legacyToken=true&isTokenPerm=true";

            // The mbbsUrl flag is sent as an HTTP header, and the XML goes in the body.
            ProxyRequest httpRequest = getHttpClient().buildRequest(
                    "POST", serviceUri,
                    params, null,
                    xmlRequest, false, ParamPlacement.IncludeAsHttpHeaders);

            LogAdapter.verbose(TAG4,
                    "SonyWebApi.createHttpRequest: return HTTPRequest.toString(): " +
                            httpRequest);
            // A null request ends the call with false and no new status.
            if (httpRequest == null) {
                break;
            }
            // Send request
            ProxyResponse httpResponse;
            try {
                httpResponse = getHttpClient().send(
                        httpRequest);
            } catch (ActivationException e) {
                LogAdapter.errorWithException(TAG4, "callAuthApi: caught exception: ", e);
                // The exception's status and code are published as they are, and the call returns
                // false.
                setStatus(e.getStatus(), 0, e.getErrorCode());
                break;
            }
            Ssx ssx = SsxFactory.createSsx();
            // Get HTTP status code
            int httpStatusCode = httpResponse.code;
            // Codes below 400 or above 599 count as success, so a 302 reply is parsed as a login
            // reply; only 400 to 599 take the error path after this block.
            if (httpStatusCode < 400 || httpStatusCode > 599) {
                // No errors - Parse and return XML data
                try {
                    // Any exception while parsing or reading fields jumps to the catch below,
                    // which logs the raw body.
                    Ssx.Xml xml = ssx.parse(httpResponse.content, 0, httpResponse.retryCount, "");
                    String userID = xml.get("usr:user/usr:id");
                    LogAdapter.verbose(TAG4, "callAuthApi: usr:user/usr:id=\"" + userID + "\"");
                    // fall back to the unprefixed element name
                    if (TextUtils.isEmpty(userID)) {
                        // The unprefixed path is tried only when the prefixed one gave nothing.
                        userID = xml.get("user/id");
                        LogAdapter.verbose(TAG4, "callAuthApi: user/id=\"" + userID + "\"");
                    }
                    // the new userID is saved after the association succeeds
                    String savedUserID = get("uInfo2");
                    LogAdapter.verbose(TAG4, "callAuthApi: userID=\"" + savedUserID + "\"");
                    String tokenExpiredS = get("tokenExpired");
                    LogAdapter.verbose(TAG4, "callAuthApi: tokenExpired=\"" + tokenExpiredS
                            + "\"");
                    // Boolean.parseBoolean is true only for "true" in any case, so a missing entry
                    // skips the same-user check.
                    if (Boolean.parseBoolean(tokenExpiredS) && !TextUtils.isEmpty(savedUserID)) {
                        // re-login after token expiry must use the same account
                        if (!savedUserID.equals(userID)) {
                            LogAdapter.verbose(TAG4, "callAuthApi: userID=\"" + savedUserID
                                    + "\" : wrong username or password");
                            this.setStatus(ActivationStatus.ReloginDeviceAlreadyAssociated, httpStatusCode, 0);
                            break;
                        }
                    } else {
                        // The id is kept until authenticate sees a successful association; a null
                        // id is stored here too.
                        this.pendingUserId = userID;
                    }
                    // Each value is read with the prefixed path, then the plain one, and stored
                    // even when both are empty.
                    String SoldUserToken = xml.get("usr:security/usr:accessToken");
                    if (TextUtils.isEmpty(SoldUserToken)) {
                        SoldUserToken = xml.get("security/accessToken");
                    }
                    this.putSecured("accessToken", SoldUserToken);
                    String accessSecret = xml.get("usr:security/usr:accessSecret");
                    if (TextUtils.isEmpty(accessSecret)) {
                        accessSecret = xml.get("security/accessSecret");
                    }
                    this.putSecured("accessSecret", accessSecret);
                    String accessToken = xml.get("usr:security/usr:legacyToken");
                    if (TextUtils.isEmpty(accessToken)) {
                        accessToken = xml.get("security/legacyToken");
                    }
                    this.putSecured(DeviceKeys.legacyToken, accessToken);
                    String mbbsUri = xml.get("usr:security/usr:mbbsUri");
                    if (TextUtils.isEmpty(mbbsUri)) {
                        mbbsUri = xml.get("security/mbbsUri");
                    }
                    // The MBBS address is stored with plain put, not putSecured, and doAssociate
                    // reads it from there.
                    this.put("mbbsUrl", mbbsUri);
                    // The only successful exit of this method.
                    ok = true; // return code, when all is good
                    break;
                } catch (Exception e) {
                    try {
                        // Only logs the raw body; a failure to build the text is ignored.
                        String error_response = new String(httpResponse.content,
                                0, httpResponse.retryCount);
                        LogAdapter.error(TAG4, "callAuthApi: http error, returned data:"
                                + error_response);
                    } catch (Exception se) {
                        // do nothing
                    }
                }
                // Re-sends the values from getLastStatus() and getErrorCount() with HTTP code -1,
                // the general failure type and an XML parse error message.
                setStatus(getLastStatus(), -1, getErrorCount(), AdobeErrorType.GeneralSystemFailure, "Xml parse error.");
                // The parse-failure path returns false without reaching the error handling below.
                break;   // after catching any exception while parsing the xml: break to error end
            }
            // From here on the reply was in the 400 to 599 range.
            String error_response = "";
            int service_status = 0;
            try {
                // The raw text is kept for the substring search in case the error code cannot be
                // parsed.
                error_response = new String(httpResponse.content,
                        0, httpResponse.retryCount);
                LogAdapter.error(TAG4, "callAuthApi: service reported error, returned data:"
                        + error_response);
            } catch (Exception ex) {
                LogAdapter.errorWithException(TAG4, "callAuthApi: caught exception: ", ex);
            }
            // parse error response for service error code
            try {
                Ssx.Xml xml = ssx.parse(httpResponse.content, 0, httpResponse.retryCount, "");
                // Example: a body whose error element carries code -20504 gives AccountLocked
                // below.
                service_status = xml.getInt("cor:error@code");	// e.g. -20003
            } catch (Exception e) {
                /* check for -20004 - system clock incorrect.
                 * otherwise throw unknown error
                 */
                LogAdapter.error(TAG4, "callAuthApi: error parsing service error code:" + e.toString());
                // Used only when the numeric code could not be read; if no known code is in the
                // text, service_status stays 0 and the HTTP code decides.
                if (!TextUtils.isEmpty(error_response)) {
                    LogAdapter.error(TAG4, "callAuthApi: error_response:" + error_response);
                    // set system clock error
                    if (error_response.contains("-20004") || error_response.contains("-20003")) {
                        LogAdapter.error(TAG4, "callAuthApi: setting the clock error");
                        // Both -20004 and -20003 found in text are published as -20004.
                        this.setStatus(ActivationStatus.ClockError, httpStatusCode, -20004);
                        break;
                    }

                    if (error_response.contains("-20011")) {
                        // Set the token expired error..
                        this.setStatus(ActivationStatus.NeedAuthToken, httpStatusCode, -20011);
                        break;
                    }
                }
            }
            // set the status code:
            switch (service_status) {
                case -20004:
                case -20003:
                    LogAdapter.error(TAG4, "callAuthApi: setting the clock error(2)");
                    this.setStatus(ActivationStatus.ClockError,
                            httpStatusCode,
                            service_status);
                    break;
                // Same NeedAuthToken result as the text-search path above.
                case -20011:
                    this.setStatus(ActivationStatus.NeedAuthToken,
                            httpStatusCode,
                            -20011);
                    break;
                case -20504:
                    LogAdapter.error(TAG4, "callAuthApi: setting account locked with error " + service_status);
                    this.setStatus(ActivationStatus.AccountLocked,
                            httpStatusCode,
                            service_status);
                    break;
                default:
                    // Reached when the service code was 0 or not one of the three above.
                    switch (httpStatusCode) {
                        // Example: a 401 with an unreadable body gives NeedIdPw with service code
                        // 0 and an authentication-failed message.
                        case 400:
                        case 401:
                            LogAdapter.verbose(TAG4, "newState:"
                                    + ActivationStatus.NeedIdPw
                                    + "httpStatusCode:"
                                    + httpStatusCode
                                    + " service status code:"
                                    + service_status);
                            this.setStatus(
                                    ActivationStatus.NeedIdPw,
                                    httpStatusCode,
                                    service_status,
                                    AdobeErrorType.AuthenticationFailed, "Authentication failed.");
                            break;
                        case 503:
                            LogAdapter.verbose(
                                    TAG4,
                                    "newState:"
                                            + ActivationStatus.StoreDown
                                            + ", httpStatusCode:"
                                            + httpStatusCode
                                            + ", service status code:"
                                            + service_status);
                            // Example: a 503 with no service code publishes 503 as the error code,
                            // so the code is never 0 here.
                            this.setStatus(
                                    ActivationStatus.StoreDown,
                                    httpStatusCode,
                                    (service_status == 0) ? httpStatusCode :
                                            service_status,
                                    AdobeErrorType.StoreDownForMaintenance, "Store down for maintenance.");
                            break;
                        default:
                            // Any other 4xx or 5xx reply gives UnknownError carrying both codes.
                            this.setStatus(ActivationStatus.UnknownError, httpStatusCode, service_status);
                            break;
                    }
                    break;
            }
        } while (false);
        return ok;
    }

    /*
     * Disassociates the device from the user at the store and at MBBS,
     * then deactivates the Marlin DRM.
     */
    private boolean disassociate() {
        // True only when the final DRM deauthorize reports success; every other path, including
        // the store reporting DisassociationSucceeded, returns false.
        boolean ok = false;
        do {
            // Same offline rule as authenticate: a missing flag means offline, and nothing is
            // sent.
            if (!getBoolean("connectedToNetwork",
                    Boolean.FALSE)) {
                LogAdapter.error(TAG4, "Can't disassociate: Not connected to network.");
                setStatus(
                        ActivationStatus.NoInternet,
                        -1,
                        -1,
                        AdobeErrorType.NotConnectedToTheInternet,
                        "Can't disassociate: Not connected to network.");
                break;
            }
            try {
                // Unlike callAuthApi there is no token path, so the stored user name and password
                // are both required.
                String userName = getSecured("eBSUserName");
                String accessSecret = getSecured("eBSPassword");
                if (userName == null || userName.length() <= 0 || accessSecret == null || accessSecret.length() <= 0) {
                    LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.NeedIdPw);
                    this.setStatus(ActivationStatus.NeedIdPw, 0, 0);
                    break;
                }
                // The password is encoded once and kept, so the masked-log replacement below
                // matches the exact text in the request.
                String encodedSecret = TextUtils.htmlEncode(accessSecret);
                String request = "<?xml version='1.0' encoding='UTF-8'?>"
                        + "<disassociationRequest xmlns=\"http://api.bookstore.example/api/ns/v1/userInfo\">" + "<user>"
                        + TextUtils.htmlEncode(userName) + "</user>" + "<password>"
                        + encodedSecret + "</password>" + "</disassociationRequest>";
                // the password is masked in the log
                LogAdapter.verbose(TAG4, "disassociate: REQUEST XML: "
                        + request.replace("<password>" + encodedSecret + "</password>", "<password>****</password>"));
                // Built from the stored "webAPI" prefix like the login address.
                String serviceUri = "https://" + this.get("webAPI") + "clientDisassociation";
                // Unlike the login request, no header parameters are sent, and the boolean
                // argument is true.
                ProxyRequest httpRequest = getHttpClient().buildRequest(
                        "POST", serviceUri,
                        null, null,
                        request, true, ParamPlacement.IncludeAsHttpHeaders);
                // httpRequest.toString() throws for a null request, and the outer catch reports
                // that as NoInternet.
                LogAdapter.verbose(TAG4,
                        "SonyWebApi.createHttpRequest: return HTTPRequest.toString(): " +
                                httpRequest.toString());
                // Send request
                ProxyResponse httpResponse;
                try {
                    httpResponse = getHttpClient().send(
                            httpRequest);
                } catch (ActivationException e) {
                    LogAdapter.errorWithException(TAG4, "disassociate: caught exception: ", e);
                    // Transport failures publish the exception's own status and return false.
                    setStatus(e.getStatus(), 0, e.getErrorCode());
                    break;
                }
                int httpStatusCode = httpResponse.code;
                String errorResponse;
                int serviceStatusCode;
                // Every reply other than 200 ends the method with false at the break below.
                if (httpStatusCode != 200) {
                    // Codes from 201 to 299, and below 200, skip this block and return false
                    // without setting any status.
                    if (httpStatusCode > 299) {
                        switch (httpStatusCode) {
                            // 503 uses the HTTP code as the error code as well.
                            case 503:
                                this.setStatus(ActivationStatus.StoreDown,
                                        httpStatusCode,
                                        httpStatusCode,
                                        AdobeErrorType.StoreDownForMaintenance,
                                        "Store down for maintenance.");
                                break;
                            default:
                                // An empty error body sets no status.
                                if (httpResponse.retryCount > 0) {
                                    Ssx ssx = SsxFactory.createSsx();
                                    // The parse runs outside any inner try, so an unparseable body
                                    // goes to the outer catch and NoInternet.
                                    Ssx.Xml xml = ssx.parse(httpResponse.content, 0, httpResponse.retryCount, null);
                                    serviceStatusCode = 0;
                                    errorResponse = null;
                                    try {
                                        // The raw text is kept for the substring search if the
                                        // numeric code cannot be read.
                                        errorResponse = new String(
                                                httpResponse.content,
                                                0,
                                                httpResponse.retryCount);
                                    } catch (Exception ex) {
                                        // empty string is okay
                                    }
                                    try {
                                        serviceStatusCode = xml.getInt("cor:error@code");	// e.g. -20003
                                    } catch (Exception e) {
                                        if (!TextUtils.isEmpty(errorResponse)) {
                                            LogAdapter.error(TAG4,
                                                    "callAuthApi: error_response:"
                                                            + errorResponse);
                                            // set system clock error
                                            if (errorResponse.contains("-20004")
                                                    || errorResponse.contains("-20003")) {
                                                LogAdapter
                                                        .error(TAG4,
                                                                "callAuthApi: setting the clock error");
                                                this.setStatus(
                                                        ActivationStatus.ClockError,
                                                        httpStatusCode,
                                                        -20004);
                                                // This break leaves the switch on the HTTP code, and
                                                // the break after it leaves the loop, so ClockError
                                                // stays the final status.
                                                break;
                                            }

                                            if (errorResponse.contains("-20011")) {
                                                // Set the token expired error..
                                                this.setStatus(
                                                        ActivationStatus.NeedAuthToken,
                                                        httpStatusCode,
                                                        -20011);
                                                // Same exit as above, with NeedAuthToken as the
                                                // final status.
                                                break;
                                            }
                                        }
                                    }
                                    // The message is passed on with BadIdOrPw and SystemError.
                                    String msg = xml.get("cor:error/cor:message");
                                    LogAdapter.verbose(TAG4, "Status: " + msg);
                                    // Example: an error body with code -50511 gives
                                    // DeviceNotAssociatedToAnyUser with 200 as the published HTTP
                                    // code.
                                    switch (serviceStatusCode) {
                                        case -20501:
                                        case -20500:
                                            LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.BadIdOrPw);
                                            this.setStatus(ActivationStatus.BadIdOrPw, 200, serviceStatusCode, AdobeErrorType.DeauthorizationWarning, msg);
                                            break;
                                        case -50501:
                                            LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.DeviceAssociatedToAnotherUser);
                                            this.setStatus(ActivationStatus.DeviceAssociatedToAnotherUser, 200, serviceStatusCode);
                                            break;
                                        // -50500 and -40702 both publish DisassociationSucceeded,
                                        // yet ok was never set, so the method returns false.
                                        case -50500:
                                        case -40702:
                                            LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.DisassociationSucceeded);
                                            this.setStatus(ActivationStatus.DisassociationSucceeded, 200, serviceStatusCode);
                                            break;
                                        case -20004:
                                        case -20003:
                                            LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.ClockError);
                                            this.setStatus(ActivationStatus.ClockError,
                                                    200,
                                                    serviceStatusCode);
                                            break;
                                        case -50511:
                                            LogAdapter.verbose(TAG4, "newState:" + ActivationStatus.DeviceNotAssociatedToAnyUser);
                                            this.setStatus(ActivationStatus.DeviceNotAssociatedToAnyUser,
                                                    200,
                                                    serviceStatusCode);
                                            break;
                                        // Any other code, including 0 when nothing was parsed or
                                        // found, gives SystemError with the message.
                                        default:
                                            this.setStatus(ActivationStatus.SystemError, 200, serviceStatusCode,
                                                    AdobeErrorType.GeneralSystemFailure, msg);
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                    // Ends every non-200 path with ok false.
                    break;

                }
                // 200 path: the disassociation reply is parsed before the MBBS step.
                Ssx ssx = SsxFactory.createSsx();
                Ssx.Xml xml = ssx.parse(httpResponse.content, 0, httpResponse.retryCount, null);
                LogAdapter.verbose(TAG4,
                        "clientDeassociation response:" + xml.toXml());
                // The prefixed user id path is tried first, then the plain one.
                String lastUserId = xml.get("usr:user/usr:id");
                LogAdapter.verbose(TAG4,
                        "deauthorizeDeviceJP(): usr:user/usr:id=\"" + lastUserId + "\"");
                // fall back to the unprefixed element name
                if (TextUtils.isEmpty(lastUserId)) {
                    lastUserId = xml.get("user/id");
                    LogAdapter.verbose(TAG4, "deauthorizeDeviceJP(): user/id=\"" + lastUserId + "\"");
                }
                // compare with the user id saved at activation
                String savedUserId = this.get("uInfo2");
                LogAdapter.verbose(TAG4,
                        "deauthorizeDeviceJP(): savedUserID=\"" + savedUserId + "\"");
                // The check runs only when both ids are non-empty. Example: saved "a1" and
                // returned "b2" gives DeauthorizedByOtherUser and stops before MBBS; a missing
                // returned id skips the check.
                if (!TextUtils.isEmpty(lastUserId) && !TextUtils.isEmpty(savedUserId)) {
                    if (!lastUserId.equals(savedUserId)) {
                        LogAdapter
                                .verbose(TAG4, "deauthorizeDeviceJP(): user id does not match  [savedUserID=\""
                                        + savedUserId
                                        + "\", userid=\""
                                        + lastUserId
                                        + "\"]");
                        this.setStatus(ActivationStatus.DeauthorizedByOtherUser,
                                httpStatusCode,
                                0,
                                AdobeErrorType.DeauthorizationWarning, "");
                        break;
                    }
                }
                // The MBBS address comes from the plain "mbbsUri" element of this reply, not from
                // the stored "mbbsUrl" entry.
                String mbbsUri = xml.get("mbbsUri");
                // Built like the registration GET in doAssociate, with the client's host and port
                // and the stored user agent.
                ProxyRequest mbbsRequest = new ProxyRequest(Objects.requireNonNull(getHttpClient()),
                        "GET",
                        getHttpClient().getHost(),
                        getHttpClient().getPort(),
                        mbbsUri,        // Target url
                        null,
                        null,
                        this.get("HTTPUserAgent"),
                        null,
                        null
                );
                // Send request
                ProxyResponse mbbsResponse;
                try {
                    mbbsResponse = getHttpClient().send(mbbsRequest);
                } catch (ActivationException mbbs) {
                    LogAdapter.errorWithException(TAG4, "disassociate: caught exception: ", mbbs);
                    // The exception's status and code are published, and the store side stays
                    // disassociated.
                    this.setStatus(mbbs.getStatus(), 0, mbbs.getErrorCode());
                    break;
                }

                httpStatusCode = mbbsResponse.code;
                // Any non-200 code is published as UnknownError with the HTTP code as the error
                // code.
                if (httpStatusCode != 200) {
                    LogAdapter.verbose(TAG4,
                            "deauthorizeDeviceJP() fail : httpStatusCode="
                                    + httpStatusCode);
                    this.setStatus(ActivationStatus.UnknownError, 0, httpStatusCode);
                    break;
                }
                // The reply is parsed anew and then narrowed to the ReplyDelete node, so the field
                // reads below are relative to it.
                xml = SsxFactory.createSsx().parse(mbbsResponse.content, 0, mbbsResponse.retryCount, "");
                LogAdapter.verbose(TAG4, "clientDeassociation soap action:"
                        + xml.toXml());
                xml = xml.getNode("soap:Body/ReplyDelete");
                String svcKey = xml.get("SVCUID");
                String storeID = xml.get("StoreID");
                String pageUrl = xml.get("ATURL");
                String rsp = xml.get("ResultCode");
                // A missing or non-numeric ResultCode throws, and the outer catch reports
                // NoInternet.
                int result = Integer.parseInt(rsp);
                LogAdapter.verbose(TAG4, "SVCUID : " + svcKey);
                LogAdapter.verbose(TAG4, "StoreID : " + storeID);
                LogAdapter.verbose(TAG4, "ATURL : " + pageUrl);
                LogAdapter.verbose(TAG4, "ResultCode : " + result);
                // A non-zero ResultCode stops before the DRM step; 2 gives
                // IllegalMbbsRequestParameters, and any other value gives
                // InernalContentsServerError.
                if (result != 0) {
                    LogAdapter.verbose(TAG4,
                            "callAuthDeviceJP() fail : mbbs resultCode=" + rsp);
                    ActivationStatus submitLoginStatus = ActivationStatus.InernalContentsServerError;
                    if (result == 2) { // ILLEGAL_PARAMS
                        submitLoginStatus = ActivationStatus.IllegalMbbsRequestParameters;
                    }
                    this.setStatus(submitLoginStatus, 0, result);
                    break;
                }
                // Same three DRM parameters as in doAssociate, taken from the ReplyDelete fields.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("DRM", DrmType.MARLIN.toString());
                params.put("serviceID", storeID);    // serviceID
                params.put("actionTokenUrl", pageUrl);
                // Marlin deactivation
                HashMap<String, Object> map = this.adobeDeauthorize(params);
                // No answer from deauthorize: the deauth-failed flag is set to "true",
                // UnknownError is published, and the method returns false.
                if (map == null) {
                    this.put("isMarlinDrmDeauthFailed", "true");
                    this.setStatus(ActivationStatus.UnknownError, 200, -1);
                    break;
                }
                // Unboxes the Result entry as the method's return value.
                ok = (Boolean) map.get("Result");
                map.get("Error");
                // On success the device is marked unregistered, so the next doAssociate runs the
                // full MBBS registration again.
                if (ok) {
                    this.setStatus(ActivationStatus.AllGood, 200, 0);
                    this.put("isRegistered", "false");
                } else {
                    // The deauth-failed flag is set on every failed deauthorize, whatever the
                    // error string.
                    this.put("isMarlinDrmDeauthFailed", "true");
                    String errStr = "";
                    int errCode = -1;
                    // Example: ErrorString set but ErrorCode missing leaves the string and the
                    // code -1, because the unboxing fails after the string is assigned.
                    try {
                        errStr = (String) map.get("ErrorString");
                        errCode = (Integer) map.get("ErrorCode");
                    } catch (Exception e) {
                        // empty string is okay
                    }
                    LogAdapter.error(TAG4, "failure at Device deactivation");
                    ActivationStatus submitLoginStatus;
                    submitLoginStatus = ActivationStatus.UnknownError;
                    // Example: "E_INCOMPATIBLE_ACTIVATION..." gives BadIdOrPw, "E_BAD_STREAM..."
                    // gives NoInternet, and any other string gives UnknownError.
                    if (errStr.startsWith("E_INCOMPATIBLE_ACTIVATION") == true) {
                        submitLoginStatus = ActivationStatus.BadIdOrPw;
                    } else if (errStr.startsWith("E_SERVER_RESPONSE")
                            || errStr.startsWith("E_BAD_STREAM")
                            ) {
                        submitLoginStatus = ActivationStatus.NoInternet;
                    }
                    // Every failure is published with the deauthorization warning type and the raw
                    // error string.
                    this.setStatus(submitLoginStatus, 200, errCode,
                            AdobeErrorType.DeauthorizationWarning, errStr);
                }
            } catch (Exception e) {
                // Any unexpected exception in the steps above, such as a parse failure, ends here.
                LogAdapter.errorWithException(TAG4, "Caught exception at Device deactivation: "
                        + e.toString(), e);
                // Each such exception is published as NoInternet with -1 codes, and ok stays
                // false.
                this.setStatus(ActivationStatus.NoInternet, -1, -1);
            }
        } while (false);
        return ok;
    }
}
