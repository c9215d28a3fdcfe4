/*
 * Chooses the activation service from the reader store's region: the isUsca and isEu regions get
 * ClientActivator, isJapan gets DeviceActivation, and any other region throws
 * IllegalArgumentException.
 */
package com.draratro.drbd.reader.activation;

import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.java.store.RegionInfo;

public final class StoreOpsFactory {

   public static ActivationService create() {
      ActivationService ret = null;
      final RegionInfo info = ReaderAppInfo.getReaderStoreInfo();
      if (info.isUsca() || info.isEu())
         ret = new ClientActivator();
      else if (info.isJapan())
         ret = new DeviceActivation();
      else
         throw new IllegalArgumentException("Unknown ReaderStore type.");
      return ret; 
   }
}
