/*
 * A checked exception that keeps a caller-supplied tag alongside its message, returned by getTag.
 */
package com.draratro.drbd.reading2.android;

public class ReadingException extends Exception {
	public ReadingException(String tag, String errorMessage){
		super(errorMessage);
		this.tag=tag;
	}
	
	public String getTag(){
		return this.tag;
	}
	
	String tag;
	
}
