/*
 * Stream contract covering a capabilities query, a state check, byte reads and writes through a
 * BytePointer, length, and seeking relative to a position.
 */
package org.zennevex.core.io;

import org.zennevex.base.BytePointer;
import org.zennevex.base.INativeObject;

public interface Istream extends INativeObject {
	long capabilities();
	boolean good();
	void release(); 
	void releaseAll();
	long read(long n, BytePointer buf);
	long write(long n,BytePointer buf);
	long length();
	long seek(long offset,position p); 
}
