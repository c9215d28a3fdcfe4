/*
 * Defines an activation client's contract: checking, activating and deactivating the device,
 * updating its association, and clearing or resetting session state. It also reports the last
 * status, error type, error count and named values, and sends raw requests whose replies come back
 * as ProxyResponse objects.
 */
package com.draratro.drbd.reader.activation2;

import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;
import com.draratro.drbd.reader.activation.ProxyResponse;

import java.util.HashMap;

public interface ActivationService {
	
	public ActivationStatus checkStatus();
	
	/**
	 * The map is raw, so its keys and values are defined by each implementation rather than by
	 * this interface.
	 */
	public ActivationStatus activate(HashMap param);
	
	public void clearSession();
	
	public void reset();
	
	public ActivationStatus getLastStatus();
	
	public AdobeErrorType getErrorType();
	
	public String getUserName();
	
	public String getStoreId();
	
	public int getErrorCount();
	
	public String getValue(String s);

    public ActivationStatus deactivate(HashMap params);

    /**
     * Each implementation decides how requestType, tryCount and authHeader are applied; the reply
     * comes back wrapped in a ProxyResponse.
     */
    public ProxyResponse sendRequest(int requestType,
    		                         String host,
    		                         String path,
    		                         int port,
    		                         int tryCount,
    		                         String data,
    		                         String authHeader);
    
    public ProxyResponse authenticate(String host, String address, String nonce);
  
    public boolean updateAssociation(HashMap params, boolean fType);
}
