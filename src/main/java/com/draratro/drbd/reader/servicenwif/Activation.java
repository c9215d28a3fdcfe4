package com.draratro.drbd.reader.servicenwif;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.drbd.reader.java.drm.DrmType;

/**
 * Dataholder for Authorize/DeAuthorize.
 *
 */
public class Activation {

    /**
     * the handler to be called when authorize/deauthorize has completed
     */
    private Handler                                      handler;
    
    /**
     * the service id
     */
    private String                                      serviceID;
    
    /**
     * scope data passed to the native DRM layer
     */
    private String                                      data;
    
    /**
     * the action token url
     */
    private String actionTokenUrl;

    /**
     * Android context
     */
    private Context                                      context;
    
    /**
     * the drm type
     */
    private String                                      drmType;

    /**
     * Key distribution URL. HandleActivation forwards it to native authorize only when the
     * DrmManager type is Marlin in online mode; otherwise it passes null.
     */
    private String                                      keydistUrl;
    
    /**
     * Sent to native authorize only; deauthorize does not use it.
     */
    private String                                      username;
    
    private String                                      password;
    
    /**
     * get the action token url
     *
     * @return the action token url
     */
    public String getActionTokenUrl() {
        return actionTokenUrl;
    }

    /**
     * get the Android context
     *
     * @return the Android context
     */
    public Context getContext() {
        return context;
    }


    /**
     * Get the scope data passed to the native DRM layer
     *
     * @return the scope data
     */
    public String getData() {
        return data;
    }


    /**
     * get drm type, ACS4 if none was set
     *
     * @return the drm type
     */
    public String getDrmType() {
        // A null or empty type is replaced by ACS4 and stored back, so this never returns null or
        // empty.
        if(TextUtils.isEmpty(drmType)) {
            // Writing the default into the field means later reads skip this check. A later
            // setDrmType("") still falls back to ACS4 here.
            drmType = DrmType.ACS4.toString();
        }
        return drmType;
    }
    
    /**
     * Get the handler to be called when authorize/deauthorize has completed.
     *
     * @return the handler to be called when authorize/deauthorize has completed.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Ignored unless the DRM type is Marlin online; see HandleActivation.
     */
    public String getKeydistUrl() {
        return keydistUrl;
    }
    
    public String getPassword() {
        return password;
    }
    
    /**
     * Get service id
     *
     * @return service id
     */
    public String getServiceID() {
        return serviceID;
    }

    /**
     * get user name
     *
     * @return user name
     */
    public String getUsername() {
        return username;
    }
    
    
    /**
     * set the action token url
     *
     * @param actionTokenUrl the action token url
     */
    public void setActionTokenUrl(String actionTokenUrl) {
        this.actionTokenUrl = actionTokenUrl;
    }

    /**
     * set android context
     *
     * @param context Android context
     */
    public void setContext(Context context) {
        this.context = context;
    }
    
    /**
     * set the scope data
     *
     * @param data the scope data
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * Set the drm type
     *
     * @param drmType the drm type to set to
     */
    public void setDrmType(String drmType) {
        this.drmType = drmType;
    }
    
    /**
     * set handler
     *
     * @param handler handler to send result to
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setKeydistUrl(String keydistUrl) {
        this.keydistUrl = keydistUrl;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * the service id of the acs service
     *
     * @param serviceID the service id of the acs service
     */
    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
