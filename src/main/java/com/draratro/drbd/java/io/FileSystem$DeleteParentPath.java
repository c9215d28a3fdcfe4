/*
 * Mutable flag that recursive deletion shares between levels, marking whether a directory may be
 * removed.
 */
package com.draratro.drbd.java.io;

class DeleteParentPath {
	public boolean deletable = false;
	
	public DeleteParentPath(boolean deletable) {
		this.deletable = deletable;
	}
	
	@Override
	public String toString() {
		return this.deletable ? "true" : "false";
	}

}
