/*
 * Starts a native book return for one loan and reports its outcome. returnBook keeps the task's
 * ReturnBook in a static field, binds a callback to its handler and calls nativeReturnBook,
 * discarding any exception. sendResult later reads that field to build a message with what 4
 * carrying the result, loan ID and book key, then clears the field.
 */
package com.draratro.drbd.reader.servicenwif;

import android.os.Handler;
import android.os.Message;

import com.draratro.drbd.reader.servicejniif.ReaderServiceBridge;
import com.draratro.drbd.reader.servicejniif.ServiceCoreCallBack;

import java.util.HashMap;

public class HandleReturnBook {
    static ReturnBook returnBookobj;

    public static void returnBook(ServiceTask serviceTask) {
        ServiceCoreCallBack serviceCoreCallBack = new ServiceCoreCallBack(serviceTask.getPlatformInterface());
        returnBookobj = (ReturnBook)serviceTask.getObj();
        serviceCoreCallBack.setHandler(returnBookobj.getHandler());
        try {
            ReaderServiceBridge.nativeReturnBook(returnBookobj.getLoanid(), returnBookobj.getData());
        } catch(Exception e) {

        }
    }

    public static void sendResult(Handler handler,boolean result, int error_code, String error) {
        // An error_code of -9999 only runs processPrvTask; no message is sent and returnBookobj is
        // kept.
        if (error_code == -9999) {

            ServiceTaskHandler.processPrvTask();

        } else {
            if (handler != null) {
                Message msg = handler.obtainMessage(4);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("Result", result);
                map.put("loanBookId", returnBookobj.getLoanid());
                map.put("downloadBookPrimaryKey", returnBookobj.getBookId());
                msg.obj = map;
                handler.handleMessage(msg);
                returnBookobj = null;
            }
        }
    }

}
