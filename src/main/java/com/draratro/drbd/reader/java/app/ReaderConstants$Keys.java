package com.draratro.drbd.reader.java.app;

/**
 * Holds a reference to its owning ReaderConstants.
 */
public class ReaderConstants$Keys {

	/**
	 * Assigned once in the constructor. A null argument is stored as is.
	 */
	final ReaderConstants constants;

	public ReaderConstants$Keys(ReaderConstants readerConstants) {
		constants = readerConstants;
	}

}
