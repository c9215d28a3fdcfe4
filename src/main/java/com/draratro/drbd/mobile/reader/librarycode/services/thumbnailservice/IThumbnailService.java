/*
 * Declares the single remote call that turns a book path into a thumbnail file path.
 */
package com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice;

import android.os.IInterface;
import android.os.RemoteException;

public interface IThumbnailService extends IInterface {
  public String extractThumbnail(String bookPath) throws RemoteException;
}
