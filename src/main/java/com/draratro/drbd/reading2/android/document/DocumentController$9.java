/*
 * Runnable that shows a location given as serialized bytes, which the open document turns back
 * into a location model before showLocation runs with forceUpdate.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

class DocumentController$9
  implements Runnable
{
  final DocumentController controller;
  final byte[] serializedLocation;
  final boolean forceUpdate;

  DocumentController$9(DocumentController controller, byte[] serializedLocation, boolean forceUpdate)
  {
    this.controller = controller;
    this.serializedLocation = serializedLocation;
    this.forceUpdate = forceUpdate;
  }

  @Override
  public void run()
  {
    // The open check must come first because decoding the bytes needs state.document.
    if (this.controller.state.isDocumentOpen())
    {
      ILocationModel location = this.controller.state.document.getLocationFromSerialized(this.serializedLocation);
      DocumentController.showLocation(this.controller, location, this.forceUpdate);
    }
  }
}
