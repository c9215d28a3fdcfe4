package com.draratro.drbd.mobile.reader.librarycode.common;

import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

/**
 * This object holds data of one deferred dialog. 
 */
public class DeferredDialog {
	/**
	 * Fields are public and mutable; changing key after the object is placed in a hash set or map
	 * breaks lookup.
	 */
	public DeferredDialog(DialogBuilderFragment dialog, String key) {
		this.dialog = dialog;
		this.key = key;
	}
	
	public DialogBuilderFragment dialog = null;
	public String key = null;
	
    /**
     * Equality depends only on key; two null keys are equal, and the dialog field is ignored.
     */
    @Override
	public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
	        if (this == o) {
	            result = true;
	        } else if (o instanceof DeferredDialog) {
	       	 DeferredDialog x = (DeferredDialog) o;
	       	 if(this.key == null) {
	       		 if(x.key == null) {
	       			 result = true;
	       		 } else {
	       			 result = false;
	       		 }
	       	 } else {
	       		 result = this.key.equals(x.key);
	       	 }
	        }
        }
        return result;
    }
    
    /**
     * Derive the hash code only from the key.
     * Two objects that has the same key are 
     * "equal" even if they have different dialog
     * objects!
     */
    @Override
    public int hashCode() {
   	 return (key != null ? key.hashCode() : 0);
    }
};
