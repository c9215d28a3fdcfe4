/*
 * Holds two public name constants, each built by StringUtils2.fromCodePoints from a fixed code
 * point list when the class initializes, so the names never appear as literals.
 */
package com.draratro.drbd.reader.java.app;

/**
 * Key names, built from code points at runtime.
 */
public class ReaderAppKeys$Keys {

	public static final String readerSecretName =
	        com.draratro.drbd.java.util.StringUtils2.fromCodePoints(82, 101, 97, 100, 101, 114, 65, 112, 112, 67, 111, 110, 115, 117, 109, 101, 114, 83, 101, 99, 114, 101, 116);

	public static final String readerKeyName =
	        com.draratro.drbd.java.util.StringUtils2.fromCodePoints(82, 101, 97, 100, 101, 114, 65, 112, 112, 67, 111, 110, 115, 117, 109, 101, 114, 75, 101, 121);

}
