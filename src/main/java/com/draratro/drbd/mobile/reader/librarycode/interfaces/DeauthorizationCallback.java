package com.draratro.drbd.mobile.reader.librarycode.interfaces;

/**
 * Implemented by callers that need to learn whether deauthorizing the user succeeded.
 */
public interface DeauthorizationCallback {
   /**
    * Notifies the end of a deauthorization
    * 
    * @param success The deauthorization result
    */
   public abstract void onResult(boolean success);
}
