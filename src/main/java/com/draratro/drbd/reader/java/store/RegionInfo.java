package com.draratro.drbd.reader.java.store;

/**
 * An interface for providing information about the reader store or region to which a reader belongs. 
 */
public interface RegionInfo {
    /**
     * Is this reader part of USCA region? 
     * @return boolean indicating if this reader belongs to USCA region.
     */
    public boolean isUsca();

    /**
     * Is this reader part of EU region? 
     * @return boolean indicating if this reader belongs to EU region.
     */
    public boolean isEu();

    /**
     * Is this reader part of Japan region? 
     * @return boolean indicating if this reader belongs to Japan region.
     */
    public boolean isJapan();
}
