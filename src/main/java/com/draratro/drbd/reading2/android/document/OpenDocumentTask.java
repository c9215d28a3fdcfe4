/*
 * Opens a document and restores the reading position. The file name and type are written to the
 * controller state under its lock, and parameters and page layout are prepared. The reader is then
 * opened outside the lock, with retries while the DRM reports busy. On success, the state is
 * filled from the reader's outputs and the document is marked open. The last location is decoded
 * and applied, and listeners get the state and open result. Any exception closes the reader, marks
 * the document closed and reports an Unknown open result.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.ReaderErrors.DocumentOpenErrors;
import com.draratro.drbd.reading2.android.ReadingEnums.DocumentType;
import com.draratro.drbd.reading2.android.ReadingEnums.PageFlowEnum;
import com.draratro.drbd.reading2.android.ThumbMeta;
import com.draratro.drbd.reading2.android.ThumbMeta$Metadata;
import com.draratro.drbd.reading2.android.Utility;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageLayoutModel;
import com.draratro.drbd.reading2.android.utils.Logger;

import java.util.Map;

class OpenDocumentTask implements Runnable {
	final DocumentController controller;
	final String fileName;
	final DocumentType documentType;
	final DocumentType secondaryDocumentType;
	/**
	 * Passed to setDocumentType together with both document types.
	 */
	final int flags;
	/**
	 * Decoded by the reader after opening to find the last reading location.
	 */
	final byte[] serializedLocation;
	final String bookType;
	/**
	 * Reading progress in percent, used only for the comic DOTBOOK position fallback below.
	 */
	final float percent;
	
	OpenDocumentTask(
		DocumentController controller, 
		String fileName, 
		DocumentType documentType, 
		DocumentType secondaryDocumentType, 
		int flags, 
		byte[] serializedLocation,
		String bookType,
		float percent
	) {
		this.controller = controller;
		this.fileName = fileName;
		this.documentType = documentType;
		this.secondaryDocumentType = secondaryDocumentType;
		this.flags = flags;
		this.serializedLocation = serializedLocation;
		this.bookType = bookType;
		this.percent = percent;
	}
	
	@Override
	public void run() {
		DocumentOpenErrors openResult = DocumentOpenErrors.Unknown;
		try {
			Map<String, String> parameters;
			IPageLayoutModel pageLayout;
			
			// Setup happens under the state lock, but the lock is released before the reader is
			// opened, so other users of the state are not blocked while open retries and sleeps.
			synchronized (controller.state) {
				// Prepare the document for opening, initialize parameters and page layout.
				controller.state.setFileName(fileName);
				controller.state.setDocumentType(documentType, secondaryDocumentType, flags);
				DocumentController.prepareDocument(controller);
				parameters = controller.state.getParameters();
				pageLayout = controller.state.getPageLayout();
			}
			
			// Open the document, retrying up to 50 times while the DRM is busy, sleeping 200ms.
			for (int i = 0; i < 50; i++) {
				openResult = controller.state.reader.open(
					fileName,
					pageLayout,
					parameters
				);
				if (openResult != DocumentOpenErrors.DrmBusy) {
					break;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {}
			}
			
			// Any result other than None, including a DrmBusy left after 50 tries, is reported and
			// the document stays not open.
			if (openResult != DocumentOpenErrors.None) {
				DocumentController.notifyOpenResult(controller, openResult);
				return;
			}
			
			// Initialize the state with output fields returned by the open call.
			controller.state.setViewport(controller.state.reader.getViewportWidth(), controller.state.reader.getViewportHeight());
			controller.state.setPageLayout(pageLayout);
			PageFlowEnum pageFlow = controller.state.reader.getPageFlow();
			// Records whether the document itself declared a page flow, meaning the reader
			// returned anything but Auto.
			controller.state.setHadDocumentPageFlow(pageFlow == PageFlowEnum.Auto ? false : true);
			// An explicitly set page flow is kept; only Auto is replaced by the reader's value or
			// LeftToRight.
			if (controller.state.getPageFlow() == PageFlowEnum.Auto) {
				// In case no page flow has been set, use the value returned
				// by the reader, falling back to left to right if that is
				// Auto as well.
				if (pageFlow == PageFlowEnum.Auto) {
					pageFlow = PageFlowEnum.LeftToRight;
				}
				controller.setPageFlow(pageFlow);
			}
			// The reader is always told the final page flow, whichever branch chose it.
			controller.state.reader.setPageFlow(controller.state.getPageFlow());
			controller.state.setMaxZoom(controller.state.reader.getMaxZoom());
			ThumbMeta$Metadata metaData = ThumbMeta.metadata(fileName, documentType.getMimeType(), parameters);
			controller.state.setMetadata(metaData);
			controller.state.setContentOrientation(controller.state.reader.getContentOrientation());
			controller.state.setContentSpread(controller.state.reader.getContentSpread());
			controller.state.setContentLayout(controller.state.reader.getContentLayout());
			controller.state.setTotalPageCount(controller.state.reader.getTotalPageCount());

			
			// The open flag is set only after all state fields are filled, because other tasks
			// check isDocumentOpen before touching state.
			controller.state.setDocumentOpen(true);
			DocumentController.notifyDocumentOpened(controller);
			
			// Go to the last reading location.
			ILocationModel lastLocation = controller.state.reader.getLocationFromSerialized(serializedLocation);
			
			// For a comic DOTBOOK whose last reading location is the first
			// or last page, use the percent instead.
			if (secondaryDocumentType == DocumentType.DOTBOOK) {
				// Example with percent 50 and 200 pages: round(0.5 × 200) − 1 = 99. With percent
				// 0, round(0) − 1 = −1, which is clamped to 0 by Math.max.
				if (
					lastLocation != null &&
					"comic".equals(bookType) &&
					(
						lastLocation.getPagePosition() == 0 ||
						(lastLocation.getPagePosition() >= controller.state.reader.getTotalPageCount() - 1)
					) &&
					controller.state.reader.getTotalPageCount() > 1
				) {
					float pagePosition = Math.max(0, Math.round((percent / 100) * controller.state.reader.getTotalPageCount()) - 1);
					lastLocation = controller.state.reader.getLocationFromPagePosition(pagePosition);
				}
			}
			
			// Called even when lastLocation is null, with notification enabled.
			DocumentController.setLocation(
				controller, 
				lastLocation,
				true
			);
			
			DocumentController.notifyStateChanged(controller);
			DocumentController.notifyOpenResult(controller, openResult);
			// The page count event needs an intrinsic page, so it is emitted only when a location
			// was decoded.
			if (lastLocation != null) {
				controller.emitPageCountChanged(
					lastLocation.getIntrinsicPage(), 
					(int) controller.state.getTotalPageCount()
				);
			}
		} catch (Exception e) {
			// This runs for failures before or after the open flag was set, so a document that was
			// already marked open is closed again.
			Logger.e(DocumentController.logTag, Utility.stack2string(e));
			openResult = DocumentOpenErrors.Unknown;
			controller.state.setDocumentOpen(false);
			controller.state.reader.close();
			DocumentController.notifyOpenResult(controller, openResult);
			controller.emitCurrentPageCount();
		}
	}

}
