/*
 * Posted by notifyScanFinished; calls afterScan on whichever listener the manager holds when it
 * runs.
 */
package com.draratro.drbd.mobile.reader.librarycode;

final class ScanFinishedRunnable implements Runnable {
	
	private final SDScanManager scanner;
	
	ScanFinishedRunnable(final SDScanManager scan) {
		this.scanner = scan;
	}

	@Override
	public final void run() {
		scanner.scanCompleteListener.afterScan();		
	}
	
}
