package com.draratro.drbd.reading2.android.document;

import org.zennevex.core.document.Ilocation;

// Start and end locations of a word found on a page
class RMSDKDocument$WordSelection {
   public Ilocation start;
   public Ilocation end;

   final RMSDKDocument document;


   private RMSDKDocument$WordSelection(RMSDKDocument document) {
      this.document = document;
   }

   /**
    * The byte only distinguishes this package-visible constructor from the private one.
    */
   RMSDKDocument$WordSelection(RMSDKDocument document, byte marker) {
      this(document);
   }
}
