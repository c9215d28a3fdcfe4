package com.draratro.drbd.reader.java.drm;

import com.draratro.drbd.reader.java.store.ReaderStore;

/**
 * Keeps track of the DRM types and modes for the reader.
 * Supports deferred initialization.
 */
public class DrmManager {

    /**
     * Created lazily under the class lock in getInstance() and never replaced afterwards.
     */
    private static DrmManager instance;

    private DrmType drmType = DrmType.UNKNOWN;
    private MarlinMode marlinMode = MarlinMode.NONE;
    

    // disallow instantiation by making this private
    private DrmManager() {
    }
        
    /**
     * Gets a (singleton) instance of this class.
     * @return a DrmManager instance.
     */
    public static DrmManager getInstance() {
        // Creation is locked, so two threads calling at once cannot each create an instance.
        synchronized (DrmManager.class) {
            if (instance == null) {
                instance = new DrmManager();
            }
        }
        
        return instance;
    }
    
    /**
     * Initialize the DRM for the app. Only the first call takes effect.
     * @param readerStore the reader store that determines the DRM type and Marlin mode. 
     */    
    public final void initialize(ReaderStore readerStore) {
        // UNKNOWN doubles as the "not initialized" flag. No ReaderStore maps to UNKNOWN, so every
        // call after the first is ignored. A null readerStore throws NullPointerException and
        // leaves the state unchanged.
        synchronized (DrmManager.class) {
            if (drmType == DrmType.UNKNOWN) {                
                drmType = readerStore.getDrmType();
                marlinMode = readerStore.getMarlinMode();
            }
        }
    }

    /**
     * Gets the current DRM type. Throws an exception if the DRM type hasn't been initialized.
     * @return the current DRM type.
     */
    public final DrmType getDrmType() {
        synchronized (DrmManager.class) {
            if (drmType == DrmType.UNKNOWN) {
                throw new RuntimeException("DRMType is DRMType.UNKNOWN. DRMTools.initialize() has not been called.");
            }
            
            return drmType;
        }
    }
    
    /**
     * Gets the current Marlin mode. Throws an exception if the DRM type hasn't been initialized.
     * @return the current Marlin mode.
     */
    public final MarlinMode getMarlinMode() {
        synchronized (DrmManager.class) {
            // The Marlin mode is guarded by drmType, because initialize() sets both together.
            if (drmType == DrmType.UNKNOWN) {
                throw new RuntimeException("DRMType is DRMType.UNKNOWN. DRMTools.initialize() has not been called.");
            }
            
            return marlinMode;
        }
    }
}
