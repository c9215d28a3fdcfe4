package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.ReadingEnums;

/**
 * Holder for one mask link. The id, polygon and lifetime stay null until they are set.
 */
public class MaskLinkModel {
    
    private String id;
    private String polygon;
    private ReadingEnums.MaskLifeTime lifetime;
    /**
     * Starts false. Each toggle call flips it, so after an even number of calls it is false again.
     */
    private boolean toggled = false;
    
    /**
     * Get the id of the mask link.
     */
    public String getId() {
        return id;
    }
    
    /**
     * Get the polygon string.
     */
    public String getPolygon() {
        return polygon;
    }
    
    /**
     * check if the link is toggled.
     */
    public boolean isToggled() {
        return toggled;
    }
    
    /**
     * Set the Id of the mask link.
     */
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * Set the lifetime of this mask link.
     */
    public void setLifetime(ReadingEnums.MaskLifeTime lifetime) {
        this.lifetime = lifetime;
    }
    
    /**
     * Set the polygon string.
     * 
     * @param polygon Polygon as String
     */
    public void setPolygon(String polygon) {
        this.polygon = polygon;
    }
    
    /**
     * Toggle (switch) the toggle status of the link.
     */
    public void toggle() {
        toggled = !toggled;
    }
}
