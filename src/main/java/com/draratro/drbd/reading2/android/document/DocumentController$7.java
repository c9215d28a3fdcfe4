/*
 * Runnable that redisplays the state's current location without forcing an update.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

class DocumentController$7
  implements Runnable
{
  final DocumentController controller;

  DocumentController$7(DocumentController controller)
  {
    this.controller = controller;
  }

  @Override
  public void run()
  {
    ILocationModel currentLocation = this.controller.state.getCurrentLocation();
    // No document-open check is made before showLocation here, unlike the runnables that show a
    // given location.
    DocumentController.showLocation(this.controller, currentLocation, false);
  }
}
