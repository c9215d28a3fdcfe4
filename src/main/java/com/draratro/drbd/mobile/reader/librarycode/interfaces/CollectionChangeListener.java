package com.draratro.drbd.mobile.reader.librarycode.interfaces;

/**
 * Implemented by callers that need to learn whether creating a collection succeeded.
 */
public interface CollectionChangeListener {
   /**
    * Notifies the creation of a collection
    * 
    * @param isCollectionCreated The collection creation result
    */
   public abstract void collectionCreated(boolean isCollectionCreated);
}
