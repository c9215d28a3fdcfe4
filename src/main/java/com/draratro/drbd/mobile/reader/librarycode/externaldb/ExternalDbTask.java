package com.draratro.drbd.mobile.reader.librarycode.externaldb;

import android.text.TextUtils;

import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;

public final class ExternalDbTask{
    protected String path = "";
    private Object data;
    private String dbLocation = "";
    /**
     * The handler acts on a task only while status is 0. This class sets it to 0 and never to
     * anything else.
     */
    private int status;
    /**
     * In ExternalDbTaskHandler, type 0 adds, 1 deletes and 2 updates; any other value does
     * nothing.
     */
    private int type;
    /**
     * This class never sets priority to true, so isPriority is always false here.
     */
    private boolean priority = false;
    
    /**
     * Constructs an ExternalDBTask object with type specified.
     * @param type task type
     */
    public ExternalDbTask(int type) {
        super();
        this.type = type;
    }

    /* find root index */
    static private int findRootIndex(String path){
        int index = -1;
        try{
            String mntPath = path.substring(5);
            LogAdapter.verbose("ExternalDBTask: ", "getIndex path: " + mntPath);
            index = mntPath.indexOf("/")+1+5;
        }catch(Exception e){
            LogAdapter.verbose("ExternalDBTask: ", "Exception: " + e.toString());
        }
        return index;
    }
    
    /**
     * get status field 
     */
    public final int getStatus() {
        return status;
    }
    
    /**
     * set data field 
     */
    public final void setData(Object data) {
        this.data = data;
    }

    /**
     * set dblocation field 
     */
    public final void setDbLocation(String path) {
        LogAdapter.verbose("ExternalDBTask: ", "setDbloc dbloc: " + path);
        
        // A null or empty path leaves dbLocation unchanged. So does a path that neither starts
        // with "/mnt" nor contains the SD card directory.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        try{
            if (path.startsWith("/mnt")) {
                int index = findRootIndex(path);
                if(index == -1){
                    return;
                }
                dbLocation = path.substring(0, index) + "Reader";
            }
            else if (path.contains(StorageUtils.getSdCardDir())) {
                // replaceAll reads the SD card directory as a regular expression. If that
                // directory is "/storage/x", then "/storage/x/books/a" becomes
                // "/mnt/sdcard/books/a" and dbLocation becomes "/mnt/sdcard/Reader".
                String formatedPath = path.replaceAll(StorageUtils.getSdCardDir(), "/mnt/sdcard");
                int index = findRootIndex(formatedPath);
                if(index == -1){
                    return;
                }
                dbLocation = formatedPath.substring(0, index) + "Reader";
            }
        }catch(Exception e){
            LogAdapter.verbose("ExternalDBTask: ", "setDbloc Exception: " + e.toString());
        }
        LogAdapter.verbose("ExternalDBTask: ", "setDbloc dbloc: " + dbLocation);
    }

    /**
     * reset status field to 0 
     */
    public final void resetStatus() {
        status = 0;
    }

    /**
     * get data field
     */
    public final Object getData() {
        return data;
    }
    
    /**
     * get type field 
     */
    public final int getType() {
        return type;
    }

    /**
     * get priority field 
     */
    public final boolean isPriority() {
        return priority;
    }
}
