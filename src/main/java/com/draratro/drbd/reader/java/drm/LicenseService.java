package com.draratro.drbd.reader.java.drm;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An interface for a license service (i.e. activations). 
 */
public interface LicenseService {

    /**
     * Activates the current device. 
     */
    public void activate(HashMap activateParams) throws ActivationException;

    /**
     * Deactivates the current device. 
     */
    public void deactivate() throws ActivationException;
    
    /**
     * Lists the current activations. 
     */
    public ArrayList listActivations();
}
