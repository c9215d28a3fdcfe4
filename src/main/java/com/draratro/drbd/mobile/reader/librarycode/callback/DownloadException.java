/*
 * Unchecked exception with an optional detail message, so methods that throw it need not declare
 * it.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

public final class DownloadException extends RuntimeException {

	public DownloadException() {
	}

	public DownloadException(String detailMessage) {
		super(detailMessage);
	}
}
