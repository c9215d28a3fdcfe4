/*
 * Runs a DRM authorize request for a queued task and turns the outcome into a handler message. The
 * constructor reads an Activation from the task, gives its handler to a ServiceCoreCallBack built
 * from the task's platform interface, then calls the native authorize. The static sendResult
 * either resumes the previous task on code -9999 or builds a result map and delivers it to the
 * handler as message 1.
 */
package com.draratro.drbd.reader.servicenwif;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.java.drm.MarlinMode;
import com.draratro.drbd.reader.servicejniif.ReaderServiceBridge;
import com.draratro.drbd.reader.servicejniif.ServiceCoreCallBack;

import java.util.HashMap;

public class HandleActivation {
    
    /**
     * Handler to return result to.
     */
    private Handler handler;
    
    /**
     * Constructor, the main logic
     *
     * @param task task to be handled
     */
    public HandleActivation(ServiceTask task) {
        
        // populate all the branches with call back info
        ServiceCoreCallBack callback = new ServiceCoreCallBack(task.getPlatformInterface());
        // The cast expects the task to carry an Activation; any other object throws
        // ClassCastException here, before the try block, so it leaves the constructor.
        Activation activation = (Activation)task.getObj();
        handler = activation.getHandler();
        
        // set the handler for auth/deauth
        callback.setHandler(handler);
        
        // do authorize
        String ret = null;
        try {
            String keydistUrl=null;
            // keydistUrl stays null unless the DRM manager reports Marlin in MARLIN_ONLINE mode,
            // so ACS4 and offline Marlin pass null to the native call.
            if(DrmManager.getInstance().getDrmType() == DrmType.MARLIN) {
                MarlinMode mode = DrmManager.getInstance().getMarlinMode();
                if(mode == MarlinMode.MARLIN_ONLINE) {
                    keydistUrl = activation.getKeydistUrl();
                }
            }
            // activation.getDrmType() falls back to ACS4 when no type was set; the returned string
            // is only logged.
            ret = ReaderServiceBridge.nativeAuthorize(activation.getDrmType(), activation.getUsername(), activation.getPassword(), activation.getServiceID(), activation.getActionTokenUrl(), keydistUrl, activation.getData());
            LogAdapter.verbose("ServiceTaskHandler:  ", ret);
        } catch (Exception e) {
            
        }
    }    
    
    /**
     * Send Result
     */
    public static void sendResult(Handler hd, String adobeGUID, boolean bResult, int error_code, String error) {
        // -9999: retry, continue with the previous task
        if(error_code == -9999) {
            ServiceTaskHandler.processPrvTask();
        } else {
            if(hd != null) {
                LogAdapter.verbose("HandleActivation sendResult: ", "adobeGUID: " + adobeGUID + " login_state: " + bResult + " error_code: " + error_code + " error: " + error);             
                // Message what 1 marks an authorize result, while the deactivation path uses 2.
                Message msg = hd.obtainMessage(1);
                
                if(TextUtils.isEmpty(adobeGUID) == false) {
                    // Only the "urn:uuid:" text is removed: "urn:uuid:ab-12" becomes "ab-12",
                    // while "urn:isbn:9" stays unchanged because replaceAll finds nothing to
                    // remove.
                    if(adobeGUID.startsWith("urn")) {
                        try {
                            adobeGUID = adobeGUID.replaceAll("urn:uuid:", "");
                        }
                        catch(Exception e) {
                            
                        }
                    }
                }
                
                // map the error message to an AdobeErrorType
                String errorText = TextUtils.isEmpty(error) ? "" : error;
                HashMap<String, Object> authResult = new HashMap<String, Object>();
                authResult.put("Result", bResult);
                if(bResult == true) {                    
                    authResult.put("Error", AdobeErrorType.NothingToSeeMoveAlong);
                } else {
                    // A failure whose text starts with any of the three activation-limit codes
                    // maps to TooManyActivations; a null error becomes empty text, so it falls
                    // through to OtherAdobeError.
                    if(errorText.startsWith("E_ACT_TOO_MANY_ACTIVATIONS") || errorText.startsWith("E_TOO_MANY_ACTIVATIONS") || errorText.startsWith("E_DEVICE_ACTIVATIONS_EXHAUSTED")) {
                        authResult.put("Error", AdobeErrorType.TooManyActivations);
                    } else if(error_code == 41 && (errorText.startsWith("E_INVALID_DEVICE_ID") || errorText.startsWith("E_INTERNAL_ERROR"))) {                        
                        authResult.put("Error", AdobeErrorType.OtherAdobeError);
                    } else {                        
                        authResult.put("Error", AdobeErrorType.OtherAdobeError);
                    }                    
                }
                // ErrorString keeps the raw error, possibly null, not the emptied errorText, and
                // adobeGUID holds the stripped value.
                authResult.put("ErrorString", error);   
                authResult.put("ErrorCode", error_code);
                authResult.put("adobeGUID", adobeGUID);
                msg.obj = authResult;
                // handleMessage runs the handler's logic directly on the calling thread instead of
                // queueing the message, so the receiver sees the map before sendResult returns.
                hd.handleMessage(msg);
            }
        }
    }

}
