package com.draratro.drbd.java.nio.charset;

import java.nio.charset.Charset;

/**
 * Contains {@link Charset} constants.
 */
public class Charsets {
	/** UTF-8: eight-bit UCS Transformation Format. */
	public static final Charset UTF8 = Charset.forName("UTF-8");

}
