/*
 * Runnable that applies one named parameter to the state's open document and does nothing when
 * none is open; the template parameter is handled by closing and reopening the document instead of
 * calling setParameter.
 */
package com.draratro.drbd.reading2.android.document;

class DocumentController$5
  implements Runnable
{
  final DocumentController controller;
  final String paramName;
  final String paramValue;

  DocumentController$5(DocumentController controller, String paramName, String paramValue)
  {
    this.controller = controller;
    this.paramName = paramName;
    this.paramValue = paramValue;
  }

  @Override
  public void run()
  {
    if (this.controller.state.isDocumentOpen())
    {
      // Changing the template requires reopening the document
      if ("xpgtTemplate".equals(this.paramName))
      {
        this.controller.state.document.close();
        // The reopen takes its file name, page layout and parameters from state, and paramValue is
        // not passed here.
        this.controller.state.document.open(this.controller.state.getFileName(), this.controller.state.getPageLayout(), this.controller.state.getParameters());
      }
      else
      {
        this.controller.state.document.setParameter(this.paramName, this.paramValue);
      }
    }
  }
}
