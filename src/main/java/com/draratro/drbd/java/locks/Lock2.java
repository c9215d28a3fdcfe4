/*
 * Declares a lock contract with an acquire method and a release method.
 */
package com.draratro.drbd.java.locks;

public interface Lock2
{
	public void acquire();
	public void release();
}
