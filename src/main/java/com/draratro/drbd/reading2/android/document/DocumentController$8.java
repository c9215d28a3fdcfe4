/*
 * Runnable that shows a given location, passing forceUpdate through to showLocation.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

class DocumentController$8
  implements Runnable
{
  final DocumentController controller;
  final ILocationModel location;
  final boolean forceUpdate;

  DocumentController$8(DocumentController controller, ILocationModel location, boolean forceUpdate)
  {
    this.controller = controller;
    this.location = location;
    this.forceUpdate = forceUpdate;
  }

  @Override
  public void run()
  {
    // The request is skipped entirely when no document is open, so a location requested after the
    // document closes is dropped.
    if (this.controller.state.isDocumentOpen())
      DocumentController.showLocation(this.controller, this.location, this.forceUpdate);
  }
}
