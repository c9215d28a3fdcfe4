/*
 * Runs a DRM deauthorize request for a queued task and reports the outcome through a handler. The
 * constructor takes the Activation from the task, hands its handler to a ServiceCoreCallBack and
 * calls the native deauthorize without username, password or key distribution URL. sendResult
 * mirrors the authorize path but uses message 2.
 */
package com.draratro.drbd.reader.servicenwif;

import android.os.Handler;
import android.os.Message;

import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.servicejniif.ReaderServiceBridge;
import com.draratro.drbd.reader.servicejniif.ServiceCoreCallBack;

import java.util.HashMap;

public class HandleDeactivation {
    
    /**
     * Handler to return result to.
     */
    private Handler handler;
    
    /**
     * Constructor, the main logic
     *
     * @param task task to be handled
     */
    public HandleDeactivation(ServiceTask task) {
        
        // populate all the branches with call back info
        ServiceCoreCallBack callback = new ServiceCoreCallBack(task.getPlatformInterface());
        Activation activation = (Activation)task.getObj();
        handler = activation.getHandler();
        
        // set the handler for auth/deauth
        callback.setHandler(handler);
        //do deauthorize
        try {
            // The DRM type defaults to ACS4 when unset; the call's return value is not read here.
            ReaderServiceBridge.nativeDeauthorize(activation.getDrmType(), activation.getServiceID(), activation.getActionTokenUrl(), activation.getData());
        }catch(Exception e) {            
        }
    }

    /**
     * Send Result
     */
    public static void sendResult(Handler hd, boolean bResult, int error_code, String error) {
        // -9999: retry, continue with the previous task
        if(error_code == -9999) {
            ServiceTaskHandler.processPrvTask();
        } else {
            if(hd != null) {
                // What 2 separates deactivation results from the authorize results sent with 1.
                Message msg = hd.obtainMessage(2);
                
                HashMap<String, Object> deactivateResult = new HashMap<String, Object>();
                deactivateResult.put("Result", bResult);
                if(bResult == true) {                    
                    deactivateResult.put("Error", AdobeErrorType.NothingToSeeMoveAlong);
                } else {
                    // Every failure maps to OtherAdobeError; unlike authorization, the error text
                    // is never inspected and no GUID is added.
                    deactivateResult.put("Error", AdobeErrorType.OtherAdobeError);
                }
                deactivateResult.put("ErrorString", error);   
                deactivateResult.put("ErrorCode", error_code);
                msg.obj = deactivateResult;
                // Delivered synchronously on the caller's thread, because handleMessage is invoked
                // directly rather than posted.
                hd.handleMessage(msg);
            }
        }
    }

}
