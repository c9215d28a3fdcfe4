/*
 * Runnable that pushes the state's page layout into the open document and, only when the document
 * reports a change, refreshes the controller's layout and page count.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IPageLayoutModel;

class DocumentController$6
  implements Runnable
{
  final DocumentController controller;

  DocumentController$6(DocumentController controller)
  {
    this.controller = controller;
  }

  @Override
  public void run()
  {
    boolean layoutChanged;
    // Holding the state lock keeps the open check and setLayout together, while the refresh calls
    // below run after the lock is released.
    synchronized (this.controller.state)
    {
      if (!this.controller.state.isDocumentOpen())
        return;
      IPageLayoutModel pageLayout = this.controller.state.getPageLayout();
      layoutChanged = this.controller.state.document.setLayout(pageLayout);
    }
    if (layoutChanged)
    {
      DocumentController.refreshLayout(this.controller);
      this.controller.state.setTotalPageCount(this.controller.state.document.getTotalPageCount());
      DocumentController.refreshPageCount(this.controller);
    }
  }
}
