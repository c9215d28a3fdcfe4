/*
 * Carries the outcome of a background action from the worker thread to the result handler: how
 * many items it touched, whether it succeeded, and which collection it used.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

/**
 * The purpose of this class is to maintain the results from the async threads
 */

class ActionModeMultiSelectHandler$ResultObject {
    private int numberOfItems;
    private boolean success;
    private String collectionName;

    /**
     * Used for library removal. success stays false and collectionName stays null, and the handler
     * never reads either for that message.
     */
    public ActionModeMultiSelectHandler$ResultObject(int i_size) {
        numberOfItems = i_size;
    }

    ActionModeMultiSelectHandler$ResultObject(boolean ret, int i_size, String name) {
        success = ret;
        numberOfItems = i_size;
        collectionName = name;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setCollectionName(String name) {
        this.collectionName = name;
    }

    public void setNumberOfItems(int numberOfItems) {
        this.numberOfItems = numberOfItems;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
