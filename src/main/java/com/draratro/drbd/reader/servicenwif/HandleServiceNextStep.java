/*
 * Passes device identifiers and stored ticket data to the native next-step call and handles what
 * comes back. serviceNextStep gathers values from UserAgent, PreferenceStore and RegionSettings2,
 * keeps the task's Context in a static field and calls nativeNextStep. sendResult then saves or
 * clears the ticket state, may schedule an alarm with that Context, and posts a message with what
 * 8. serviceNextStep must therefore run before any sendResult that schedules an alarm.
 */
package com.draratro.drbd.reader.servicenwif;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.network.UserAgent;
import com.draratro.drbd.reader.servicejniif.ReaderServiceBridge;
import com.draratro.drbd.reader.servicejniif.ServiceCoreCallBack;
import com.draratro.drbd.reader.settings.PreferenceStore;

import java.util.HashMap;

public class HandleServiceNextStep{
    /**
     * Set by serviceNextStep and read only by sendResult when scheduling the alarm; it is null
     * until the first serviceNextStep.
     */
    private static Context context_;

    public static void sendResult(Handler handler, long ticketTime, final int ticketTimeMinutesRemaining,String ticketState,int error_code, String error){
        if (error_code == -9999) {

            ServiceTaskHandler.processPrvTask();

        } else {
            if (handler != null) {
                // ticketState must be non-null here; an empty value becomes a single space, which
                // case 1 then saves.
                if(ticketState.length()==0)
                {
                    ticketState = " ";
                }
                // Only 0 and 1 change stored state. 0 clears the saved state and the started flag,
                // while 1 schedules a one-time alarm at ticketTime and saves the state with the
                // flag set; any other value leaves preferences as they are.
                switch(ticketTimeMinutesRemaining)
                {
                    case 0:
                        PreferenceStore.getInstance().saveString("serviceticketstate","");
                        PreferenceStore.getInstance().saveBoolean("ticketsystemstarted", false);
                        break;
                    case 1:

                        ServiceAlarmManager.SetOneTimeServiceAlarm(context_, ticketTime);
                        PreferenceStore.getInstance().saveString("serviceticketstate",ticketState);
                        PreferenceStore.getInstance().saveBoolean("ticketsystemstarted", true);

                        break;
                }
                Message msg = handler.obtainMessage(8);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("ErrorString",error);
                map.put("ErrorCode",error_code+"");
                // Result is true only when error_code is 0.
                map.put("Result", ((error_code) == 0) ? true : false);
                msg.obj = map;
                handler.handleMessage(msg);
            }
        }
    }

    public static void serviceNextStep(ServiceTask serviceTask) {
        ServiceCoreCallBack serviceCoreCallBack = new ServiceCoreCallBack(serviceTask.getPlatformInterface());
        ServiceNextStep serviceNextStep = (ServiceNextStep)serviceTask.getObj();
        serviceCoreCallBack.setHandler(serviceNextStep.getHandler());
        context_ = serviceNextStep.getContext();

        String deviceID = UserAgent.getInstance().getClientId();
        String modelName = UserAgent.getInstance().getDeviceName();
        String fwVersion = UserAgent.getInstance().getDeviceName();
        String authenticationToken = UserAgent.getInstance().getRegion();
        String configHash = PreferenceStore.getInstance().loadString("systemconfighash");
        String recommendHash = PreferenceStore.getInstance().loadString("recommendationhash");
        String initialTicketStream = RegionSettings2.getInstance().getSetting("initialTicket");
        // Holds whatever sendResult last saved under serviceticketstate, so each step sends back
        // the state from the previous one.
        String servicesStream = PreferenceStore.getInstance().loadString("serviceticketstate");

        LogAdapter.verbose("HandleServiceNextStep:  ",
                "deviceId: " + deviceID + "\n" +
                        "modelName: " + modelName + "\n" +
                        "firmwareVersion: " + fwVersion + "\n" +
                        "authenticationToken: " + authenticationToken + "\n" +
                        "configHash: " + configHash + "\n" +
                        "recommendHash: " + recommendHash + "\n" +
                        "initialTicketStream: " + initialTicketStream + "\n" +
                        "servicesStream: " + servicesStream + "\n"
        );

        try {
            // Exceptions from the native call are discarded, so a failure here sends no result
            // from this method.
            ReaderServiceBridge.nativeNextStep(deviceID, modelName, fwVersion,
                    authenticationToken, initialTicketStream, servicesStream, serviceNextStep.getVersion(),
                    configHash, recommendHash, serviceNextStep.getDebugPath(), serviceNextStep.getData());
        }catch(Exception e) {

        }
    }

    public static  void setInitialTicket(){

    }


}
